/*
 * Builds EditPatientViewModel around the given PatientRepository for ViewModelProvider. create
 * ignores modelClass and always returns EditPatientViewModel, so the factory serves that class
 * alone.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.PatientRepository

class EditPatientViewModelFactory(private val patientRepository: PatientRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // noinspection unchecked
        return EditPatientViewModel(patientRepository) as T
    }
}
