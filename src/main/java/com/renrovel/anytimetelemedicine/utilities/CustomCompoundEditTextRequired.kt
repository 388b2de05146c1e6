/*
 * Builds the same required-marker field as the last-name variant, but its marker-text lookup
 * tolerates a missing map or key and keeps the layout's text. Init inflates the required layout
 * and finds three views by tag. It then reads label_title and type to set the title and input
 * type, and registers a watcher that toggles the marker's visibility on each text change.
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

class CustomCompoundEditTextRequired
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    val textViewTitle: TextView
    var editText: EditText
    // Marker shown while the field is blank and hidden once it holds non-whitespace text.
    val textRequired: RobotoTextview
    init {
        View.inflate(context, R.layout.compound_edittext_required, this)
        textViewTitle =  findViewWithTag<TextView>("textView")
         editText = findViewWithTag<EditText>("editText")
        textRequired =  findViewWithTag("textRequired")

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {

            // A null map, or a map lacking "Required", skips the label override and keeps the
            // layout text.
            if (App.hashMap != null) {
                // Each step is null-safe. For example, a map entry "Required" -> "required" gives
                // "REQUIRED", while a missing key yields null and leaves the marker text
                // unchanged.
                val word = App.hashMap?.get("Required")?.toString()?.toUpperCase()
                if (word != null) textRequired.setText(word)
            }



            val strtext = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.text = strtext
            // An unset type reads as 0 and matches no branch, so the layout's input type stays.
            // Value 4 switches to TYPE_CLASS_NUMBER, and 5 masks the input as a password.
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
            // The watcher is added only after the input type is set. It does not fire for text
            // present before registration, so the initial marker visibility comes from the layout.
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int,
                                               p2: Int, p3: Int) {

                }
                // Whitespace-only input counts as empty: "   " shows the marker, and "abc" hides
                // it.
                override fun onTextChanged(text: CharSequence?, p1: Int,
                                           p2: Int, p3: Int) {
                    if (text.toString().isNotBlank()) {

                        // Close when user writes something
                        textRequired.visibility = View.GONE

                        // other wise show custom error view
                    } else {
                        textRequired.visibility = View.VISIBLE
                    }
                }
            })
        } catch (e: Exception) {
            // The catch also covers the label lookup above, so a failure there ends here with
            // this title.
            textViewTitle.text = "Not working"
        }
    }


}
