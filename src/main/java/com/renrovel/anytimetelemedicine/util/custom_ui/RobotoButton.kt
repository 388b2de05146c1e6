/*
 * A Button that sets its typeface to the Roboto regular asset from FontUtil.getFont after
 * construction; @JvmOverloads supplies the constructors that XML inflation calls.
 */
package com.renrovel.anytimetelemedicine.util.custom_ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import com.renrovel.anytimetelemedicine.util.FontUtil

/**
 * RobotoButton.kt
 * RobotoButton custom class
 */
class RobotoButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : Button(context, attributeSet, defStyle) {
    init {
        this.typeface = FontUtil.getFont(context,"fonts/Roboto-Regular.ttf")
    }
}
