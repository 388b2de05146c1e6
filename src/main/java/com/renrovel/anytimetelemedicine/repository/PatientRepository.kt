/*
 * Forwards patient, visit and relationship calls to requestInterface; patientDao is held but no
 * method here reads or writes it, so every result comes from requestInterface.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.db.PatientDao
import com.renrovel.anytimetelemedicine.repository.model.ActiveAppointmentRequest
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordPatient

class PatientRepository(
    val requestInterface: RequestInterface,
    val patientDao: PatientDao
) {

    fun hasActiveAppointment(appointmentRequest: ActiveAppointmentRequest) =
        requestInterface.hasActiveAppointment(appointmentRequest)

    fun getUsersCurrentVisit() = requestInterface.getUsersCurrentVisit()

    /**
     * Both paging arguments are nullable and passed on as given; the request made is getChildren,
     * so the list returned is whatever that method yields.
     */
    fun getPatients(numberOfRecords: Int?, pageNumber: Int?) =
        requestInterface.getChildren(numberOfRecords, pageNumber)

    fun checkVisitAvailability(dateString: String) =
        requestInterface.checkVisitAvailability(dateString)

    fun getRelationships(languages: Int) = requestInterface.getRelationships(languages)

    fun updatePasswordPatient(updatePasswordPatient: UpdatePasswordPatient) =
        requestInterface.updatePasswordPatient(updatePasswordPatient)

    fun saveNewPatient(patient: Patient) = requestInterface.savePatient(patient)

    /**
     * Sends the whole patient object plus its id converted to a string, which requestInterface
     * takes as a separate argument.
     */
    fun editPatient(patient: Patient) = requestInterface.editPatient(patient,patient.id.toString())
}
