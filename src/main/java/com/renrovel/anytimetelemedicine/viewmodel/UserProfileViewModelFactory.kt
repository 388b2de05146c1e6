/*
 * Lets ViewModelProvider build UserProfileViewModel with UserRepository and CurrentCardRepository,
 * which NewInstanceFactory's no-argument construction cannot supply.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.CurrentCardRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository

class UserProfileViewModelFactory(private val userRepository: UserRepository, private val currentCardRepository: CurrentCardRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored, so callers must request only UserProfileViewModel; the unchecked cast
     * lets another type through.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // noinspection unchecked
        return UserProfileViewModel(userRepository, currentCardRepository) as T
    }
}
