/*
 * A LinearLayout that inflates the compound_edittext_cell_number layout, exposes its title
 * TextView and EditText, and sets the title from the label_title XML attribute. It also fills a
 * view tagged textOptional with the uppercased App.hashMap value stored under the localized
 * optional string.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview

/**
 * CustomCompoundEditTextCellNumber.kt
 * CustomCompoundEditTextCellNumber custom class
 */
class CustomCompoundEditTextCellNumber @JvmOverloads constructor(context: Context,
                                       attrs: AttributeSet? = null,
                                       defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr){
    val textViewTitle: TextView
    var editText: EditText
    private var phoneNumber: String = ""

    init {

        View.inflate(context, R.layout.compound_edittext_cell_number, this)

        textViewTitle = findViewWithTag("textView")
        editText = findViewWithTag("editText")

        textOptional = findViewWithTag("textOptional")
        // The !! throws a NullPointerException if App.hashMap has no entry for that key, so the
        // map must be filled before this view is inflated.
        textOptional.text = (App.hashMap[(resources.getString(R.string.optional))]!!.toString()).toUpperCase()

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundEditTextAttr, 0, 0)

        try
        {
            val text = typedArray.getString(R.styleable.CompoundEditTextAttr_label_title)

            textViewTitle.text = text
        }
        catch (e: Exception)
        {
            textViewTitle.text = "Not working"
        }
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances and points at the view from the
         * most recently constructed one.
         */
        lateinit var textOptional: RobotoTextview
    }
}
