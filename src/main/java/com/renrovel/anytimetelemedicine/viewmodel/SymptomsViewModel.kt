/*
 * Forwards four kinds of calls, each to its own repository: visit create, update and connection
 * tracking, fee lookup and photo upload or delete go to VisitRepository; stored complaints go to
 * ComplaintRepository; consent, policy and terms lookups and acceptance go to ConsentRepository;
 * practice details go to PracticeRepository. The class adds no logic and keeps no state, so each
 * result is the repository's own stream, and it is a plain class, not an androidx ViewModel.
 * Practice ids come in two types, String for the consent lookups and Int for getPractice and
 * getVisitCostByPracticeId, so callers must convert between the two.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import com.renrovel.anytimetelemedicine.repository.ComplaintRepository
import com.renrovel.anytimetelemedicine.repository.ConsentRepository
import com.renrovel.anytimetelemedicine.repository.PracticeRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import com.renrovel.anytimetelemedicine.repository.model.Consent
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.PracticeFee
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.Visit

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

class SymptomsViewModel(private val visitRepository: VisitRepository,
                        private val userRepository: UserRepository,
                        private val complaintRepository: ComplaintRepository,
                        private val consentRepository: ConsentRepository,
                        private val practiceRepository: PracticeRepository) {

    /**
     * createVisit and updateVisit both emit the Visit as the repository returns it, and callers
     * should keep that emitted instance for later steps.
     */
    fun createVisit(visit: Visit): Observable<Visit> {
        return visitRepository.create(visit)
    }

    fun updateVisit(visit: Visit): Observable<Visit> {
        return visitRepository.update(visit)
    }

    fun trackConnection(trackConnection: TrackConnection): Observable<Int> {
        return visitRepository.trackConnection(trackConnection)
    }

    fun getComplaintsFromDb(): Single<List<Complaint>> {
        return complaintRepository.getComplaintsFromDb()
    }

    fun getConsentByPracticeIdFromApi(practiceId: String): Single<Consent> {
        return consentRepository.getConsentByPracticeIdFromApi(practiceId)
    }

    fun getConsentInfoByPracticeId(practiceId: String): Single<PracticeCompliance> {
        return consentRepository.getConsentInfoByPracticeId(practiceId)
    }

    fun getPolicyInfoByPracticeId(practiceId: String): Single<PracticeCompliance> {
        return consentRepository.getPolicyInfoByPracticeId(practiceId)
    }

    fun getTermsOfServiceByPracticeId(practiceId: String): Single<PracticeCompliance> {
        return consentRepository.getTermsOfServiceByPracticeId(practiceId)
    }

    /**
     * Only the accepted flag is passed, with no practice id, so the repository alone decides which
     * consent record the flag applies to.
     */
    fun consentInfoAccepted(accepted: Boolean): Single<Boolean>
    {
        return consentRepository.consentInfoAccepted(accepted)
    }

    /**
     * Like consentInfoAccepted, this call takes no practice id, and calling it after the matching
     * getPolicyInfoByPracticeId is left to the caller.
     */
    fun policyInfoAccepted(accepted:Boolean): Single<Boolean>
    {
        return consentRepository.policyInfoAccepted(accepted)
    }

    fun getPractice(practiceId: Int): Single<PracticeDto> {
        return practiceRepository.getPractice(practiceId)
    }

    fun getVisitCostByPracticeId(id: Int): Observable<PracticeFee> {
        return visitRepository.getVisitCostByPracticeId(id)
    }

    fun uploadPhoto(photo: Photo): Single<Photo> {
        return visitRepository.uploadPhoto(photo)
    }

    /**
     * Emits the raw okhttp3 ResponseBody, so the caller must read and close the body itself.
     */
    fun deletePhoto(deletePhoto: DeletePhoto): Observable<ResponseBody> {
        return visitRepository.deletePhoto(deletePhoto)
    }
}
