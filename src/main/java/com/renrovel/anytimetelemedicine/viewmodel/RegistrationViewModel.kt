/*
 * Forwards each step of registration to RegistrationRepository and returns the repository's Single
 * unchanged: checking that an email is available, creating the user, setting a password the first
 * time, looking up the user parent by identity id and sending a notification. The view model keeps
 * no state between calls, so the order of these steps and passing results from one to the next is
 * up to the caller.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.RegistrationRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTime
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTimeResponse
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserEmailAvailableRequest

import io.reactivex.Single

class RegistrationViewModel(private val registrationRepository: RegistrationRepository,
                            private val userRepository: UserRepository) : ViewModel() {

    fun isUserEmailAvailable(user:UserEmailAvailableRequest): Single<Boolean> {
        return registrationRepository.isUserEmailAvailable(user)
    }

    fun registerUser(user: User): Single<User> {
        return registrationRepository.registerUser(user)
    }

    fun updatePasswordFistTime(user: UpdatePasswordFirstTime): Single<UpdatePasswordFirstTimeResponse>{
        return registrationRepository.updatePasswordFistTime(user)
    }

    /**
     * userIdentityId may be null and is passed through without a check, so the repository decides
     * what a null id does.
     */
    fun getUserParentByUserIdentityId(userIdentityId: String?): Single<GetUserParentByUserIdentityIdResponse>{
        return registrationRepository.getUserParentByUserIdentityId(userIdentityId)
    }

    fun sendNotification(userIdentityId: String?): Single<Boolean>{
        return registrationRepository.sendNotification(userIdentityId)
    }
}
