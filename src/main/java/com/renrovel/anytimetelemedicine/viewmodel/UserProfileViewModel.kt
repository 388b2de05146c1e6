/*
 * Forwards profile calls to two repositories without changing them. UserRepository handles user
 * parent details, the email or phone update, the welcome message and the provider list.
 * CurrentCardRepository handles reading and deleting the current card and checking and changing
 * the password. Each method returns the repository's Single or Observable as it is, and the view
 * model holds no state between calls.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.CurrentCardRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.model.ChangePassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPasswordResponse
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmailOrPhone
import com.renrovel.anytimetelemedicine.repository.model.UserParent

import io.reactivex.Observable
import io.reactivex.Single

class UserProfileViewModel(
    private val userRepository: UserRepository,
    private val currentCardRepository: CurrentCardRepository
) : ViewModel() {
    fun getUserData(): Single<UserParent> {
        return userRepository.getUserParentDetails()
    }

    fun upDateEmailorPhone(model: UpdateEmailOrPhone): Single<Boolean> {
        return userRepository.upDateEmailorPhone(model)
    }

    /**
     * model is a plain String passed through unchanged, and its meaning is fixed by sendWelcomemsg
     * in UserRepository.
     */
    fun sendWelcomemsg(model: String): Single<Boolean> {
        return userRepository.sendWelcomemsg(model)
    }

    /**
     * This is the same provider stream that ProviderListViewModel.getUserParentProviders exposes.
     */
    fun getUserParentProviders(): Observable<List<ProviderDisplayModel>> {
        return userRepository.getUserParentProviders()
    }

    fun getCurrentCardFromApi(): Single<CurrentCard> {
        return currentCardRepository.getCurrentCardFromApi()
    }

    /**
     * The password change and the password check both go through CurrentCardRepository, not
     * UserRepository, and both return CheckPasswordResponse.
     */
    fun changePassword(changePassword1: ChangePassword1): Single<CheckPasswordResponse> {
        return currentCardRepository.changePassword(changePassword1)
    }

    fun checkPassword(checkPassword1: CheckPassword1): Single<CheckPasswordResponse> {
        return currentCardRepository.checkPassword(checkPassword1)
    }

    fun deleteCurrentCardFromApi(): Single<Boolean> {
        return currentCardRepository.deleteCurrentCardFromApi()
    }
}
