/*
 * Forwards patient create, edit and relationship lookups to PatientRepository. It also owns a
 * CompositeDisposable that callers fill through getDisposable, so their subscriptions end when the
 * ViewModel is cleared.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.PatientRepository
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.Relationship

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class EditPatientViewModel constructor(private val patientRepository: PatientRepository) :
    ViewModel() {

    private val disposable = CompositeDisposable()

    /**
     * Hands out the shared composite; anything added to it is disposed in onCleared.
     */
    fun getDisposable(): CompositeDisposable {
        return disposable
    }
    fun savePatient(patient: Patient): Observable<Patient> {
        return patientRepository.saveNewPatient(patient)
    }

    /**
     * Edit completes with no value, unlike savePatient, which emits the saved Patient.
     */
    fun editPatient(patient: Patient): Completable {
        return patientRepository.editPatient(patient)
    }

    /**
     * The Int argument goes straight to the repository.
     */
    fun getRelationships(languages: Int): Observable<List<Relationship>> {
        return patientRepository.getRelationships(languages)
    }

    /**
     * Clears and then disposes; after dispose, any subscription still added through getDisposable
     * is disposed immediately.
     */
    override fun onCleared() {
        disposable.clear()
        disposable.dispose()
        super.onCleared()
    }
}
