/*
 * Plain holder for a visit's availability message; it is not Serializable.
 */
package com.renrovel.anytimetelemedicine.repository.model

class VisitStatus {
    var practiceId: Int = 0
    var visitId: Int = 0
    var message: String = ""
    var available: Boolean = false
}
