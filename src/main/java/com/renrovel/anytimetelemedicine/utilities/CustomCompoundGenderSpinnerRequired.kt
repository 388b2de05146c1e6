/*
 * Builds a labelled spinner for a required field from the compound_spinner_required layout and the
 * label_title attribute. The constructor inflates the layout into itself and binds the title,
 * spinner and marker views by tag. It then fills the marker from App.hashMap, gives the spinner
 * focus and sets the title.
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

class CustomCompoundGenderSpinnerRequired @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var spinner: Spinner

    companion object {
        /**
         * Shared by every instance, so it always refers to the marker of whichever instance was
         * constructed last.
         */
        lateinit var textView: RobotoTextview
    }
    init {
        View.inflate(context, R.layout.compound_spinner_required, this)
        textViewTitle = findViewWithTag("textView")
        spinner = findViewWithTag("spinner")
        textView = findViewWithTag("textRequired")

        // The key is the string resource's value. The !! runs outside the try, so a missing map
        // entry makes the constructor throw.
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
