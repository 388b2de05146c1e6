/*
 * Builds a labelled spinner with an uppercased required marker from the compound_spinner_required
 * layout. The title, spinner and marker are bound by tag, and the marker text is looked up in
 * App.hashMap. The spinner is then asked for focus, and the title is read from label_title with a
 * fixed fallback on failure.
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

class CustomCompoundSpinnerRequired1 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var spinner: Spinner

    companion object {
        /**
         * Shared by all instances and reassigned in each constructor.
         */
        lateinit var textView: RobotoTextview
    }
    init {
        View.inflate(context, R.layout.compound_spinner_required, this)
        textViewTitle = findViewWithTag("textView")
        spinner = findViewWithTag("spinner")
        textView = findViewWithTag("textRequired")

        // Runs outside the try, so a missing map entry throws out of the constructor.
        textView.text = App.hashMap.get(resources.getString(R.string.required))!!.toString().toUpperCase()

        // No focusability flags are set beforehand, so in touch mode this succeeds only if the
        // layout already made the spinner focusable in touch mode.
        spinner.requestFocus()


        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {
            textViewTitle.text = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)

        } catch (e: Exception) {
            textViewTitle.text = "Not working"

        }
    }


}
