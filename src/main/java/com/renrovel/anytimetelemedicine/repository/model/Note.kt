/*
 * A free-text note tied to a patient id; the defaults allow no-argument construction.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class Note(
    var id: Int = 0,
    var patientId: Int = 0,
    var patientNote: String = ""
)
