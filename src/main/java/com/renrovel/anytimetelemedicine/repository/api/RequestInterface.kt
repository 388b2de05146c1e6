/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface: Retrofit builds the
 * implementation at runtime, and each call makes a request from the annotation's HTTP method and
 * relative path. It fills {name} segments from @Path arguments, appends @Query values and
 * serializes @Body objects with the converter configured on the Retrofit instance. Results come
 * back as RxJava 2 streams: Single and Observable each deliver one deserialized response, while
 * Completable only signals success or failure. The methods share no state, a request goes out only
 * when its stream is subscribed, and a non-2xx status arrives as an error rather than a value.
 */
package com.renrovel.anytimetelemedicine.repository.api

import com.renrovel.anytimetelemedicine.repository.model.ActiveAppointmentRequest
import com.renrovel.anytimetelemedicine.repository.model.Appointment
import com.renrovel.anytimetelemedicine.repository.model.ChangePassword1
import com.renrovel.anytimetelemedicine.repository.model.ChatApi
import com.renrovel.anytimetelemedicine.repository.model.CheckPassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPasswordResponse
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import com.renrovel.anytimetelemedicine.repository.model.Consent
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.repository.model.GetAllCompletedVisitsResponse
import com.renrovel.anytimetelemedicine.repository.model.GetPracticeByPromoCodeResponse
import com.renrovel.anytimetelemedicine.repository.model.GetStateResponse
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguageTypeValuesByLanguageId
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentPracticesByUserParentId
import com.renrovel.anytimetelemedicine.repository.model.InstantInvitePatientVerification
import com.renrovel.anytimetelemedicine.repository.model.InsurancePhoto
import com.renrovel.anytimetelemedicine.repository.model.Note
import com.renrovel.anytimetelemedicine.repository.model.ParticipantName
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.PatientInformationUpdate
import com.renrovel.anytimetelemedicine.repository.model.PatientInsuranceDTO
import com.renrovel.anytimetelemedicine.repository.model.PatientPage
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.PracticeFee
import com.renrovel.anytimetelemedicine.repository.model.PracticeStateResponse
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.ReceiveFile
import com.renrovel.anytimetelemedicine.repository.model.Relationship
import com.renrovel.anytimetelemedicine.repository.model.S3FileSettingsResponse
import com.renrovel.anytimetelemedicine.repository.model.SearchByState
import com.renrovel.anytimetelemedicine.repository.model.SearchPractice
import com.renrovel.anytimetelemedicine.repository.model.SendFile
import com.renrovel.anytimetelemedicine.repository.model.SendFileResponse
import com.renrovel.anytimetelemedicine.repository.model.SendFilesUsingPresignedURL
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.Survey
import com.renrovel.anytimetelemedicine.repository.model.SurveyModel
import com.renrovel.anytimetelemedicine.repository.model.Token
import com.renrovel.anytimetelemedicine.repository.model.TokenTrackRequest
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmail
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmailOrPhone
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTime
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTimeResponse
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordPatient
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordPatientResponse
import com.renrovel.anytimetelemedicine.repository.model.UrlVersion
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserDevice
import com.renrovel.anytimetelemedicine.repository.model.UserEmailAvailableRequest
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.repository.model.VideoQueue
import com.renrovel.anytimetelemedicine.repository.model.VideoTokenTrackUpdateRequest
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.Visit1
import com.renrovel.anytimetelemedicine.repository.model.VisitStatus

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths written with a leading slash resolve against the host root of the base URL, while the
 * others are appended to the base URL's own path. The two styles therefore reach the same place
 * only when the base URL has nothing after the host. Path arguments are URL-encoded, so a value
 * holding "/" becomes one escaped segment rather than extra path levels.
 */
interface RequestInterface {


    /**
     * Asking for ResponseBody skips the converter, so the caller gets the raw reply and must read
     * or close it to release the connection.
     */
    @GET(value = "api/Visit/GetDefaultPracticeId")
    fun getDefaultPracticeId(): Single<ResponseBody>
  /**
   * The id replaces {id}; for example, 3 gives
   * api/Settings/GetSupportedLanguageTypeValuesByLanguageId/3. The Observable emits the whole list
   * once and then completes.
   */
  @GET(value = "api/Settings/GetSupportedLanguageTypeValuesByLanguageId/{id}")
    fun getSupportedLanguageTypeValuesByLanguageId(@Path("id") id: Int): Observable<List<GetSupportedLanguageTypeValuesByLanguageId>>

    @GET(value = "/api/practice/GetUserParentPracticesByUserParentId/{userIdentityId}")
    fun getUserParentPracticesByUserParentId(@Path("userIdentityId") userIdentityId: String): Observable<List<GetUserParentPracticesByUserParentId>>

    @GET(value = "api/Practice/GetPracticeByPromoCode/{PromoCode}")
    fun getPracticeByPromoCode(@Path("PromoCode") promoCode: String): Single<GetPracticeByPromoCodeResponse>


    @POST(value = "api/Account/RegisterPatient")
    fun registerUser(@Body user: User): Single<User>

    /**
     * The parameter is nullable, but Retrofit refuses a null path value, so passing null makes the
     * stream fail with an IllegalArgumentException and no request is sent.
     */
    @GET(value = "api/Account/GetUserParentByUserIdentityId/{userIdentityId}")
    fun getUserParentByUserIdentityId(@Path("userIdentityId") userIdentityId: String?): Single<GetUserParentByUserIdentityIdResponse>



    /**
     * The bare Boolean is the entire request body, written in whatever form the configured
     * converter uses for a boolean.
     */
    @POST(value = "api/Account/PolicyInfoAccepted")
    fun policyInfoAccepted(@Body model: Boolean): Single<Boolean>

    @POST(value = "api/Practice/AddProvider")
    fun addProvider(@Body model: ProviderDisplayModel): Single<ProviderDisplayModel>

    @POST(value = "api/Practice/RemoveProvider")
    fun removeProvider(@Body model: ProviderDisplayModel): Single<Any>

    @GET(value = "api/visit/GetTempCodeByVisitId/{visitId}")
    fun getTempCodeByVisitId(@Path("visitId") visitId: Int): Observable<PatientVerificationResponseNew>

    /**
     * Both values travel as path segments of a GET, so the room identifier is part of the URL and
     * is escaped if it contains reserved characters.
     */
    @GET(value = "/api/Visit/UpdateRoomSid/{visitId}/{roomSid}")
    fun UpdateRoomSid(@Path("visitId") visitId: Int, @Path("roomSid") roomSid: String) : Single<Int>

    /**
     * The map is serialized as a free-form object whose keys become field names, so the server
     * receives exactly the entries the caller put in. No fixed shape is enforced on this side.
     */
    @POST(value = "api/visit/InstantInvitePatientVerificationByTempCode")
    fun instantInvitePatientVerificationByTempCode(@Body patientVerification: HashMap<String,Any>): Observable<PatientVerificationResponseNew>

    @GET(value = "/api/common/States")
    fun getState1(): Single<List<GetStateResponse>>

    @GET(value = "/api/Account/GetUserParentProfile")
    fun getUserParentDetails(): Single<UserParent>

    @POST(value = "/api/Practice/SearchPracticeVisitByState")
    fun getAvailablePracticeByState(@Body model: SearchByState): Observable<PracticeStateResponse>

    /**
     * The practice id is the whole last segment; for example, 42 gives api/Practice/42. Named
     * routes such as GetPracticeByPromoCode use a literal segment at that position instead.
     */
    @GET(value = "api/Practice/{id}")
    fun getPractice(@Path("id") practiceId: Int): Single<PracticeDto>

    @GET(value = "api/Visit/GetUsersCurrentVisit")
    fun getUsersCurrentVisit(): Single<Visit>

    @GET(value = "api/FeeSchedule/GetFeeScheduleByPracticeId/{id}")
    fun getVisitFeeByPracticeId(@Path("id") practiceId: Int): Observable<PracticeFee>

    @GET(value = "api/Appointment/GetAllAppointments")
    fun getAppointments(): Observable<List<Appointment>>

    //Account

    @POST("api/Account/Login")
    fun signin(@Body user: User): Observable<User>

    @POST(value = "api/Account/IsUserEmailAvailable")
    fun isUserEmailAvailable(@Body model: UserEmailAvailableRequest): Single<Boolean>


    /**
     * Same body shape as policyInfoAccepted: a single Boolean serialized as the whole body.
     */
    @POST("api/Account/ConsentInfoAccepted")
    fun consentInfoAccepted(@Body model: Boolean): Single<Boolean>

    @GET(value = "api/Account/SendWelcomeMessage/{userId}")
    fun sendWelcomemsg(@Path("userId") userId: String): Single<Boolean>

    /**
     * The same null rule as getUserParentByUserIdentityId applies: a null id fails the stream
     * before any request is made.
     */
    @GET(value = "api/Account/SendNotification/{userIdentityId}")
    fun sendNotification(@Path("userIdentityId") userIdentityId: String?): Single<Boolean>

    @PUT(value = "api/Account/UpdateParentProfile")
    fun updateUser(@Body user: UserParent): Single<UserParent>

    /**
     * upDateEmailorPhone and updateEmail reach the same endpoint, one through a relative path and
     * one through a rooted path, but send different body types. The JSON the server sees depends
     * on which method is called.
     */
    @POST(value = "api/Account/UpdateEmail")
    fun upDateEmailorPhone(@Body model: UpdateEmailOrPhone): Single<Boolean>

    @POST(value = "/api/Account/UpdateEmail")
    fun updateEmail(@Body user: UpdateEmail): Single<Boolean>


    @POST(value = "api/Account/AddInsuranceImages")
    fun getUploadInsurancePhoto(@Body photo: InsurancePhoto) : Single<InsurancePhoto>

    @GET(value = "/api/Account/GetInsuranceImages")
    fun getInsurancePhoto() : Single<InsurancePhoto>

    /**
     * A DELETE with no body whose reply is still converted into InsurancePhoto.
     */
    @DELETE(value = "/api/Account/DeleteInsuranceImages")
    fun deleteInsurancePhoto(): Observable<InsurancePhoto>

    @GET(value = "api/UserParent/GetParentRating")
    fun getParentRating(): Observable<Boolean>

    @POST(value = "api/UserParent/ParentRating")
    fun parentRating(): Observable<Boolean>

    @POST("api/Account/UpdateStatus")
    fun setUserStatus(@Body user: User): Observable<User>

    /**
     * Only the name comes from the caller; the trailing 1 is a fixed literal.
     * getThirdParticipantName is identical except for the literal 2 in that position.
     */
    @GET(value = "api/Account/GetUserByEmailAndType/{name}/1")
    fun getParticipantName(@Path("name") name: String): Observable<ParticipantName>

    @GET(value = "api/Account/GetUserByEmailAndType/{name}/2")
    fun getThirdParticipantName(@Path("name") name: String): Observable<ParticipantName>

    @PUT(value = "api/Account/ResetPassword")
    fun resetPassword(@Body user: User): Observable<ResponseBody>

    /**
     * The name argument is added as the name query parameter, URL-encoded, after the path.
     */
    @GET("/api/Visit/token?")
    fun getToken(
        @Query("name") name: String
    ): Observable<Token>

    @POST(value = "/api/Visit/VideoTokenTrack")
    fun sendVideoTokenTrack(@Body model: TokenTrackRequest): Observable<Token>
      /**
       * Uses its own request type but yields the same Token response type as sendVideoTokenTrack.
       */
      @POST(value = "/api/Visit/VideoTokenTrackUpdate")
    fun sendVideoTokenTrackUpdate(@Body model:VideoTokenTrackUpdateRequest): Observable<Token>
    /**
     * Same collection path as createVideoQueue; only the HTTP method (PUT here, POST there)
     * separates updating a queue entry from creating one.
     */
    @PUT(value = "api/VideoQueues")
    fun updateVideoCall(@Body model: VideoQueue): Observable<VideoQueue>

    @PUT("/api/UserParent/SetPreferredLanguage")
    fun setPreferredLanguage(@Body model:SetPreferredLanguage): Single<Boolean>

    //Practice
    @GET("api/Practice/GetTermsOfServiceByPracticeId/{practiceId}")
    fun getTermsOfServiceByPracticeId(@Path("practiceId") practiceId: String): Single<PracticeCompliance>

    @GET("api/Practice/GetConsentInfoByPracticeId/{practiceId}")
    fun getConsentInfoByPracticeId(@Path("practiceId") practiceId: String): Single<PracticeCompliance>

    @GET("api/Practice/GetPolicyInfoByPracticeId/{practiceId}")
    fun getPolicyInfoByPracticeId(@Path("practiceId") practiceId: String): Single<PracticeCompliance>

    @GET("api/Practice/GetConsentByPracticeId/{practiceId}")
    fun getConsentByPracticeId(@Path("practiceId") practiceId: String): Single<Consent>

    //Settings
    @GET("api/Settings/GetSupportedLanguages")
    fun getSupportedLanguages(): Observable<List<GetSupportedLanguages>>

    //Files
    @GET("/api/files/S3FileSettings")
    fun s3FileSettings(): Observable<S3FileSettingsResponse>


    @GET(value = "/api/Settings/GetPatientRelationshipValuesByLanguageId/{LanguageId}")
    fun getRelationships(@Path("LanguageId") id : Int): Observable<List<Relationship>>

    @GET(value = "api/Settings/GetPrimaryComplaintValuesByLanguageId/{LanguageId}")
    fun getComplaints(@Path("LanguageId") id : Int): Observable<List<Complaint>>

    /**
     * The local date-time string fills the first segment and is escaped if it contains reserved
     * characters. The language id follows as the second segment.
     */
    @GET(value = "api/Account/GetUserParentProviders/{localDateTime}/{LanguageId}")
    fun getUserParentProviders(@Path("localDateTime") id : String,@Path("LanguageId") lnguageId: Int): Observable<List<ProviderDisplayModel>>


    @POST(value="api/Patient")
    fun savePatient(@Body model: Patient): Observable<Patient>

    /**
     * Completable ignores the response body: it completes on any 2xx status and errors otherwise.
     * The id goes into the URL separately from the serialized patient.
     */
    @PUT(value = "api/Patient/{id}")
    fun editPatient(@Body patient: Patient, @Path("id") id: String): Completable

    /**
     * Both arguments are nullable, and a null for either one is rejected by Retrofit before
     * sending. Non-null values fill the segments in order; for example, 20 and 1 give
     * api/Patient/getAll/20/1.
     */
    @GET(value="api/Patient/getAll/{numberOfRecords}/{pageNumber}")
    fun getChildren(@Path("numberOfRecords") num: Int?, @Path("pageNumber") pageNo: Int?): Observable<PatientPage>

    @POST(value = "api/Patients")
    fun createChild(@Body child: Patient): Observable<Patient>

    /**
     * Same path as createChild; POST there and PUT here decide whether the posted Patient is
     * created or updated.
     */
    @PUT(value = "api/Patients")
    fun updateChild(@Body model: Patient): Observable<Patient>

    //Notes
    @POST(value = "api/notes")
    fun createNote(@Body model: Note): Observable<Note>

    @POST(value = "api/Report/CreateSurvey")
    fun submitSurvey(@Body survey: SurveyModel): Observable<Survey>

    //Video Queue
    @GET(value="api/videoqueues")
    fun getVideoQueues(): Observable<List<VideoQueue>>

    @POST(value="api/VideoQueues")
    fun createVideoQueue(@Body model: VideoQueue): Observable<VideoQueue>

    @PUT(value="api/VideoQueues/endCall")
    fun endVideoCall(@Body model: VideoQueue): Observable<VideoQueue>


    //visit
    @GET(value = "api/Visit/GetAllCompletedVisitsByPageNumberWithSearch/10/{pageNumber}/-1/no-search-needed/all/0/0")
    fun getAllCompletedVisits(@Path("pageNumber") pageNo: Int): Observable<GetAllCompletedVisitsResponse>



    @POST(value = "api/Visit/CreateVisit")
    fun createVisit(@Body model: Visit): Observable<Visit>

    /**
     * Posts to the same endpoint as createVisit but serializes a Visit1 body; both methods read
     * the reply back as Visit.
     */
    @POST(value = "api/Visit/CreateVisit")
    fun createVisit1(@Body model: Visit1): Observable<Visit>

    @POST(value = "api/Visit/BeginCall")
    fun beginCall(@Body model: Visit): Observable<Visit>

    /**
     * The declared Content-Type header replaces the media type the converter would put on the
     * body, so the server sees exactly this value. The visit id is passed separately in the path.
     */
    @Headers("Content-Type: Application/Json")
    @PUT(value = "api/Visit/{visitId}")
    fun updateVisit(@Body model: Visit, @Path("visitId")visitId: Int): Observable<Visit>

    @POST(value = "api/Visit/CancelVisit")
    fun cancelVisit(@Body model: Visit): Observable<ResponseBody>

    /**
     * The String is the whole body; whether it goes out as quoted JSON text or raw depends on the
     * configured converter.
     */
    @POST(value = "api/Visit/visitStatus")
    fun checkVisitAvailability(@Body model: String): Single<VisitStatus>

    @POST(value = "api/Visit/TrackConnection ")
    fun trackConnection(@Body model: TrackConnection): Observable<Int>

    /**
     * Raw ResponseBody again, so the caller decides how to interpret the reply and must consume or
     * close it.
     */
    @POST(value = "api/Appointment/getActiveAppointment")
    fun hasActiveAppointment(@Body model: ActiveAppointmentRequest): Observable<ResponseBody>

    @POST(value = "/api/Files/Delete")
    fun deletePhoto(@Body model: DeletePhoto): Observable<ResponseBody>

    /**
     * The reply is deserialized as a list and emitted once as a whole.
     */
    @POST(value = "/api/Files/UploadFilesUsingPresignedURL")
    fun uploadFilesUsingPresignedURL(@Body photo: SendFilesUsingPresignedURL): Observable<List<SendFileResponse>>


    @GET(value = "/api/Files/GetAllFilesByVisitId/{visitId}")
    fun getAllFilesById(@Path("visitId") id: Int): Observable<List<File>>

    @GET(value = "/api/Files/GetChatFiles/{visitid}")
    fun getChatFiles(@Path("visitid") id: Int): Observable<ReceiveFile>

    @GET(value = "/api/Files/RequestChatFilesNotification/{visitId}/{notificationType}/{physicianUserIdentityId}")
    fun requestChatFilesNotification(@Path("visitId") id: Int, @Path("notificationType") value: Int, @Path("physicianUserIdentityId") patientUserIdentityId: String): Observable<Boolean>

    @GET(value = "api/Chat")
    fun getChatKey(): Observable<ChatApi>

    /**
     * The list is serialized as an array body, and the identity id goes in the path.
     */
    @POST(value = "/api/Files/UploadChatFilesByVisitId/{physicianUserIdentityId}")
    fun uploadChatFilesByVisitId(@Body model: List<SendFile>, @Path("physicianUserIdentityId") physicianUserIdentityId: String): Observable<Boolean>


    @POST(value = "/api/Files")
    fun uploadPhoto(@Body photo: Photo) : Single<Photo>

    //chat
    @POST(value = "api/Chat/AddDeviceToChannel")
    fun addDeviceToChannel(@Body model: UserDevice): Observable<Boolean>

    /**
     * checkPassword and changePassword share the CheckPasswordResponse reply type, so the same
     * handling applies to both results.
     */
    @POST(value = "api/account/CheckPassword")
    fun checkPassword(@Body model: CheckPassword1):Single<CheckPasswordResponse>

    @POST(value = "api/account/ChangePassword")
    fun changePassword(@Body model: ChangePassword1): Single<CheckPasswordResponse>

    @POST(value = "api/account/UpdatePasswordForParent")
    fun updatePasswordPatient(@Body model: UpdatePasswordPatient): Observable<UpdatePasswordPatientResponse>

    @POST(value = "api/Account/UpdatePasswordFirstTimebyId")
    fun updatePasswordFistTime(@Body model: UpdatePasswordFirstTime): Single<UpdatePasswordFirstTimeResponse>


    /**
     * The fixed platform=android query is kept from the annotation, and the version argument is
     * appended after it. The URL becomes api/Account/GetAppStoreLocation?platform=android&version=
     * followed by the encoded value.
     */
    @GET(value = "api/Account/GetAppStoreLocation?platform=android")
    fun getApiUrl(@Query("version") version: String): Observable<UrlVersion>

    @POST(value = "api/Practice/SearchForProvider")
    fun searchPracticeByCode(@Body model: SearchPractice): Observable<List<ProviderDisplayModel>>

    @GET(value = "api/Transaction/CurrentCard")
    fun getCurrentCard(): Single<CurrentCard>

    /**
     * Create and update post the same CurrentCard shape and differ only in HTTP method and path,
     * POST CreateCard here and PUT UpdateCard next.
     */
    @POST(value = "api/Transaction/CreateCard")
    fun saveNewCreditCard(@Body model: CurrentCard): Single<CurrentCard>

    @PUT(value = "api/Transaction/UpdateCard")
    fun saveUpdateCreditCard(@Body model: CurrentCard): Single<CurrentCard>

    /**
     * Carries no body and no path value; the Boolean is read from the response.
     */
    @DELETE(value = "api/Transaction/DeleteCard")
    fun deleteCurrentCardFromApi(): Single<Boolean>

    /**
     * Gives the same PatientVerificationResponseNew type as getTempCodeByVisitId,
     * instantInvitePatientVerificationByTempCode and patientVerificationUpdate, so every
     * verification step yields one reply shape.
     */
    @POST(value = "api/visit/InstantInvitePatientVerification")
    fun patientVerification(@Body model: InstantInvitePatientVerification): Observable<PatientVerificationResponseNew>

    @POST(value = "api/Account/UpdateParentInfoInstantInvite")
    fun patientVerificationUpdate(@Body model: PatientInformationUpdate): Observable<PatientVerificationResponseNew>

    /**
     * Unlike most methods here, this returns Single, so it emits one Boolean or an error.
     */
    @POST(value = "api/Patient/UpdatePatientInsurance")
    fun updatePatientInsurance(@Body model: PatientInsuranceDTO):Single<Boolean>


}
