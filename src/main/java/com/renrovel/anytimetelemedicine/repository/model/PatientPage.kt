/*
 * One page of patients with a nullable total record count.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class PatientPage : Serializable {
    var totalRecords: Int? = null
    var patients: ArrayList<Patient> = ArrayList()
}
