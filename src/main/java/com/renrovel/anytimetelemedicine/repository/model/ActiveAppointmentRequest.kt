/*
 * Mutable request carrying a patient id and a date-time string, both defaulted.
 */
package com.renrovel.anytimetelemedicine.repository.model

class ActiveAppointmentRequest {
    var patientId: Int = 0
    var localDateTime: String = ""
}
