/*
 * Serves completed-visit paging, appointments, per-visit files and visit create or update. Each
 * call is forwarded to VisitRepository and its Observable is returned untouched, with no state
 * kept between calls.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.model.Appointment
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.repository.model.GetAllCompletedVisitsResponse
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.Visit1

import io.reactivex.Observable

class HistoryViewModel(
    private val userRepository: UserRepository,
    private val visitRepository: VisitRepository
) : ViewModel() {

    /**
     * pageNumber is neither validated nor adjusted here.
     */
    fun getAllCompletedVisits(pageNumber: Int): Observable<GetAllCompletedVisitsResponse> {
        return visitRepository.getAllCompletedVisits(pageNumber)
    }

    fun getAppointments(): Observable<List<Appointment>> {
        return visitRepository.getAppointments()
    }

    /**
     * The public name getFiles maps to the repository's files(visitId).
     */
    fun getFiles(visitId: Int): Observable<List<File>> {
        return visitRepository.files(visitId)
    }

    fun create(visit: Visit): Observable<Visit> {
        return visitRepository.create(visit)
    }

    /**
     * Takes a Visit1 but emits a Visit, so both create paths give callers the same result type.
     */
    fun create1(visit: Visit1): Observable<Visit> {
        return visitRepository.create1(visit)
    }

    /**
     * Uses the same VisitRepository.update call as CurrentCardViewModel.updateVisit.
     */
    fun update(visit: Visit): Observable<Visit> {
        return visitRepository.update(visit)
    }

}
