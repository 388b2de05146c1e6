/*
 * Builds ChatAndVisitViewModel around the given VisitRepository for ViewModelProvider. create
 * ignores modelClass and always returns that class, so this factory suits only it.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.repository.VisitRepository

class ChatAndVisitViewModelFactory(private val visitRepository: VisitRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // noinspection unchecked
        return ChatAndVisitViewModel(visitRepository) as T
    }
}
