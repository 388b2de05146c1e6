/*
 * Forwards account, patient verification, language and user parent calls to UserRepository and
 * returns its streams unchanged. Most of the calls return an Observable; getUserParentDetails and
 * setPreferredLanguage return a Single, and saveUserParent returns nothing. It is a plain class,
 * not an androidx ViewModel, and keeps no state, so the order of steps such as verification,
 * language selection and saving the user parent is set by the caller.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguageTypeValuesByLanguageId
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages
import com.renrovel.anytimetelemedicine.repository.model.InstantInvitePatientVerification
import com.renrovel.anytimetelemedicine.repository.model.PatientInformationUpdate
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.UrlVersion
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent

import io.reactivex.Observable
import io.reactivex.Single

import java.util.HashMap

import okhttp3.ResponseBody

class UserListViewModel(private val userRepository: UserRepository) {

    fun signup(user: User): Observable<User> {
        return userRepository.signup(user)
    }

    fun patientVerification(patientVerification: InstantInvitePatientVerification): Observable<PatientVerificationResponseNew> {
        return userRepository.patientVerification(patientVerification)
    }

    /**
     * Takes an untyped HashMap<String, Any> instead of a model class, so only the caller and the
     * repository fix which keys and value types are sent.
     */
    fun instantInvitePatientVerificationByTempCode(patientVerification: HashMap<String, Any>): Observable<PatientVerificationResponseNew> {
        return userRepository.instantInvitePatientVerificationByTempCode(patientVerification)
    }

    fun getTempCodeByVisitId(visitId: Int): Observable<PatientVerificationResponseNew> {
        return userRepository.getTempCodeByVisitId(visitId)
    }

    fun patientVerificationUpdate(patientInformationUpdate: PatientInformationUpdate): Observable<PatientVerificationResponseNew> {
        return userRepository.patientVerificationUpdate(patientInformationUpdate)
    }

    fun resetPassword(user: User): Observable<ResponseBody> {
        return userRepository.resetPassword(user)
    }

    fun setStatus(user: User): Observable<User> {
        return userRepository.setStatus(user)
    }

    /**
     * Forwards the version string unchanged to UserRepository.getApiUrl and emits the UrlVersion
     * it returns.
     */
    fun gepApiUrl(version: String): Observable<UrlVersion> {
        return userRepository.getApiUrl(version)
    }

    fun getSupportedLanguages(): Observable<List<GetSupportedLanguages>> {
        return userRepository.getSupportedLanguages()
    }

    /**
     * The id is a plain Int with no check here, so the repository decides what an unknown id does.
     */
    fun getSupportedLanguageTypeValuesByLanguageId(id: Int): Observable<List<GetSupportedLanguageTypeValuesByLanguageId>> {
        return userRepository.getSupportedLanguageTypeValuesByLanguageId(id)
    }

    fun getUserParentDetails(): Single<UserParent> {
        return userRepository.getUserParentDetails()
    }

    fun setPreferredLanguage(preferredLanguage: SetPreferredLanguage): Single<Boolean> {
        return userRepository.setPreferredLanguage(preferredLanguage)
    }

    /**
     * Returns Unit, not a stream, so the caller gets no signal of completion or failure, and
     * whether it blocks the calling thread depends on insertUserParent.
     */
    fun saveUserParent(userParent: UserParent) {
        userRepository.insertUserParent(userParent)
    }


}
