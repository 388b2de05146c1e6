/*
 * Builds a labelled text field from the password layout. Init inflates the layout, finds the title
 * and the field by their tags, then reads label_title and type from the view's XML attributes to
 * set the title text and the field's input type. It has no marker and no text watcher, so nothing
 * here inspects or reacts to what the user types.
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

class CustomCompoundEditTextPassword
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    var editText: EditText
    var textViewTitle: TextView

    init {
        View.inflate(context, R.layout.compound_edittext_password, this)
        textViewTitle =  findViewWithTag<TextView>("textView")
        editText = findViewWithTag<EditText>("editText")

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {

            val strtext = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.text = strtext
            // Type 5 gives a masked password field. An unset type reads as 0, matches no branch,
            // and keeps whatever input type the password layout declares.
            val type = attributes.getInteger(R.styleable.CompoundEditTextAttr_type, 0)
            when (type) {
                1 -> {
                    editText.inputType = (InputType.TYPE_CLASS_TEXT
                            or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                }
                2 -> {
                    editText.inputType = (InputType.TYPE_CLASS_TEXT
                            or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                }
                3 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
                4 -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }
                5 -> {
                    editText.inputType = (InputType.TYPE_CLASS_TEXT
                            or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                }
            }
            textViewTitle.text = strtext
        } catch (e: Exception) {
            // An exception while reading the attributes leaves this fallback text in place of the
            // label.
            textViewTitle.text = "Not working"
        }
    }


}
