/*
 * Exposes a list stream of ProviderDisplayModel items from UserRepository and a call to remove one
 * of them, both forwarded unchanged. It is a plain class, not an androidx ViewModel, so whoever
 * constructs it owns its lifetime.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import com.renrovel.anytimetelemedicine.repository.PracticeRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel

import io.reactivex.Observable
import io.reactivex.Single

class ProviderListViewModel(private val practiceRepository: PracticeRepository,
                            private val userRepository: UserRepository) {

    fun getUserParentProviders(): Observable<List<ProviderDisplayModel>> {
        return userRepository.getUserParentProviders()
    }

    fun removeProvider(providerDisplayModel: ProviderDisplayModel): Single<Any> {
        return userRepository.removeProvider(providerDisplayModel)
    }

}
