/*
 * Forwards visit, video-call, chat-file, practice and survey requests to the request interface,
 * returning its Observable or Single unchanged for the caller to subscribe to. Only the three
 * visit-sending methods do work of their own: they stamp the device name and model onto the visit
 * object in place and log the model before the call. No state is kept between calls, and the
 * request interface is the only dependency.
 */
package com.renrovel.anytimetelemedicine.repository

import android.os.Build

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.Appointment
import com.renrovel.anytimetelemedicine.repository.model.ChatApi
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.repository.model.GetAllCompletedVisitsResponse
import com.renrovel.anytimetelemedicine.repository.model.ParticipantName
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.PracticeFee
import com.renrovel.anytimetelemedicine.repository.model.PracticeStateResponse
import com.renrovel.anytimetelemedicine.repository.model.ReceiveFile
import com.renrovel.anytimetelemedicine.repository.model.S3FileSettingsResponse
import com.renrovel.anytimetelemedicine.repository.model.SearchByState
import com.renrovel.anytimetelemedicine.repository.model.SendFile
import com.renrovel.anytimetelemedicine.repository.model.SendFileResponse
import com.renrovel.anytimetelemedicine.repository.model.SendFilesUsingPresignedURL
import com.renrovel.anytimetelemedicine.repository.model.Survey
import com.renrovel.anytimetelemedicine.repository.model.SurveyModel
import com.renrovel.anytimetelemedicine.repository.model.Token
import com.renrovel.anytimetelemedicine.repository.model.TokenTrackRequest
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.UserDevice
import com.renrovel.anytimetelemedicine.repository.model.VideoTokenTrackUpdateRequest
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.Visit1

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

import timber.log.Timber

class VisitRepository(val requestInterface: RequestInterface) {
    /**
     * Mutates the caller's Visit: after this call its PatientDeviceName is "Android" and its
     * PatientDeviceModel is Build.MODEL, overwriting any values already set. This happens before
     * the request is even built, so the change stays whether or not the request later succeeds.
     */
    fun create(visit: Visit): Observable<Visit> {
        visit.PatientDeviceName = "Android"
        visit.PatientDeviceModel = Build.MODEL
        Timber.i("MODEL: ${Build.MODEL}")
        return requestInterface.createVisit(visit)
    }

    /**
     * Applies the same stamping as create but to a Visit1 body, while the response is still typed
     * as Visit.
     */
    fun create1(visit: Visit1): Observable<Visit> {
        visit.PatientDeviceName = "Android"
        visit.PatientDeviceModel = Build.MODEL
        Timber.i("MODEL: ${Build.MODEL}")
        return requestInterface.createVisit1(visit)
    }

    /**
     * The visit's own id is read after stamping and passed separately from the body, so the id
     * sent is whatever the visit already holds. The device fields are re-stamped exactly as in
     * create.
     */
    fun update(visit: Visit): Observable<Visit> {
        visit.PatientDeviceName = "Android"
        visit.PatientDeviceModel = Build.MODEL
        Timber.i("MODEL: ${Build.MODEL}")
        return requestInterface.updateVisit(visit, visit.id)
    }

    fun getPolicyInfoByPracticeId(practiceId: String): Single<PracticeCompliance> {
        return requestInterface.getPolicyInfoByPracticeId(practiceId)
    }

    fun trackConnection(trackConnection: TrackConnection): Observable<Int> {
        return requestInterface.trackConnection(trackConnection)
    }

    fun submitSurvey(survey: SurveyModel): Observable<Survey> {
        return requestInterface.submitSurvey(survey)
    }

    fun getParentRating(): Observable<Boolean> {
        return requestInterface.getParentRating()
    }

    fun parentRating(): Observable<Boolean> {
        return requestInterface.parentRating()
    }

    fun getChatApiKey(): Observable<ChatApi> = requestInterface.getChatKey()

    fun getToken(tokenRequest: String): Observable<Token> {
        return requestInterface.getToken(tokenRequest)
    }

    fun sendVideoTokenTrackUpdate(tokenRequest: VideoTokenTrackUpdateRequest): Observable<Token> {
        return requestInterface.sendVideoTokenTrackUpdate(tokenRequest)
    }

    fun sendVideoTokenTrack(tokenRequest: TokenTrackRequest): Observable<Token> {
        return requestInterface.sendVideoTokenTrack(tokenRequest)
    }

    /**
     * This is the only Single among the video methods: it sends the room sid keyed by visit id and
     * emits the server's Int reply without interpreting it.
     */
    fun updateRoomSid(visitId: Int, roomSid: String): Single<Int> {
        return requestInterface.UpdateRoomSid(visitId, roomSid)
    }

    fun getParticipantName(tokenRequest: String): Observable<ParticipantName> {
        return requestInterface.getParticipantName(tokenRequest)
    }

    fun getThirdParticipantName(tokenRequest: String): Observable<ParticipantName> {
        return requestInterface.getThirdParticipantName(tokenRequest)
    }

    fun addDeviceToChannel(userDevice: UserDevice): Observable<Boolean> {
        return requestInterface.addDeviceToChannel(userDevice)
    }

    fun getAvailablePracticeByState(searchByState: SearchByState): Observable<PracticeStateResponse> {
        return requestInterface.getAvailablePracticeByState(searchByState)
    }

    fun getVisitCostByPracticeId(id: Int): Observable<PracticeFee> {
        return requestInterface.getVisitFeeByPracticeId(id)
    }

    fun uploadPhoto(photo: Photo): Single<Photo> {
        return requestInterface.uploadPhoto(photo)
    }

    fun requestChatFilesNotification(visitid: Int, type: Int, physicianUserIdentityId: String): Observable<Boolean> {
        return requestInterface.requestChatFilesNotification(visitid, type, physicianUserIdentityId)
    }

    /**
     * The whole list goes out in one request together with the physician id, and an empty list is
     * sent as it is.
     */
    fun uploadChatFilesByVisitId(sendFile: List<SendFile>, physicianUserIdentityId: String): Observable<Boolean> {
        return requestInterface.uploadChatFilesByVisitId(sendFile, physicianUserIdentityId)
    }

    fun s3FileSettings(): Observable<S3FileSettingsResponse> {
        return requestInterface.s3FileSettings()
    }

    /**
     * Unlike uploadChatFilesByVisitId, this takes a single wrapper object and emits a list of
     * per-file responses.
     */
    fun uploadFilesUsingPresignedURL(sendFile: SendFilesUsingPresignedURL): Observable<List<SendFileResponse>> {
        return requestInterface.uploadFilesUsingPresignedURL(sendFile)
    }

    fun getChatFiles(visitid: Int): Observable<ReceiveFile> {
        return requestInterface.getChatFiles(visitid)
    }

    /**
     * Returns the raw response body without parsing it, the same as cancelVisit.
     */
    fun deletePhoto(id: DeletePhoto): Observable<ResponseBody> {
        return requestInterface.deletePhoto(id)
    }

    /**
     * Sends the whole Visit object rather than only its id, and the caller receives the unparsed
     * response body.
     */
    fun cancelVisit(visit: Visit): Observable<ResponseBody> {
        return requestInterface.cancelVisit(visit)
    }

    /**
     * pageNumber is forwarded exactly as given, so any paging base or bounds are decided by the
     * server.
     */
    fun getAllCompletedVisits(pageNumber: Int): Observable<GetAllCompletedVisitsResponse> {
        return requestInterface.getAllCompletedVisits(pageNumber)
    }

    fun getAppointments(): Observable<List<Appointment>> {
        return requestInterface.getAppointments()
    }

    /**
     * The method name differs from the request call it wraps, which fetches every file for the
     * given visitId.
     */
    fun files(visitId: Int): Observable<List<File>> {
        return requestInterface.getAllFilesById(visitId)
    }
}
