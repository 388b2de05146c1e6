package com.renrovel.anytimetelemedicine.view

import android.view.View
import android.widget.AdapterView
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages

/**
 * listener for the language spinner in the login activity
 * where user can select the preferred language to view the screens
 */
class LanguageSelectedListener(
        private val activity: LoginActivity,
        private val languages: List<GetSupportedLanguages>
) : AdapterView.OnItemSelectedListener {

    /**
     * The position is used straight as an index into languages, so the list must match the
     * spinner's items in the same order.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Once the language is chosen we fetch the translation of the language
        val language = languages[position]
        // A language without an id throws here.
        val id = language.id!!
        activity.fetchApiLanguageById(id)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
