/*
 * Carries a patient's insurance subscriber details, or a flag to use the parent's insurance
 * instead.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PatientInsuranceDTO {
    var patientId = 0
    var useParentInsurance = false
    var subscriberInsuranceName = ""
    var subscriberIdNumber = ""
    var subscriberGroupNumber = ""
}
