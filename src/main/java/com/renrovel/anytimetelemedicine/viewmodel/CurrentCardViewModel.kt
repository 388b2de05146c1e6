/*
 * Combines four repositories behind one ViewModel. Visit updates, policy lookup, connection
 * tracking, cancellation and photo upload or delete go to VisitRepository. Card fetch and save go
 * to CurrentCardRepository, parent details and insurance updates go to UserRepository, and
 * practice lookup goes to PracticeRepository. Each method returns the repository's Single or
 * Observable without subscribing or transforming it, so the caller controls when work runs and on
 * which thread. CurrentCardViewModelFactory builds it and passes the four repositories in
 * constructor order.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.CurrentCardRepository
import com.renrovel.anytimetelemedicine.repository.PracticeRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.PatientInsuranceDTO
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.repository.model.Visit

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import okhttp3.ResponseBody

class CurrentCardViewModel constructor(
    private val currentCardRepository: CurrentCardRepository,
    private val visitRepository: VisitRepository,
    private val userRepository: UserRepository,
    private val practiceRepository: PracticeRepository
) : ViewModel() {

    private val disposable = CompositeDisposable()

    fun updateVisit(visit: Visit): Observable<Visit> {
        return visitRepository.update(visit)
    }

    /**
     * practiceId is a String here, while getPractice below takes an Int id, so callers must supply
     * each in its own type.
     */
    fun getPolicyInfoByPracticeId(practiceId: String): Single<PracticeCompliance> {
        return  visitRepository.getPolicyInfoByPracticeId(practiceId)
    }

    fun trackConnection(trackConnection: TrackConnection): Observable<Int> {
        return visitRepository.trackConnection(trackConnection)
    }

    fun getCurrentCardFromApi(): Single<CurrentCard> {
        return currentCardRepository.getCurrentCardFromApi()
    }

    /**
     * saveNewCreditCard and saveUpdateCreditCard take the same CurrentCard type. The caller
     * chooses between them, and nothing here checks whether a card already exists.
     */
    fun saveNewCreditCard(currentCard: CurrentCard): Single<CurrentCard> {
        return currentCardRepository.saveNewCreditCard(currentCard)
    }

    fun saveUpdateCreditCard(currentCard: CurrentCard): Single<CurrentCard> {
        return currentCardRepository.saveUpdateCreditCard(currentCard)
    }

    /**
     * Reaches the same VisitRepository.cancelVisit call as ChatAndVisitViewModel.cancelVisit.
     */
    fun cancelVisit(visit: Visit): Observable<ResponseBody> {
        return visitRepository.cancelVisit(visit)
    }

    fun uploadPhoto(photo: Photo): Single<Photo> {
        return visitRepository.uploadPhoto(photo)
    }

    fun deletePhoto(deletePhoto: DeletePhoto): Observable<ResponseBody> {
        return visitRepository.deletePhoto(deletePhoto)
    }

    fun getUserParentDetails(): Single<UserParent>
    {
        return userRepository.getUserParentDetails()
    }

    fun updatePatientInsurance(patientInsuranceDTO: PatientInsuranceDTO): Single<Boolean>
    {
        return userRepository.updatePatientInsurance(patientInsuranceDTO)
    }

    fun getPractice(practiceId: Int): Single<PracticeDto>{
        return practiceRepository.getPractice(practiceId)
    }

    /**
     * Runs when the ViewModel is discarded. clear disposes anything held, then dispose marks the
     * composite so that any later addition is disposed at once.
     */
    override fun onCleared() {
        disposable.clear()
        disposable.dispose()
        super.onCleared()
    }
}
