/*
 * Exposes per-practice consent, privacy-policy and terms-of-service lookups plus two acceptance
 * calls as RxJava Singles. Each method passes its argument straight to requestInterface and
 * returns that Single unchanged, so nothing runs until a caller subscribes and scheduling and
 * error handling stay with the caller.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.Consent
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import io.reactivex.Single

class ConsentRepository(val requestInterface: RequestInterface) {

    fun getConsentByPracticeIdFromApi(practiceId: String): Single<Consent> =
        requestInterface.getConsentByPracticeId(practiceId)

    fun getConsentInfoByPracticeId(practiceId: String): Single<PracticeCompliance> =
        requestInterface.getConsentInfoByPracticeId(practiceId)

    fun getPolicyInfoByPracticeId(practiceId: String): Single<PracticeCompliance> =
        requestInterface.getPolicyInfoByPracticeId(practiceId)

    fun getTermsOfServiceByPracticeId(practiceId: String): Single<PracticeCompliance> =
        requestInterface.getTermsOfServiceByPracticeId(practiceId)

    /**
     * Sends only the accepted flag with no practice id, so which practice it applies to is left to
     * requestInterface.
     */
    fun consentInfoAccepted(accepted: Boolean): Single<Boolean> =
        requestInterface.consentInfoAccepted(accepted)

    fun policyInfoAccepted(accepted: Boolean): Single<Boolean> =
        requestInterface.policyInfoAccepted(accepted)

}
