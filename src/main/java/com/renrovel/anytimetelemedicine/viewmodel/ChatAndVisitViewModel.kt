/*
 * Exposes chat, video-token, visit, survey, photo and chat-file operations to the UI by forwarding
 * each call unchanged to one VisitRepository. Every method returns the repository's Observable or
 * Single as is. The ViewModel does not subscribe, choose schedulers, cache results or keep any
 * state besides the repository reference, so the caller owns subscription, threading and disposal.
 * No order among the calls is enforced here; any sequencing between token, room and file calls is
 * left to the caller and the repository.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import androidx.lifecycle.ViewModel

import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.model.ChatApi
import com.renrovel.anytimetelemedicine.repository.model.ParticipantName
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.ReceiveFile
import com.renrovel.anytimetelemedicine.repository.model.S3FileSettingsResponse
import com.renrovel.anytimetelemedicine.repository.model.SendFile
import com.renrovel.anytimetelemedicine.repository.model.SendFileResponse
import com.renrovel.anytimetelemedicine.repository.model.SendFilesUsingPresignedURL
import com.renrovel.anytimetelemedicine.repository.model.Survey
import com.renrovel.anytimetelemedicine.repository.model.SurveyModel
import com.renrovel.anytimetelemedicine.repository.model.Token
import com.renrovel.anytimetelemedicine.repository.model.TokenTrackRequest
import com.renrovel.anytimetelemedicine.repository.model.VideoTokenTrackUpdateRequest
import com.renrovel.anytimetelemedicine.repository.model.Visit

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

/**
 * The repository comes in through the constructor and nothing here builds it, so whoever creates
 * this ViewModel must supply it.
 */
class ChatAndVisitViewModel constructor(private val visitRepository: VisitRepository) :
    ViewModel() {
    fun getChatApiKey(): Observable<ChatApi> {
        return visitRepository.getChatApiKey()
    }

    fun getToken(tokenRequest: String): Observable<Token> {
        return visitRepository.getToken(tokenRequest)
    }

    fun sendVideoTokenTrackUpdate(tokenRequest: VideoTokenTrackUpdateRequest): Observable<Token> {
        return visitRepository.sendVideoTokenTrackUpdate(tokenRequest)
    }

    fun sendVideoTokenTrack(tokenRequest: TokenTrackRequest): Observable<Token> {
        return visitRepository.sendVideoTokenTrack(tokenRequest)
    }

    /**
     * Emits an Int rather than a Visit; visitId and roomSid reach the repository without any
     * checking here.
     */
    fun updateRoomSid(visitId: Int, roomSid: String): Single<Int> {
        return visitRepository.updateRoomSid(visitId, roomSid)
    }

    /**
     * This method and getThirdParticipantName take the same String and return the same type but
     * call different repository methods, so swapping them changes which query runs.
     */
    fun getParticipantName(tokenRequest: String): Observable<ParticipantName> {
        return visitRepository.getParticipantName(tokenRequest
        )
    }

    fun getThirdParticipantName(tokenRequest: String): Observable<ParticipantName> {
        return visitRepository.getThirdParticipantName(tokenRequest
        )
    }

    fun cancelVisit(visit: Visit): Observable<ResponseBody> {
        return visitRepository.cancelVisit(visit)
    }

    fun submitSurvey(survey: SurveyModel): Observable<Survey> {
        return visitRepository.submitSurvey(survey)
    }

    /**
     * getParentRating and parentRating both take no arguments and emit Boolean, yet they route to
     * different repository methods and are not interchangeable.
     */
    fun getParentRating(): Observable<Boolean> {
        return visitRepository.getParentRating()
    }

    fun parentRating(): Observable<Boolean> {
        return visitRepository.parentRating()
    }

    fun uploadPhoto(photo: Photo): Single<Photo> {
        return visitRepository.uploadPhoto(photo)
    }

    /**
     * The arguments reach the repository in the same order, visitid, type, then
     * physicianUserIdentityId; type is passed through with no range check.
     */
    fun requestChatFilesNotification(
        visitid: Int,
        type: Int,
        physicianUserIdentityId: String
    ): Observable<Boolean> {
        return visitRepository.requestChatFilesNotification(visitid, type, physicianUserIdentityId)
    }

    fun uploadChatFilesByVisitId(sendFile: List<SendFile>, physicianUserIdentityId: String): Observable<Boolean> {
        return visitRepository.uploadChatFilesByVisitId(sendFile, physicianUserIdentityId)
    }

    fun s3FileSettings(): Observable<S3FileSettingsResponse> {
        return visitRepository.s3FileSettings()
    }

    /**
     * One request object goes in and a List<SendFileResponse> comes out per emission, straight
     * from the repository.
     */
    fun uploadFilesUsingPresignedURL(sendFile: SendFilesUsingPresignedURL): Observable<List<SendFileResponse>> {
        return visitRepository.uploadFilesUsingPresignedURL(sendFile)
    }

    /**
     * Emits the repository's ReceiveFile values for visitid unchanged.
     */
    fun getChatFiles(visitid: Int): Observable<ReceiveFile>
    {
        return visitRepository.getChatFiles(visitid)
    }
}
