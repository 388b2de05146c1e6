/*
 * A non-null form of the verification result that adds separate parent and patient names, a visit
 * id, a temporary code, a birth date and an accelerate flag.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PatientVerificationResponseNew {
    var id = 0
    var userIdentityId = ""
    var parentFirstName = ""
    var parentLastName = ""
    var phone = ""
    var email = ""
    /**
     * Defaults to 0 here, whereas PatientVerificationResponse defaults relationShipId to 1.
     */
    var relationShipId = 0
    var isAddedByClinician = false
    var isFirstInstantInviteVisit = false
    var authorization = ""
    var practiceId = 0
    var visitId = 0
    var expired = false
    var patientId = 0
    var physicianUserIdentityId = ""
    var patientFirstName = ""
    var patientLastName = ""
    var tempCode = ""
    var dob = ""
    var accelerateInstantInvite = false
}
