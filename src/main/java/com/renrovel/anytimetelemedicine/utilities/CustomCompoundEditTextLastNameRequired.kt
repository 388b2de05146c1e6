/*
 * Builds a labelled text field with a "required" marker that shows while the field is blank. Init
 * inflates the required layout and finds the title, field and marker by their tags. It then sets
 * the marker text from App.hashMap, or from a fixed fallback when the map is null. Next it reads
 * label_title and type from the view's XML attributes to set the title and the input type. Last,
 * it attaches a watcher that hides the marker once the field holds non-blank text and shows it
 * again when the text is cleared.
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

class  CustomCompoundEditTextLastNameRequired
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    // Marker view; its text is set once here, and afterwards only the text watcher changes its
    // visibility.
    val textRequired: RobotoTextview
    val textViewTitle: TextView
    var editText: EditText
    init {
        View.inflate(context, R.layout.compound_edittext_required, this)
        textViewTitle =  findViewWithTag<TextView>("textView")
         editText = findViewWithTag<EditText>("editText")
        // Must run before the label text is set and before any text change fires.
        textRequired =  findViewWithTag("textRequired")
        try {
            // If the map is non-null but has no "Required" entry, the !! throws
            // NullPointerException. The catch below takes it, and the marker keeps the layout's
            // own text.
            if (App.hashMap != null) {
                val word = App.hashMap?.get("Required")!!.toString().toUpperCase()
                textRequired.setText(word)
            } else {
                textRequired.setText("REQUIRED")
            }
        }catch (e: NullPointerException) {
            // The failure is only printed, and construction goes on to the attribute reading
            // below.
            print("NullPointerException Caught")
        }

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)
        try {

            val strtext = attributes.getString(R.styleable.CompoundEditTextAttr_label_title)
            textViewTitle.text = strtext
            // Type codes map as follows: 1 capitalises words, 2 capitalises sentences, 3 is plain
            // text, 4 is numeric and 5 is a masked password. An unset attribute reads as 0, which
            // matches no branch and keeps the layout's input type.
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
            // Registering the watcher does not fire it for text already present, so the marker
            // starts with whatever visibility the layout gives it.
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int,
                                               p2: Int, p3: Int) {

                }
                // This runs on every edit. For example, "   " keeps the marker visible because
                // whitespace counts as blank, while "a" hides it.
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
            // An exception from attribute reading or watcher setup lands here. The title gets this
            // text, and the marker text set earlier stays.
            textViewTitle.text = "Not working"
        }
    }


}
