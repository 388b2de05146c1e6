/*
 * Forwards patient paging, current-visit lookup, availability checks and active-appointment
 * queries to PatientRepository. It does not extend androidx ViewModel, so a ViewModelProvider does
 * not retain it across configuration changes and it has no onCleared hook.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import com.renrovel.anytimetelemedicine.repository.PatientRepository
import com.renrovel.anytimetelemedicine.repository.model.ActiveAppointmentRequest
import com.renrovel.anytimetelemedicine.repository.model.PatientPage
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.VisitStatus

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

class PatientListViewModel constructor(val patientRepository: PatientRepository) {


    /**
     * Both arguments are nullable and go to the repository as given, null included.
     */
    fun getPatients(numberOfRecords: Int?, pageNumber: Int?): Observable<PatientPage> {
        return patientRepository.getPatients(numberOfRecords, pageNumber)
    }

    /**
     * A getter, not a stored value: each read calls getUsersCurrentVisit again and yields a new
     * Single.
     */
    val userCurrentVisit: Single<Visit>
        get() = patientRepository.getUsersCurrentVisit()

    /**
     * dateString goes to checkVisitAvailability unparsed.
     */
    fun checkAvailability(dateString:String): Single<VisitStatus>{
        return patientRepository.checkVisitAvailability(dateString)
    }

    public fun hasActiveAppointment(appointmentRequest : ActiveAppointmentRequest): Observable<ResponseBody>
    {
        return patientRepository.hasActiveAppointment(appointmentRequest)
    }

}
