/*
 * Limits an edit field to a number with a bounded count of digits on each side of the dot.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Lets a number have at most digitsBeforeDot digits before the dot and digitsAfterDot after it.
 */
class DecimalDigitsInputFilter(digitsBeforeDot: Int, digitsAfterDot: Int) : InputFilter {

    private val pattern =
        Pattern.compile("[0-9]{0,$digitsBeforeDot}(\\.[0-9]{0,$digitsAfterDot})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Builds the text as it would look after the edit and checks it whole. With limits 3 and
        // 2, "12.34" plus "5" gives "12.345", which fails, so returning "" drops the input;
        // returning null keeps it.
        val result = dest.subSequence(0, dstart).toString() +
                source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        return if (pattern.matcher(result).matches()) null else ""
    }
}
