package com.renrovel.anytimetelemedicine.view.patient

import android.content.res.Resources
import android.graphics.Bitmap
import android.telephony.PhoneNumberUtils
import java.util.Locale

/**
 * Keeps the aspect ratio; e.g. a 400x200 bitmap resized to width 100 gives ratio 2.0 and height
 * 50.
 */
fun Bitmap.resizeByWidth(width: Int): Bitmap {
    val ratio = this.width.toFloat() / this.height.toFloat()
    val height = Math.round(width / ratio)

    return Bitmap.createScaledBitmap(this, width, height, false)
}

/**
 * Height-driven counterpart; e.g. 400x200 to height 100 gives ratio 0.5 and width 200.
 */
fun Bitmap.resizeByHeight(height: Int): Bitmap {
    val ratio = this.height.toFloat() / this.width.toFloat()
    val width = Math.round(height / ratio)

    return Bitmap.createScaledBitmap(this, width, height, false)
}

/**
 * The receiver Int is ignored; the value is always the system display width in pixels.
 */
fun Int.getScreenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}
/**
 * Formats for the country of the default locale.
 */
fun String.toFormattedPhoneNumber():String{
    return PhoneNumberUtils.formatNumber(this, Locale.getDefault().country)
}
