/*
 * Builds CurrentCardViewModel instances from the four repositories the factory holds, so every
 * instance it creates shares the same repository objects.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.CurrentCardRepository
import com.renrovel.anytimetelemedicine.repository.PracticeRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository

class CurrentCardViewModelFactory(
    private val currentCardRepository: CurrentCardRepository,
    private val visitRepository: VisitRepository,
    private val userRepository: UserRepository,
    private val practiceRepository: PracticeRepository

) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is not consulted: the result is always a new CurrentCardViewModel cast to T, so
     * this factory should only be asked for that class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CurrentCardViewModel(
        currentCardRepository,
        visitRepository,
        userRepository,
        practiceRepository
    ) as T
}
