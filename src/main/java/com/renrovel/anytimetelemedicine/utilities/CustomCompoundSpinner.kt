/*
 * Builds a labelled spinner from the compound_spinner layout, with no required or optional marker.
 * The constructor binds the title and spinner by tag and makes the spinner take focus. It then
 * sets the title from label_title, falling back to fixed text if reading fails.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renrovel.anytimetelemedicine.R

class CustomCompoundSpinner @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var spinner: Spinner

    init {
        View.inflate(context, R.layout.compound_spinner, this)
        textViewTitle = findViewWithTag("textView")
        spinner = findViewWithTag("spinner")

        // Both flags are set before requestFocus because in touch mode a view accepts focus only
        // when it is focusable in touch mode.
        spinner.isFocusable = true
        spinner.isFocusableInTouchMode = true
        spinner.requestFocus()
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {
            textViewTitle.text = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)

        } catch (e: Exception) {
            textViewTitle.text = "Not working"

        }
    }


}
