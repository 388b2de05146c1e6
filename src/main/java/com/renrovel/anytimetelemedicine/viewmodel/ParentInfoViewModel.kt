/*
 * Fronts registration and user-profile calls. Account update, email change, the state list, parent
 * practices and promo-code lookup go to RegistrationRepository. User insertion, practice search,
 * provider add, parent details and insurance photo handling go to UserRepository. Methods hand
 * back repository streams unchanged. saveUserData is the only method that returns no stream.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.RegistrationRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.model.GetPracticeByPromoCodeResponse
import com.renrovel.anytimetelemedicine.repository.model.GetStateResponse
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentPracticesByUserParentId
import com.renrovel.anytimetelemedicine.repository.model.InsurancePhoto
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.SearchPractice
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmail
import com.renrovel.anytimetelemedicine.repository.model.UserParent

import io.reactivex.Observable
import io.reactivex.Single

class ParentInfoViewModel constructor(
    private val registrationRepository: RegistrationRepository,
    private val userRepository: UserRepository
) : ViewModel() {


    fun updateUser(user: UserParent): Single<UserParent> {
        return registrationRepository.updateUser(user)
    }

    fun updateEmail(user: UpdateEmail): Single<Boolean> {
        return registrationRepository.updateEmail(user)
    }

    fun getState1(): Single<List<GetStateResponse>> {
        return registrationRepository.getState1()
    }

    /**
     * user is a String passed through as is, and results arrive as an Observable of lists rather
     * than a Single.
     */
    fun getUserParentPracticesByUserParentId(user: String): Observable<List<GetUserParentPracticesByUserParentId>> {
        return registrationRepository.getUserParentPracticesByUserParentId(user)
    }

    /**
     * PromoCode is forwarded without trimming or case change.
     */
    fun getPracticeByPromoCode(PromoCode: String): Single<GetPracticeByPromoCodeResponse> {
        return registrationRepository.getPracticeByPromoCode(PromoCode)
    }

    /**
     * Unlike the other methods this returns nothing; it calls insertUserParent and returns when
     * that call returns.
     */
    fun saveUserData(user: UserParent) {
        userRepository.insertUserParent(user)
    }

    fun getPracticeByCode(practice: SearchPractice): Observable<List<ProviderDisplayModel>> {
        return userRepository.getPracticeByCode(practice)
    }

    fun addProvider(provider: ProviderDisplayModel): Single<ProviderDisplayModel> {
        return userRepository.addProvider(provider)
    }

    /**
     * Forwards to getUserParentDetails, the same repository call CurrentCardViewModel uses.
     */
    fun getUserParent(): Single<UserParent> {
        return userRepository.getUserParentDetails()
    }

    /**
     * Forwards to getUploadInsurancePhoto and emits the InsurancePhoto the repository returns.
     */
    fun uploadInsurancePhoto(photo: InsurancePhoto): Single<InsurancePhoto> {
        return userRepository.getUploadInsurancePhoto(photo)
    }

    /**
     * Takes no argument, so the repository alone determines what is removed; the result comes back
     * as an Observable, not a Single.
     */
    fun deleteInsurancePhoto(): Observable<InsurancePhoto> {
        return userRepository.deleteInsurancePhoto()
    }

    fun getInsurancePhoto(): Single<InsurancePhoto> {
        return userRepository.getInsurancePhoto()
    }
}
