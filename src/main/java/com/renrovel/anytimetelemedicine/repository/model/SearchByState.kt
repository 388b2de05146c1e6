/*
 * Carries a state, a local date-time string and a language id; equality covers all three.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class SearchByState (
    var state: String,
    var localDateTime: String,
    var LanguageId: Int
) {

}
