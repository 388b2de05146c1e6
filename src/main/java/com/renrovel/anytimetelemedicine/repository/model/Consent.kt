/*
 * Three text fields for emergency info, consent info and terms of service, each defaulting to
 * empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class Consent (
        var emergencyInfo: String = "",
        var consentInfo: String = "",
        var termsOfService: String = ""
        )
