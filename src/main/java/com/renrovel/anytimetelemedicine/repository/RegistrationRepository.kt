/*
 * Forwards registration, account-update and practice-lookup calls to requestInterface, one method
 * per call, returning each result untouched with no caching or threading, so subscription,
 * scheduling and error handling stay with the callers.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmail
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTime
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserEmailAvailableRequest
import com.renrovel.anytimetelemedicine.repository.model.UserParent

class RegistrationRepository(
    val requestInterface: RequestInterface
) {

    fun isUserEmailAvailable(user: UserEmailAvailableRequest) =
        requestInterface.isUserEmailAvailable(user)

    fun registerUser(user: User) = requestInterface.registerUser(user)

    fun updatePasswordFistTime(user: UpdatePasswordFirstTime) =
        requestInterface.updatePasswordFistTime(user)

    /**
     * userIdentityId may be null and is passed on unchecked, as in sendNotification below.
     */
    fun getUserParentByUserIdentityId(userIdentityId: String?) =
        requestInterface.getUserParentByUserIdentityId(userIdentityId)

    fun sendNotification(userIdentityId: String?) =
        requestInterface.sendNotification(userIdentityId)

    fun updateUser(user: UserParent) =
        requestInterface.updateUser(user)

    fun updateEmail(user: UpdateEmail) =
        requestInterface.updateEmail(user)

    fun getState1() = requestInterface.getState1()

    fun getUserParentPracticesByUserParentId(user: String) =
        requestInterface.getUserParentPracticesByUserParentId(user)

    /**
     * The promo code is forwarded verbatim; no trimming or case change happens here.
     */
    fun getPracticeByPromoCode(PromoCode: String) = requestInterface.getPracticeByPromoCode(PromoCode)

    /**
     * Takes no argument, so requestInterface alone decides the default.
     */
    fun getDefaultPracticeId() = requestInterface.getDefaultPracticeId()

}
