/*
 * A TextView that, after TextView has applied any XML attributes, replaces its typeface with the
 * Roboto medium font asset loaded through FontUtil.getFont.
 */
package com.renrovel.anytimetelemedicine.util.custom_ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.renrovel.anytimetelemedicine.util.FontUtil

/**
 * RobotoMediumTextview.kt
 * RobotoMediumTextview custom class
 */
class RobotoMediumTextview @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : TextView(context, attributeSet, defStyle) {
    init {
        this.typeface = FontUtil.getFont(context,"fonts/Roboto-Medium.ttf")
    }
}
