/*
 * Four string fields for verifying an instant-invite patient, with their names kept in exact mixed
 * casing.
 */
package com.renrovel.anytimetelemedicine.repository.model

class InstantInvitePatientVerification {
    var visitid:String=""
    var TempCode:String=""
    var PaitientDOBYear:String=""
    var PatientLastName:String=""

}
