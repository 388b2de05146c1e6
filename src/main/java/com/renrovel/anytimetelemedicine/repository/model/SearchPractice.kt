/*
 * Carries a promo code, local date-time string, language id and multiple-providers flag; equality
 * covers all four.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class SearchPractice (
    var PromoCode: String,
    var LocalDateTime: String,
    var LanguageId: Int,
    var FetchMultipleProviders: Boolean
) {
}
