/*
 * Holds patient id, visit id, file name and file content as a string, with zero or empty defaults.
 */
package com.renrovel.anytimetelemedicine.repository.model

class SendFile {
    var PatientId: Int = 0
    var VisitId: Int = 0
    var FileName: String = ""
    var Data: String = ""
}
