/*
 * Builds a required text field whose marker text comes from App.hashMap. The lookup key is the
 * R.string.required resource, so the key follows the current string resources. Init inflates the
 * required layout and finds the field and marker by tag. It keeps the title only as a local, so
 * callers cannot reach it after construction. It then applies label_title and type from XML and
 * attaches a watcher that shows the marker for blank text and hides it otherwise.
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

class CustomCompoundEditTextStreetAddressRequired
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    // Public marker view; after init, only the watcher below changes its visibility.
    val textRequired: RobotoTextview
    var editText: EditText
    init {
        View.inflate(context, R.layout.compound_edittext_required, this)
        val textViewTitle =  findViewWithTag<TextView>("textView")
         editText = findViewWithTag<EditText>("editText")
        textRequired = findViewWithTag("textRequired")

        // A missing map entry keeps the layout's label text.
        val word = App.hashMap?.get(resources.getString(R.string.required))?.toString()?.toUpperCase()
        // The lookup runs outside the try below, so an exception from it propagates out of the
        // constructor instead of setting the fallback title.
        if (word != null) textRequired.setText(word)

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {
            val strtext = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.text = strtext


            // Type codes map as follows: 1 capitalises words, 2 capitalises sentences, 3 is plain
            // text, 4 is numeric and 5 is a masked password. The default 0, or any other value,
            // keeps the layout's input type.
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
            // Registration does not fire for existing text, so the marker starts with the
            // visibility the layout declares.
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int,
                                               p2: Int, p3: Int) {

                }
                override fun onTextChanged(text: CharSequence?, p1: Int,
                                           p2: Int, p3: Int) {
                    // Blank or whitespace-only text shows this view's label; anything else hides
                    // it.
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
            // Only failures inside this try reach here. The title shows this text, and the marker
            // keeps its earlier text.
            textViewTitle.text = "Not working"
        }
    }


}
