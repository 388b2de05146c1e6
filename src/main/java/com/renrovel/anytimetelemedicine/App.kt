/*
 * Builds the process-wide wiring when the app starts: preferences, a Room database and its DAOs,
 * an OkHttp and Retrofit client, and the repositories, view models and factories that the
 * companion object holds and hands out through the inject functions. onCreate sets the companion's
 * instance and prefs, chooses the API host, opens the database and registers a receiver for
 * LoginActivity.SUBSCRIBE_CHANNEL. It then calls createDependencies, which dereferences prefs and
 * the DAOs, so it has to run after them. Each broadcast rebuilds the PubNub client, subscribes it
 * to userChannelId and registers the Firebase token for FCM push on that channel, and each
 * incoming message becomes a local notification. When the user is logged in, OkHttp interceptors
 * add a bearer header, and a 401 outside login clears the session and reopens LoginActivity.
 */
package com.renrovel.anytimetelemedicine

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.room.Room

import com.renrovel.anytimetelemedicine.repository.ComplaintRepository
import com.renrovel.anytimetelemedicine.repository.ConsentRepository
import com.renrovel.anytimetelemedicine.repository.CurrentCardRepository
import com.renrovel.anytimetelemedicine.repository.PatientRepository
import com.renrovel.anytimetelemedicine.repository.PracticeRepository
import com.renrovel.anytimetelemedicine.repository.RegistrationRepository
import com.renrovel.anytimetelemedicine.repository.UserRepository
import com.renrovel.anytimetelemedicine.repository.VideoQueueRepository
import com.renrovel.anytimetelemedicine.repository.VisitRepository
import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.db.ComplaintDao
import com.renrovel.anytimetelemedicine.repository.db.PatientDao
import com.renrovel.anytimetelemedicine.repository.db.UserDao
import com.renrovel.anytimetelemedicine.repository.model.NotificationMessage
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.utilities.runOnIoThread
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.EditPatientViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.PatientListViewModel
import com.renrovel.anytimetelemedicine.viewmodel.ProviderListViewModel
import com.renrovel.anytimetelemedicine.viewmodel.RegistrationViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.SelectStateViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserProfileViewModelFactory
import com.renrovel.anytimetelemedicine.viewmodel.VideoQueueListViewModel
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.tailtrax.mobile.app.repository.db.AppDatabase

import io.fabric.sdk.android.Fabric

import java.lang.reflect.Type
import java.util.UUID
import java.util.concurrent.TimeUnit

import net.danlew.android.joda.JodaTimeAndroid

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * Implements LifeCycleDelegate, so whatever drives that interface calls onAppBackgrounded and
 * onAppForegrounded on this single Application instance.
 */
class App : Application(), LifeCycleDelegate {

    /**
     * Stays null until createDependencies builds it, and is replaced on every later call. The 401
     * interceptor reaches it through instance to cancel this client's calls.
     */
    var okHttpClient: OkHttpClient? = null

    /**
     * Registered in onCreate for LoginActivity.SUBSCRIBE_CHANNEL. It rebuilds PubNub with whatever
     * userChannelId holds when the broadcast arrives, so that field should already name the
     * channel; if it does not, the client subscribes to its empty default.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("setupPubNub userChannelId: %s", userChannelId)
            setupPubNub()
        }
    }
    /**
     * Stays null until the first SUBSCRIBE_CHANNEL broadcast, and every use goes through ?. so
     * nothing happens before then.
     */
    var pubNub: PubNub? = null
    /**
     * Used only to parse PubNub message payloads into NotificationMessage; createDependencies
     * builds its own Gson for Retrofit.
     */
    private var gson: Gson = Gson()


    /**
     * On API 26 and later this registers a channel with id "default" that has IMPORTANCE_NONE and
     * is hidden on the lock screen. Below API 26 it does nothing. Notifications from
     * sendNotification go to the separate "visit" channel.
     */
    private fun createChannel() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "default"
            val importance = NotificationManager.IMPORTANCE_NONE
            val mChannel = NotificationChannel("default", name, importance)
            mChannel.lightColor = Color.TRANSPARENT
            mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Runs each time a SUBSCRIBE_CHANNEL broadcast arrives, and every call builds a fresh PubNub
     * client with a random user id, so the previous client is unsubscribed and destroyed before it
     * is replaced.
     */
    private fun setupPubNub() {
        createChannel()
        // On the first broadcast pubNub is still null, so these two calls are skipped.
        pubNub?.unsubscribeAll()
        pubNub?.destroy()

        // A new random UUID is used on every setup, so presence events see a different user id
        // each time the client is rebuilt.
        val pnConfiguration = PNConfiguration(UserId(UUID.randomUUID().toString()))
        pnConfiguration.publishKey = LoginActivity.pubKey
        pnConfiguration.subscribeKey = LoginActivity.subKey
        pnConfiguration.setUseRandomInitializationVector(false)
        pnConfiguration.setSecure(true)
        pubNub = PubNub(pnConfiguration)

        // The token arrives asynchronously, so push registration can finish after the subscribe
        // call at the end of this method. Its callback reads userChannelId when it runs, not when
        // it was queued.
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // If the token fetch fails, neither the token is stored nor push
                        // registered on the channel.
                        return@OnCompleteListener
                    }
                    // This is reached only on success, so a null result becomes an empty token
                    // string.
                    val deviceToken = if (task.isSuccessful) task.result ?: "" else ""

                    Timber.i("deviceToken: %s", deviceToken)
                    // prefs is assigned in onCreate before the receiver is registered, so it is
                    // set by the time any broadcast can trigger this.
                    prefs!!.deviceToken = deviceToken
                    Timber.i("userChannelId: %s", userChannelId)
                    sendRegistrationToPubNub(deviceToken, userChannelId)
                })

        // The listener is added after construction and before subscribing, so the first messages
        // on the channel are already delivered to it.
        pubNub?.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, pnStatus: PNStatus) {

            }

            // The payload must deserialize into NotificationMessage with pnGcm.data holding title
            // and body. If pnGcm or data is missing, the !! throws and the catch only prints the
            // error, so that message produces no notification.
            override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
                Timber.d(pnMessageResult.toString())
                val jsonString = pnMessageResult.message
                Timber.i("Pay Load: %s", jsonString)

                try {
                    val notificationMessage: NotificationMessage =
                            gson.fromJson(jsonString, NotificationMessage::class.java)

                    val action = notificationMessage.pnGcm?.data?.action
                    val title = notificationMessage.pnGcm?.data!!.title
                    val body = notificationMessage.pnGcm?.data!!.body
                    sendNotification(title, body)
                } catch (e: Exception) {
                    println("=========== catch : $e")
                }
            }

            // Presence events are only logged; they change no state.
            override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
                Timber.d("--------------------Presence")
                Timber.d(pnPresenceEventResult.event)
            }

            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
                TODO("not implemented")
            }

            override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
                TODO("Not yet implemented")
            }

            override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
                TODO("Not yet implemented")
            }

            override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
                TODO("not implemented")
            }

            override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
                TODO("Not yet implemented")
            }

            override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
                TODO("Not yet implemented")
            }
        })
        Timber.i("setupPubNub 1 userChannelId: %s", userChannelId)
        // The client subscribes to just one channel, userChannelId, with presence enabled so join
        // and leave events reach presence above.
        val channels = ArrayList<String>()
        channels.add(userChannelId)
        pubNub?.subscribe()?.channels(channels)?.withPresence()?.execute()
    }

    /**
     * Every notification opens LoginActivity with CLEAR_TOP. Request code 0 and
     * FLAG_UPDATE_CURRENT reuse one PendingIntent, and FLAG_IMMUTABLE is added on API 31 and
     * later. The title falls back to the app name when the payload has none.
     */
    private fun sendNotification(title: String?, message: String?) {
        val intent: Intent
        intent = Intent(this@App, LoginActivity::class.java)
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val pendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */,
                intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The vibration pattern alternates delay and duration in milliseconds: wait 300, vibrate
        // 300, pause 300, vibrate 300, pause 300. On API 26 and later the channel's settings
        // govern sound and vibration instead of the builder's.
        val notificationBuilder = NotificationCompat.Builder(this, "visit")
                .setSmallIcon(R.drawable.logo_ap_color)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.logo_ap_color))
                .setVibrate(
                        longArrayOf(
                                300,
                                300,
                                300,
                                300,
                                300
                        )
                )
                .setSound(defaultSoundUri)
                .setContentTitle(title ?: getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        var notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creating the "visit" channel before each notify is allowed because Android keeps the
            // existing channel when the id is already registered.
            val notificationChannel = NotificationChannel("visit", "visit", NotificationManager.IMPORTANCE_DEFAULT)

            // Configure the notification channel.
            notificationChannel.lightColor = Color.TRANSPARENT
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // Notification id 0 is fixed, so each new message replaces the previous one in the shade
        // instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * Registers the device token for FCM push on a single channel. The async callback ignores both
     * result and status, so a failed registration leaves no trace here.
     */
    private fun sendRegistrationToPubNub(token: String, channelName: String) {
        pubNub?.addPushNotificationsOnChannels()?.pushType(
                PNPushType.FCM
        )?.channels(listOf(channelName))?.deviceId(token)?.async { result, status -> }

    }

    /**
     * The order matters: instance and AppContext come first for companion users, and prefs is
     * created before createDependencies dereferences it with !!.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext = this
        prefs = Prefs(this)
        JodaTimeAndroid.init(this)
        // The production host is written to prefs on every start, so any host stored earlier is
        // overwritten before Retrofit reads it.
        prefs!!.apiUrl = "api.clinic-app.example"

        // debug defaults to false, so the dev host replaces it only if debug is already true when
        // onCreate runs. In that case the companion apiUrl also becomes a bare host without a
        // scheme.
        if (debug) {
            apiUrl = "api-dev.clinic-app.example"
            prefs!!.apiUrl = apiUrl
        }

        // Removing all trees before planting one means each log line is printed once, even if a
        // tree was planted earlier.
        Timber.uprootAll()
        Timber.plant(Timber.DebugTree())
        // Create a database
        appDatabase = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "anytimepediatrics")
                .fallbackToDestructiveMigration()
                .build()
        // The DAOs come from the database just built, and createDependencies passes them into the
        // repositories, so they must be set first.
        patientDao = appDatabase.patientDao()
        complaintDao = appDatabase.complaintDao()
        userDao = appDatabase.userDao()

        // The receiver is registered before createDependencies, so a broadcast can arrive as soon
        // as the main thread is free after onCreate.
        val filter = IntentFilter(LoginActivity.SUBSCRIBE_CHANNEL)
        registerReceiver(receiver, filter)

        createDependencies()
        // Crashlytics is initialised last, so a failure earlier in onCreate happens before Fabric
        // is set up.
        Fabric.with(this, Crashlytics())
    }

    /**
     * Rebuilds the client, Retrofit, every repository and every view model or factory. Code that
     * kept instances from an earlier call keeps using the old ones.
     */
    fun createDependencies() {
        val builder: OkHttpClient.Builder = OkHttpClient().newBuilder()
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // The auth header, the 401 handling and the 10-minute timeouts are added only if loggedIn
        // or patientVerification is true at the moment this runs. Otherwise the client uses OkHttp
        // defaults and sends no token.
        if (prefs!!.loggedIn || prefs!!.patientVerification) {
            val interceptor1 = Interceptor { chain ->
                val original = chain.request()
                // Request customization: add request headers
                val requestBuilder = original.newBuilder()
                // prefs.auth is read on each request, so a new token takes effect without
                // rebuilding the client, as long as the interceptor was installed.
                requestBuilder.addHeader("Authorization", "Bearer ${prefs!!.auth}")

                val request = requestBuilder.build()
                chain.proceed(request)
            }
            val interceptors = Interceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                // Path segments are matched exactly. A 401 from a path containing the segment
                // "Login" is passed back untouched, while a 401 from any other path clears the
                // session. The response is returned to the caller in both cases.
                val contains: Boolean = chain.request().url.pathSegments.contains("Login")
                val containsGetPrimaryComplaints: Boolean =
                        chain.request().url.pathSegments.contains("GetPrimaryComplaints")

                // an expired session outside of login sends the user back to the login screen
                if (originalResponse.code == 401 && !contains && !containsGetPrimaryComplaints) {

                    // cancel all pending calls
                    instance.okHttpClient?.dispatcher?.cancelAll()

                    // Patient rows are cleared on an IO thread, so this returns before the table
                    // is empty.
                    instance.deletePatientsFromDb()

                    prefs!!.userStatus = 0
                    prefs!!.loggedIn = false
                    prefs!!.auth = ""
                    prefs!!.userType = 0


                    // In this lambda, this is the App. Starting from a non-activity context needs
                    // NEW_TASK, and CLEAR_TASK drops the existing back stack so the user lands on
                    // the login screen.
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                originalResponse
            }

            //add interceptor here
            builder
                    .readTimeout(10, TimeUnit.MINUTES)
                    .connectTimeout(10, TimeUnit.MINUTES)
                    .networkInterceptors()
                    .add(interceptor1)
            builder
                    .readTimeout(10, TimeUnit.MINUTES)
                    .connectTimeout(10, TimeUnit.MINUTES)
                    .networkInterceptors()
                    .add(interceptors)
        }

        okHttpClient = builder.build()

        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.create()

        // nextResponseBodyConverter skips this factory and returns the next one, which is Gson. A
        // body with Content-Length 0 converts to null, while an unknown length of -1 still goes to
        // Gson.
        val nullOnEmptyConverterFactory = object : Converter.Factory() {
            override fun responseBodyConverter(
                    type: Type,
                    annotations: Array<Annotation>,
                    retrofit: Retrofit
            ): Converter<ResponseBody, *>? {
                val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
                // an empty body converts to null instead of failing in the next converter
                return Converter<ResponseBody, Any?> { body ->
                    if (body.contentLength() == 0L) null else delegate.convert(body)
                }
            }
        }

        var apiUrlVar = apiUrl
        try {
            apiUrlVar = "https://" + prefs!!.apiUrl + "/"
        } catch (e: Exception) {
        }

        // The null-on-empty factory is added before Gson, so it wraps every type and hands
        // non-empty bodies on to Gson.
        retrofit = Retrofit.Builder()
                .addConverterFactory(nullOnEmptyConverterFactory)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient!!)
                .baseUrl(apiUrlVar)
                .build()


        // A single RequestInterface is shared by every repository built below.
        requestInterface = retrofit.create(RequestInterface::class.java)

        // Repositories are created before the view models and factories that take them.
        // userRepository, visitRepository and practiceRepository are each passed as one instance
        // to several consumers.
        userRepository = UserRepository(requestInterface, userDao)
        userListViewModel = UserListViewModel(userRepository)

        videoQueueRepository = VideoQueueRepository(requestInterface)
        videoQueueListViewModel = VideoQueueListViewModel(videoQueueRepository)

        patientRepository = PatientRepository(requestInterface, patientDao)
        patientListViewModel = PatientListViewModel(patientRepository)

        visitRepository = VisitRepository(requestInterface)
        practiceRepository = PracticeRepository(requestInterface)
        consentRepository = ConsentRepository(requestInterface)

        complaintRepository = ComplaintRepository(requestInterface, complaintDao)

        // This view model is held in the companion rather than obtained from a ViewModelProvider,
        // so one instance serves every caller until createDependencies runs again.
        symptomsViewModel = SymptomsViewModel(
                visitRepository, userRepository,
                complaintRepository, consentRepository, practiceRepository
        )

        editPatientViewModelFactory = EditPatientViewModelFactory(patientRepository)

        currentCardRepository = CurrentCardRepository(requestInterface)
        currentCardViewModelFactory = CurrentCardViewModelFactory(
                currentCardRepository, visitRepository, userRepository, practiceRepository
        )

        registrationRepository = RegistrationRepository(requestInterface)

        registrationViewModelFactory = RegistrationViewModelFactory(registrationRepository, userRepository)

        parentInfoViewModelFactory = ParentInfoViewModelFactory(registrationRepository, userRepository)

        chatAndVisitViewModelFactory = ChatAndVisitViewModelFactory(visitRepository)

        selectStateViewModelFactory = SelectStateViewModelFactory(visitRepository, userRepository)

        historyViewModelFactory = HistoryViewModelFactory(userRepository, visitRepository)

        userProfileViewModelFactory = UserProfileViewModelFactory(userRepository, currentCardRepository)

        providerListViewModel = ProviderListViewModel(practiceRepository, userRepository)

        // isLogged is a companion flag that defaults to false, so complaints are fetched and
        // stored only when something set it earlier or patientVerification is true.
        if (isLogged || prefs!!.patientVerification) {
            getComplaintsAndSaveThem()
        }
    }

    private fun getComplaintsAndSaveThem() {
        complaintRepository.getAllAndSaveThem()
    }

    /**
     * Clearing happens on an IO thread, so callers cannot rely on the table being empty when this
     * returns.
     */
    fun deletePatientsFromDb() {
        runOnIoThread {
            patientDao.clearAll()
        }
    }


    override fun onAppBackgrounded() {
        Timber.i("onAppBackgrounded")
    }

    override fun onAppForegrounded() {
        Timber.i("onAppForegrounded")
        // Every return to the foreground starts LoginActivity. NEW_TASK is required because the
        // start comes from the Application context.
        startActivity(Intent(instance, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * This holds process-wide state. The lateinit members throw
     * UninitializedPropertyAccessException if they are read before onCreate and createDependencies
     * have assigned them.
     */
    companion object {
        lateinit var instance: App
        /**
         * Nullable but assigned at the start of onCreate, and every use in this class dereferences
         * it with !!.
         */
        var prefs: Prefs? = null
        lateinit var AppContext : Context


        private lateinit var appDatabase: AppDatabase
        private lateinit var patientDao: PatientDao
        private lateinit var complaintDao: ComplaintDao
        private lateinit var userDao: UserDao

        private lateinit var userRepository: UserRepository
        private lateinit var userListViewModel: UserListViewModel


        private lateinit var videoQueueRepository: VideoQueueRepository
        private lateinit var videoQueueListViewModel: VideoQueueListViewModel

        private lateinit var requestInterface: RequestInterface
        private lateinit var retrofit: Retrofit

        private lateinit var patientRepository: PatientRepository
        private lateinit var patientListViewModel: PatientListViewModel

        private lateinit var symptomsViewModel: SymptomsViewModel
        private lateinit var consentRepository: ConsentRepository
        private lateinit var practiceRepository: PracticeRepository
        lateinit var complaintRepository: ComplaintRepository

        private lateinit var visitRepository: VisitRepository



        private lateinit var currentCardViewModelFactory: CurrentCardViewModelFactory
        private lateinit var currentCardRepository: CurrentCardRepository


        private lateinit var editPatientViewModelFactory: EditPatientViewModelFactory

        private lateinit var registrationViewModelFactory: RegistrationViewModelFactory

        private lateinit var registrationRepository: RegistrationRepository

        private lateinit var chatAndVisitViewModelFactory: ChatAndVisitViewModelFactory

        private lateinit var parentInfoViewModelFactory: ParentInfoViewModelFactory

        private lateinit var selectStateViewModelFactory: SelectStateViewModelFactory

        private lateinit var historyViewModelFactory: HistoryViewModelFactory

        private lateinit var userProfileViewModelFactory: UserProfileViewModelFactory

        private lateinit var providerListViewModel: ProviderListViewModel


        /**
         * Each inject function returns the instance from the latest createDependencies call.
         */
        fun injectUserListViewModel() = userListViewModel

        fun injectVideoQueueListViewModel() = videoQueueListViewModel

        fun injectPatientListViewModel() = patientListViewModel

        fun injectSymptomsViewModel() = symptomsViewModel

        fun injectsEditPatientsViewModelFactory() = editPatientViewModelFactory

        fun injectCurrentCardViewModelFactory() = currentCardViewModelFactory

        fun injectRegistrationViewModelFactory() = registrationViewModelFactory

        fun injectParentInfoViewModelFactory() = parentInfoViewModelFactory

        fun injectChatAndVisitViewModelFactory() = chatAndVisitViewModelFactory

        fun injectSelectStateViewModelFactory() = selectStateViewModelFactory

        fun injectHistoryViewModelFactory() = historyViewModelFactory

        fun injectUserProfileViewModelFactory() = userProfileViewModelFactory

        fun injectProviderListViewModelFactory() = providerListViewModel

        var hashMap: HashMap<String, String> = HashMap<String, String>()

        var physicianName: String = ""
        var nurseProfilePic: String = ""
        var physicianUserIdentity: String = ""
        var debug = false
        var isNoPractice = false
        var isAddOrDelete = false
        var isLogged = false
        var isDirect = false
        var isNumber: String = ""
        var tempCode: String = ""
        var nurseUserPracticeId: String = "0"
        var isVidyoConnected = false
        /**
         * This channel is used for both the PubNub subscription and FCM push registration, and it
         * is read when the broadcast arrives and again when the token callback runs.
         */
        var userChannelId: String = ""
        var userIdentityId: String = ""

        var NoProgress: String = "NoProgress"
        var NURSE = "NURSE"


        var BOTTOM_PANEL = "BOTTOM PANEL"
        var SHOW_SEND_FILE = "SHOW SEND FILE"
        var SHOW_RECEIVE_FILE = "SHOW RECEIVE FILE"
        var CLOSE_SEND_FILE = "CLOSE SEND FILE"
        var CLOSE_RECEIVE_FILE = "CLOSE RECEIVE FILE"

        var selectedPosition = -1
        var LanguageId = -1


        /**
         * Starts as a full URL with scheme and trailing slash. onCreate replaces it in debug mode,
         * and createDependencies uses it only as the fallback base URL.
         */
        var apiUrl: String = "https://api.clinic-app.example/"
        var CheckPermission = -1
        var FlagSearch = -1
    }
}
