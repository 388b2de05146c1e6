/*
 * Lets ViewModelProvider build SelectStateViewModel with VisitRepository and UserRepository, which
 * NewInstanceFactory's no-argument construction cannot supply.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository

class SelectStateViewModelFactory(private val visitRepository: VisitRepository, private val userRepository: UserRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is not checked, so callers must request only SelectStateViewModel; the unchecked
     * cast lets another type through.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // noinspection unchecked
        return SelectStateViewModel(visitRepository, userRepository) as T
    }
}
