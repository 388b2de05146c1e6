/*
 * Caches typefaces by asset path so each font file is read from the assets only once.
 */
package com.renrovel.anytimetelemedicine.util

import android.content.Context
import android.graphics.Typeface

/**
 * Loads typefaces from the assets once and keeps them by asset path.
 */
object FontUtil {

    private val fonts = HashMap<String, Typeface>()

    fun getFont(context: Context, assetPath: String): Typeface =
        synchronized(fonts) {
            fonts.getOrPut(assetPath) { Typeface.createFromAsset(context.assets, assetPath) }
        }
}
