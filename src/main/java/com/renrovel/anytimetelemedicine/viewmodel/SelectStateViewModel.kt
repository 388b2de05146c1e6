/*
 * Serves state selection: it looks up the practices available for a SearchByState, reads the user
 * parent, creates or updates a Visit and adds a UserDevice to a channel. Every call is forwarded
 * to VisitRepository or UserRepository and returns that repository's stream unchanged. No state is
 * kept here, so the caller carries values between steps, such as the Visit returned by
 * createVisit.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.model.PracticeStateResponse
import com.renrovel.anytimetelemedicine.repository.model.SearchByState
import com.renrovel.anytimetelemedicine.repository.model.UserDevice
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.repository.model.Visit

import io.reactivex.Observable
import io.reactivex.Single

class SelectStateViewModel(private val visitRepository: VisitRepository,
                           private val userRepository: UserRepository) : ViewModel() {

    fun getAvailablePracticeByState(searchByState: SearchByState): Observable<PracticeStateResponse> {
        return visitRepository.getAvailablePracticeByState(searchByState)
    }

    /**
     * Makes the same getUserParentDetails read as UserListViewModel.getUserParentDetails and
     * UserProfileViewModel.getUserData.
     */
    fun currentUserParent(): Single<UserParent>
    {
        return userRepository.getUserParentDetails()
    }

    fun createVisit(visit: Visit): Observable<Visit> {
        return visitRepository.create(visit)
    }

    fun updateVisit(visit: Visit): Observable<Visit> {
        return visitRepository.update(visit)
    }

    fun addDeviceToChannel(userDevice: UserDevice): Observable<Boolean> {
        return visitRepository.addDeviceToChannel(userDevice)
    }
}
