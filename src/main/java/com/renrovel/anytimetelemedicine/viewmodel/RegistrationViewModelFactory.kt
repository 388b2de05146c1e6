/*
 * Lets ViewModelProvider create RegistrationViewModel with its two repositories, because the
 * default NewInstanceFactory can only call a no-argument constructor.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.RegistrationRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository

class RegistrationViewModelFactory(private val registrationRepository: RegistrationRepository, private val userRepository: UserRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored, so callers must request only RegistrationViewModel; the unchecked
     * cast cannot catch another type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // noinspection unchecked
        return RegistrationViewModel(registrationRepository, userRepository) as T
    }
}
