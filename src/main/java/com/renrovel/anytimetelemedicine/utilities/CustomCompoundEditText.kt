/*
 * A LinearLayout that inflates the compound_edittext layout into itself and exposes its title
 * TextView and EditText. On construction it reads the CompoundEditTextAttr styleable from XML:
 * label_title fills the title and the integer type picks the EditText's input type.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrovel.anytimetelemedicine.R

/**
 * CustomCompoundEditText.kt
 * CustomCompoundEditText custom class
 */
class CustomCompoundEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var textViewTitle: TextView
    var editText: EditText

    init {
        View.inflate(context, R.layout.compound_edittext, this)

        textViewTitle = findViewWithTag("textView")
        editText = findViewWithTag("editText")

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)

        try
        {
            val text = typedArray.getString(R.styleable.CompoundEditTextAttr_label_title)

            textViewTitle.text = text

            val type = typedArray.getInteger(R.styleable.CompoundEditTextAttr_type, 0)

            // Type values: 1 capitalizes words, 2 capitalizes sentences, 3 is plain text, 4 is
            // numeric and 5 is a password text field; 0, the default when unset, or any other
            // value keeps the layout's input type.
            when(type){
                1 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                2 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                3 -> editText.inputType = InputType.TYPE_CLASS_TEXT
                4 -> editText.inputType = InputType.TYPE_CLASS_NUMBER
                5 -> editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }

            textViewTitle.text = text
        }
        catch (e: Exception)
        {
            // Any exception while reading the attributes leaves the title showing this fixed text.
            textViewTitle.text = "Not working"
        }
    }
}
