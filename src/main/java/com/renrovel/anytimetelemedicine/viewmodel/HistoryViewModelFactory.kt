/*
 * Creates HistoryViewModel with the two repositories this factory holds, so every instance shares
 * them.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository

class HistoryViewModelFactory constructor(
    private val userRepository: UserRepository,
    private val visitRepository: VisitRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and always returns a HistoryViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        HistoryViewModel(userRepository, visitRepository) as T
}
