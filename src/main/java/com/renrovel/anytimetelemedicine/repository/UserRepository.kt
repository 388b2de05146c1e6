/*
 * Wraps a network request interface and a local user DAO behind Rx streams for account, language,
 * insurance and provider operations. Most methods hand their argument straight to the matching
 * request call and return its Observable or Single unchanged, so subscription, threading and error
 * handling stay with the caller. The sign-in paths add side effects that print stack traces on
 * error without swallowing it. Local writes go through runOnIoThread and catch their own
 * exceptions, while getLoggedUser reads back through the same DAO. One UTC timestamp, computed at
 * construction, is reused by every provider-list request.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.db.UserDao
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguageTypeValuesByLanguageId
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages
import com.renrovel.anytimetelemedicine.repository.model.InstantInvitePatientVerification
import com.renrovel.anytimetelemedicine.repository.model.InsurancePhoto
import com.renrovel.anytimetelemedicine.repository.model.PatientInformationUpdate
import com.renrovel.anytimetelemedicine.repository.model.PatientInsuranceDTO
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.SearchPractice
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmailOrPhone
import com.renrovel.anytimetelemedicine.repository.model.UrlVersion
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.utilities.runOnIoThread

import io.reactivex.Observable
import io.reactivex.Single

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * Both dependencies are public vals used directly by the methods, and the only other state is the
 * timestamp below.
 */
class UserRepository(
    val requestInterface: RequestInterface,
    val userDao: UserDao
) {
    // UTC timestamp taken once, when the repository is created
    private var nowAsISO: String

    /**
     * Runs once per instance, so nowAsISO reflects when the repository was built rather than when
     * each request is made, and a long-lived repository keeps sending that same value.
     */
    init {
        val tz = TimeZone.getTimeZone("UTC")
        // The pattern keeps minute precision with no seconds, and the trailing Z is a quoted
        // literal rather than a zone pattern letter, so the output is only a true UTC time because
        // the zone is forced on the next line.
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
        // Without this the formatter would use the device's default zone while still printing a
        // literal Z, so any device outside UTC would send a shifted time labelled as UTC.
        df.timeZone = tz
        nowAsISO = df.format(Date())
    }

    /**
     * doOnError only adds a side effect: the stack trace is printed and the same error still
     * reaches the subscriber's onError.
     */
    fun signin(user: User): Observable<User> = requestInterface.signin(user)
        .doOnNext {
        }
        .doOnError { error -> error.printStackTrace() }

    /**
     * Each emitted user's email is written to the debug log before being passed on, and errors are
     * printed and then forwarded just as in signin.
     */
    fun signup(user: User): Observable<User> = requestInterface.signin(user)
        .doOnNext { t -> Timber.d(t.email) }
        .doOnError { error -> error.printStackTrace() }

    fun resetPassword(user: User): Observable<ResponseBody> {
        return requestInterface.resetPassword(user)
    }

    fun patientVerification(patientVerification: InstantInvitePatientVerification): Observable<PatientVerificationResponseNew> {
        return requestInterface.patientVerification(patientVerification)
    }

    fun instantInvitePatientVerificationByTempCode(patientVerification: HashMap<String, Any>): Observable<PatientVerificationResponseNew> {
        return requestInterface.instantInvitePatientVerificationByTempCode(patientVerification)
    }

    fun getTempCodeByVisitId(visitId: Int): Observable<PatientVerificationResponseNew> {
        return requestInterface.getTempCodeByVisitId(visitId)
    }

    fun patientVerificationUpdate(patientInformationUpdate: PatientInformationUpdate): Observable<PatientVerificationResponseNew> {
        return requestInterface.patientVerificationUpdate(patientInformationUpdate)
    }

    fun setStatus(user: User): Observable<User> = requestInterface.setUserStatus(user)

    fun updatePatientInsurance(patientInsuranceDto: PatientInsuranceDTO): Single<Boolean> {
        return requestInterface.updatePatientInsurance(patientInsuranceDto)
    }

    /**
     * The caller gets back only what runOnIoThread returns and no result from the insert itself.
     * Any exception from the DAO is caught and logged as its toString(), which drops the stack
     * trace, and nothing is rethrown.
     */
    fun insertUser(user: User) = runOnIoThread {
        // run only scopes the block, and the try/catch is what keeps a failing insert from
        // escaping the runOnIoThread block.
        run {
            try {
                userDao.insert(user)
            } catch (ex: Exception) {
                Timber.e(ex.toString())
            }
        }
    }

    fun insertUserParent(userParent: UserParent) = runOnIoThread {
        run {
            try {
                userDao.insertUserParent(userParent)
            } catch (ex: Exception) {
                // Unlike insertUser, the throwable itself is passed to Timber, so its stack trace
                // is logged.
                Timber.e(ex)
            }
        }
    }

    /**
     * Reads from the local DAO rather than the server, passing 0 as the id, so the result depends
     * on what insertUser stored under that id.
     */
    fun getLoggedUser(): Single<User> {
        return userDao.getUserById(0)
    }

    fun getApiUrl(version: String): Observable<UrlVersion> {
        return requestInterface.getApiUrl(version)
    }

    fun getSupportedLanguages(): Observable<List<GetSupportedLanguages>> {
        return requestInterface.getSupportedLanguages()
    }

    fun getSupportedLanguageTypeValuesByLanguageId(id: Int): Observable<List<GetSupportedLanguageTypeValuesByLanguageId>> {
        return requestInterface.getSupportedLanguageTypeValuesByLanguageId(id)
    }

    /**
     * Fetched from the server, not from the rows insertUserParent writes locally.
     */
    fun getUserParentDetails(): Single<UserParent> = requestInterface.getUserParentDetails()

    fun setPreferredLanguage(preferredLanguage: SetPreferredLanguage): Single<Boolean> {
        return requestInterface.setPreferredLanguage(preferredLanguage)
    }

    fun upDateEmailorPhone(model: UpdateEmailOrPhone): Single<Boolean> {
        return requestInterface.upDateEmailorPhone(model)
    }

    fun sendWelcomemsg(model: String): Single<Boolean> {
        return requestInterface.sendWelcomemsg(model)
    }

    fun getUploadInsurancePhoto(photo: InsurancePhoto): Single<InsurancePhoto> {
        return requestInterface.getUploadInsurancePhoto(photo)
    }

    fun getPracticeByCode(practice: SearchPractice): Observable<List<ProviderDisplayModel>> = requestInterface.searchPracticeByCode(practice)
    /**
     * Sends the construction-time nowAsISO together with App.LanguageId as read at this call, so a
     * language change takes effect on the next call while the timestamp never changes for this
     * instance.
     */
    fun getUserParentProviders(): Observable<List<ProviderDisplayModel>> = requestInterface.getUserParentProviders(nowAsISO, App.LanguageId)
    fun addProvider(provider: ProviderDisplayModel): Single<ProviderDisplayModel> = requestInterface.addProvider(provider)
    fun removeProvider(providerDisplayModel: ProviderDisplayModel): Single<Any> = requestInterface.removeProvider(providerDisplayModel)
    fun deleteInsurancePhoto(): Observable<InsurancePhoto> = requestInterface.deleteInsurancePhoto()
    fun getInsurancePhoto(): Single<InsurancePhoto> = requestInterface.getInsurancePhoto()
}
