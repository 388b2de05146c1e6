/*
 * Builds a labelled spinner with an uppercased required marker from the compound_spinner_required
 * layout. The title, spinner and marker are bound by tag. The marker's text comes from
 * App.hashMap, and the spinner is made focusable and focused before the title is read from
 * label_title.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview

class CustomCompoundSpinnerRequired @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var spinner: Spinner

    companion object {
        /**
         * One field for the whole class, overwritten by each new instance, so it holds only the
         * latest marker.
         */
        lateinit var textView: RobotoTextview
    }
    init {
        View.inflate(context, R.layout.compound_spinner_required, this)
        textViewTitle = findViewWithTag("textView")
        spinner = findViewWithTag("spinner")
        textView = findViewWithTag("textRequired")

        // App.hashMap is keyed by the required string resource's value. With no entry, !! throws
        // outside the try and construction fails.
        textView.text = App.hashMap.get(resources.getString(R.string.required))!!.toString().toUpperCase()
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
