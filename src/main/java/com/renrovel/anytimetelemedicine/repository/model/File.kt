/*
 * Serializable record tying stored file data to a patient and a visit.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class File : Serializable {
    var id=0
    var patientId:Int=0
    var visitId:Int=0
    var fileName:String=""
    var data:String=""

}
