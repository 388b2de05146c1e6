/*
 * Mutable record of a practice with its admin and company, address, emergency and consent texts,
 * and promo code. Ints start at zero and strings start empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PracticeState {
    var id: Int = 0;
    var adminId: Int = 0;
    var companyId: Int = 0;
    var companyName: String = "";
    var name: String = "";
    var address1: String = "";
    var city: String = "";
    var state: String = "";
    var emergencyInfo: String = "";
    var consentInfo: String = "";
    var promoCode: String = "";
    /**
     * The type is inferred as Boolean from the false initialiser.
     */
    var enableExternalBilling = false;
}
