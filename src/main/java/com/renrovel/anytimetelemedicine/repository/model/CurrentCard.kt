/*
 * Nullable payment card details tied to a user and visit; numeric fields default to zero and
 * storeAsPreferredPayment to true.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class CurrentCard(
    var userId: String? = "",
    var cardId: String? = "",
    var cardName: String? = "",
    var cardCC: String? = "",
    var cardCCV: String? = "",
    var cardExpiration: String? = "",
    var cardBillingZip: String? = "",
    var cardAmount: Int? = 0,
    var storeAsPreferredPayment: Boolean? = true,
    var visitId: Int? = 0
)
