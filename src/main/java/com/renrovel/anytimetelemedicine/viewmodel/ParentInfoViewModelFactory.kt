/*
 * Supplies ParentInfoViewModel with the factory's registration and user repositories, shared by
 * every instance it creates.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.RegistrationRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository

class ParentInfoViewModelFactory constructor(
    private val registrationRepository: RegistrationRepository,
    private val userRepository: UserRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored; each call returns a new ParentInfoViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ParentInfoViewModel(registrationRepository, userRepository) as T
}
