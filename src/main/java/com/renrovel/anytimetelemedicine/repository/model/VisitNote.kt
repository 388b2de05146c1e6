/*
 * Serializable holder for one patient note, with id, date and archived flag.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class VisitNote: Serializable {
    var id: Int = 0
    var createdDate: String = ""
    var archived: Boolean = false
    var patientId: Int = 0
    var patientNote: String = ""
}
