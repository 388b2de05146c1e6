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

/**
 * Compound field inflating compound_edittext_required: a title, an edit box and a label shown
 * while the box holds only blank text.
 */
class CustomCompoundEditTextCityRequired @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var editText: EditText

    companion object {
        /**
         * Shared by every instance in the process: each new instance repoints it, so the watcher
         * of an earlier field toggles the label of the newest one.
         */
        lateinit var textRequired: RobotoTextview
    }

    init {
        inflate(context, R.layout.compound_edittext_required, this)
        val textViewTitle: TextView = findViewWithTag("textView")
        editText = findViewWithTag("editText")
        textRequired = findViewWithTag("textRequired")

        // Throws if the map has no entry for the string's text, since !! sits outside the try
        // below and so fails the whole constructor.
        val test = App.hashMap.get(resources.getString(R.string.optional))!!.toString().toUpperCase()
        textRequired.text = test
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)

        // Any exception in this block leaves the title reading "Not working" instead of crashing
        // the layout.
        try {
            /*
             * We read the string from the 'title' attribute and assign its value
             * to a String variable.
             */
            val title = typedArray.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.setText(title)
            // "integer" to determine which type of key to show in the UI
            val integer = typedArray.getInteger(R.styleable.CompoundEditTextAttr_type, 0)
            // Type 0 and values outside 1 to 5 keep the input type set by the layout.
            when (integer) {
                0 -> {
                }
                1 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                2 -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                3 -> editText.inputType = InputType.TYPE_CLASS_TEXT
                4 -> editText.inputType = InputType.TYPE_CLASS_NUMBER
                5 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }

            textViewTitle.setText(title)

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // Whitespace-only text counts as empty, so the label stays visible.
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
            textViewTitle.setText("Not working")
        }
    }

}
