/*
 * The result of verifying a patient, with every field nullable so missing values can stay null.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PatientVerificationResponse {
    var id: Int? = 0
    var userIdentityId: String? = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var phone: String? = ""
    var email: String? = ""
    /**
     * Defaults to 1, unlike the other numeric fields here, which default to 0.
     */
    var relationShipId: Int? = 1
    var isAddedByClinician: Boolean? = false
    var isFirstInstantInviteVisit: Boolean? = false
    var authorization: String? = ""
    var practiceId: Int? = 0
    var expired: Boolean? = false
    var patientId: Int? = 0
    var physicianUserIdentityId: String? = ""
}
