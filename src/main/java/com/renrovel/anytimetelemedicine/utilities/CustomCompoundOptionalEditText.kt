/*
 * Builds a labelled optional text field from the compound_edittext_optional_label layout. The
 * constructor binds the title, edit field and optional marker by tag. It then reads label_title
 * and an integer type attribute that picks the edit field's input type. Every step after reading
 * the attributes runs inside one try, so any failure there leaves the title showing a fixed
 * fallback text.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview

class CustomCompoundOptionalEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var editText: EditText

    companion object {
        /**
         * Shared across all instances, so it points at the marker of the most recently constructed
         * one.
         */
        lateinit var textOptional: RobotoTextview
    }
    init {
        View.inflate(context, R.layout.compound_edittext_optional_label, this)
        textViewTitle = findViewWithTag("textView")
        editText = findViewWithTag("editText")
        textOptional = findViewWithTag("textOptional")


        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {
            if (App.hashMap != null) {
                // A missing map entry throws here, and the catch replaces the title with the
                // fallback, leaving the input type unchanged.
                textOptional.text = App.hashMap.get(resources.getString(R.string.optional))!!.toString().toUpperCase()

            }
            textViewTitle.text = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)
            var type = attributes.getInteger(R.styleable.CompoundEditTextAttr_type, 0)


            // For example, type 4 gives a numeric keyboard. A value of 0, which is the default
            // when the attribute is absent, or any value above 5 matches no branch and keeps the
            // layout's input type.
            when {

                type == 1 -> {
                    editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_CLASS_TEXT
                }
                type == 2 -> {
                    editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
                }

                type == 3 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
                type == 4 -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }

                type == 5 -> {
                    editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }

            }

        } catch (e: Exception) {
            textViewTitle.text = "Not working"

        }
    }


}
