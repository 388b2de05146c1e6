/*
 * Converts between strings and Dates using a caller-supplied SimpleDateFormat pattern. It always
 * uses the US locale, so digits and month names do not depend on the device language.
 */
package com.renrovel.anytimetelemedicine.dateedittext

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SimpleDateFormat")
fun String.toDate(format: String): Date? {
    val formatter = SimpleDateFormat(format, Locale.US)
    return formatter.parse(this)
}

@SuppressLint("SimpleDateFormat")
fun Date.toString(format: String): String {
    val formatter = SimpleDateFormat(format, Locale.US)
    return formatter.format(this)
}
