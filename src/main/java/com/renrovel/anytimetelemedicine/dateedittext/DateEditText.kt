/*
 * Formats typed digits into a date that follows a letter pattern, putting the divider between the
 * parts as the user types. Styled attributes set the pattern, the divider, correction and the date
 * bounds once, in init. listen() must be called to attach the watcher. The watcher strips
 * everything but digits and hands them to format. A complete date is parsed, kept within the
 * bounds and written back in the same pattern.
 */
package com.renrovel.anytimetelemedicine.dateedittext

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.renrovel.anytimetelemedicine.R
import java.util.Date

/**
 * Date field that takes digits only and lays them out in dateFormat, putting dividerCharacter
 * between the parts. A complete date is made valid (autoCorrect) and kept within minDate..maxDate.
 */
class DateEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var dateFormat = "MM/dd/yyyy"
    private var dividerCharacter = "/"
    private var autoCorrect = true
    private var minDate: Date? = null
    private var maxDate: Date? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DateEditText, 0, 0)
        try {
            dividerCharacter = typedArray.getString(R.styleable.DateEditText_dividerCharacter) ?: dividerCharacter
            // Every non-letter in the pattern becomes the divider, so "dd.MM.yyyy" with "/" gives
            // "dd/MM/yyyy". The divider is read first so this line can use it.
            dateFormat = (typedArray.getString(R.styleable.DateEditText_dateFormat) ?: dateFormat)
                .replace(Regex("[^A-Za-z]"), dividerCharacter)
            autoCorrect = typedArray.getBoolean(R.styleable.DateEditText_autoCorrect, autoCorrect)
            // The bounds are parsed with the pattern after it is settled, so they must be written
            // in that pattern.
            minDate = typedArray.getString(R.styleable.DateEditText_minDate)?.toDate(dateFormat)
            maxDate = typedArray.getString(R.styleable.DateEditText_maxDate)?.toDate(dateFormat)
            if (typedArray.getBoolean(R.styleable.DateEditText_helperTextEnabled, false)) {
                hint = dateFormat.uppercase()
            }
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Starts formatting what is typed.
     */
    fun listen() {
        addTextChangedListener(object : TextWatcher {
            private var editing = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Replacing the text below calls this watcher again; the flag makes that inner
                // call return at once.
                if (editing) return
                val formatted = format(s.filter { it.isDigit() }.toString())
                // When the text already matches, it returns early, which avoids an endless replace
                // loop and a cursor jump.
                if (formatted == s.toString()) return
                editing = true
                s.replace(0, s.length, formatted)
                editing = false
                // The cursor goes to the end, since formatting may have added dividers ahead of
                // it.
                setSelection(s.length)
            }
        })
    }

    private fun format(digits: String): String {
        val out = StringBuilder()
        var i = 0
        // Walks the pattern, taking the next digit for each letter and copying each divider, and
        // stops when the digits run out. With MM/dd/yyyy, "123" gives "12/3" and "12" gives "12"
        // with no trailing divider. Digits beyond the pattern's length are dropped.
        for (c in dateFormat) {
            if (i >= digits.length) break
            out.append(if (c.isLetter()) digits[i++] else c)
        }
        // Only a full-length date is corrected; shorter text, or any text when correction is off,
        // is returned as laid out.
        if (out.length < dateFormat.length || !autoCorrect) return out.toString()
        // Text that does not parse as a date is kept exactly as laid out.
        var date = out.toString().toDate(dateFormat) ?: return out.toString()
        // A date before minDate becomes minDate, then a date after maxDate becomes maxDate.
        minDate?.let { if (date.before(it)) date = it }
        maxDate?.let { if (date.after(it)) date = it }
        return date.toString(dateFormat)
    }
}
