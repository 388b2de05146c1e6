/*
 * A labelled text field with a "required" marker that is hidden while the field holds non-blank
 * text and shown again when it is cleared. The marker text is looked up in the shared App.hashMap
 * and upper-cased. The keyboard type comes from an integer XML attribute. A TextWatcher toggles
 * the marker on each edit.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview

class CustomCompoundEditTextDateOfBirthRequired @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    val textViewTitle: TextView
    var editText: EditText

    val textRequired: RobotoTextview

    init {
        // This layout is shared with the first-name variant, so both rely on the same three tags.
        inflate(context, R.layout.compound_edittext_required, this)
        textViewTitle = findViewWithTag("textView")
        editText = findViewWithTag("editText")
        textRequired = findViewWithTag("textRequired")

        // A missing map entry keeps the layout's label text.
        val test = App.hashMap.get(resources.getString(R.string.required))?.toString()?.toUpperCase()
        if (test != null) textRequired.text = test
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)

        try {
            /*
             * We read the string from the 'title' attribute and assign its value
             * to a String variable.
             */
            val title = typedArray.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.setText(title)
            // "integer" to determine which type of key to show in the UI
            val integer = typedArray.getInteger(R.styleable.CompoundEditTextAttr_type, 0)
            // For example, a type of 4 gives a numeric keyboard. A type of 0, a missing attribute,
            // or any value outside 1–5 leaves the layout's own inputType in place.
            when (integer) {
                0 -> {
                }
                1 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                2 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                3 -> editText.inputType = InputType.TYPE_CLASS_TEXT
                4 -> editText.inputType = InputType.TYPE_CLASS_NUMBER
                // The password variation only takes effect when combined with the text class,
                // which is why both flags are set.
                5 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            textViewTitle.setText(title)

            // The watcher is added only if the steps above finished without an exception. Until
            // the first edit, the marker keeps the visibility set in the layout.
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // Blank means empty or whitespace only. Typing "A" hides the marker, and
                    // deleting back to "" or leaving "   " shows it again.
                    if (s.toString().isNotBlank()) {
                        textRequired.visibility = View.GONE
                    } else {
                        textRequired.visibility = View.VISIBLE
                    }

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        } catch (e: Exception) {
            // A failure while reading attributes shows this fixed label and skips registering the
            // watcher.
            textViewTitle.setText("Not working")
        }
    }

}
