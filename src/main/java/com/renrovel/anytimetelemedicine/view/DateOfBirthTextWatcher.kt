/*
 * Inserts slashes into a date while it is typed. onTextChanged records whether the last edit
 * removed characters, and afterTextChanged appends '/' to the login date field once the typed text
 * reaches 2 or 5 characters.
 */
package com.renrovel.anytimetelemedicine.view

import android.text.Editable
import android.text.TextWatcher

class DateOfBirthTextWatcher : TextWatcher {

    private var isDeleting = false

    override fun afterTextChanged(s: Editable?) {

            if (!isDeleting && s?.isNotEmpty()!!) {
                if (s.length == 2 || s.length == 5) {
                    if (!s[s.length - 1].equals('/'))
                        LoginActivity.etDateOfBirth.append("/")
                }
            }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Fewer characters after the change than before means a deletion, which suppresses the
        // slash.
        isDeleting = before > count
    }

}
