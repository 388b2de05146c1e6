/*
 * A labelled date field: it inflates a layout holding a title label and a date input, takes the
 * title from the XML attribute set, and sets the input to a numeric keyboard. Children are found
 * by tag, so this class and its layout must agree on the tag strings.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.dateedittext.DateEditText

class CustomCompoundEditTextDate @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var textViewTitle: TextView
    var editText: DateEditText

    init {
        inflate(context, R.layout.compound_edittext_date, this)
        // The layout must tag its label "textView" and its field "editText", since lookup is by
        // tag, not by id.
        textViewTitle = findViewWithTag("textView")
        editText = findViewWithTag("editText")
        editText.listen()
        // When the view is built from code, attrs is null, so the title reads as null and the
        // label shows empty text.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)

        try {
            /*
             * We read the string from the 'title' attribute and assign its value
             * to a String variable.
             */
            val title = typedArray.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.text = title
            typedArray.getInteger(R.styleable.CompoundEditTextAttr_type, 0)
            // Dates are always entered as numbers, whatever type is set
            editText.inputType = InputType.TYPE_CLASS_NUMBER

            textViewTitle.text = title
        } catch (e: Exception) {
            // Any exception while reading attributes replaces the label with this fixed text.
            textViewTitle.setText("Not working")
        }
    }

}
