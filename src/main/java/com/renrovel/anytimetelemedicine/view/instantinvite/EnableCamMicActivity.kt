/*
 * Runs the check screen shown before an instant-invite visit. It asks for camera and microphone
 * permission, previews the camera, shows microphone input through a visualizer, and builds the
 * agreement notice before a visit is requested. onCreate picks a layout by the microphone
 * permission, binds views and starts the chat-key fetch that configures PubNub push and a
 * notification channel. It also loads the practice's consent and privacy records, each of which
 * redraws the notice through setText. The enable buttons double as state: a disabled button means
 * its permission is granted, and the continue handler reads that before it records acceptances and
 * starts a timed download through SpeedTestCallback. A microphone grant swaps the layout, so
 * onRequestPermissionsResult repeats most of onCreate's setup on the new views, and most Rx
 * subscriptions share one CompositeDisposable that onDestroy clears.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.ChatAndVisitActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WaitingActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserProfileViewModel
import com.google.android.cameraview.CameraView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.enums.PNPushType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.Serializable
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.firezenk.audiowaves.Visualizer
import timber.log.Timber

/**
 * Views are lateinit and are bound by findViews after each setContentView. visualizer is bound
 * only while RECORD_AUDIO is granted, so every use of it has to sit behind that same permission
 * check or behind an isInitialized test.
 */
class EnableCamMicActivity : AppCompatActivity() {
    private lateinit var videoView: CameraView
    private lateinit var ivStartCam: ImageView
    private lateinit var ivFlipCam: ImageView
    private lateinit var tvStartCam: TextView
    private lateinit var tvFlipCamera: TextView
    private lateinit var visualizer: Visualizer
    private lateinit var llHeader: LinearLayout
    private lateinit var llEnableCam: LinearLayout
    private lateinit var llEnableMic: LinearLayout
    private lateinit var llContinue: LinearLayout
    private lateinit var tvMicrophone: TextView
    private lateinit var tvCamera: TextView
    private lateinit var text1: TextView
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main thread's
     * looper. Its only use here is the delayed switch to the front camera.
     */
    lateinit var handler: Handler
    /**
     * The two request codes tell onRequestPermissionsResult which permission a result belongs to,
     * so they must stay distinct. Each request made on this screen asks for a single permission.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 10
    private val MICROPHONE_PERMISSION_REQUEST_CODE = 11
    /**
     * Holds a default instance only until onCreate, or the microphone-grant path, parses the
     * "PatientVerificationData" extra into it. requestVisit, sendTrackSession, setText and the
     * compliance fetches all read its fields.
     */
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private val gson: Gson = Gson()
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private lateinit var ivClose: LinearLayout
    private lateinit var text2: TextView
    private lateinit var text3: TextView
    private lateinit var text11: TextView
    private lateinit var text4: TextView
    private lateinit var text5: TextView
    private lateinit var text9: TextView
    private lateinit var terms: TextView
    /**
     * Both compliance records start as defaults and are replaced when the practice fetches
     * succeed. Until then, and after a failed fetch, the continue handlers and setText read the
     * default show flags.
     */
    private var privacyPolicyInfo: PracticeCompliance = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance = PracticeCompliance()
    /**
     * True while the user wants the preview on. startVideo flips it, onResume reopens the camera
     * only when it is set, and requestVisit's error path reads it to restore the preview.
     */
    private var isStartCam = false
    /**
     * Collects the subscriptions made on this screen so onDestroy can drop them together. The
     * getUserData subscription inside initPubnub is not added to it.
     */
    private val disposable = CompositeDisposable()
    private lateinit var userProfileViewModel: UserProfileViewModel
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Set to the recording path in onCreate and again after a microphone grant.
     */
    private lateinit var output: String
    /**
     * Unlike the other two view models, this one comes straight from the App injector rather than
     * from this activity's ViewModelProvider.
     */
    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    /**
     * Used by downloadInfo for the timed GET request.
     */
    private val nclient = OkHttpClient()
    /**
     * These fields are internal, so SpeedTestCallback, which receives this activity, can read and
     * write them from the same module. downloadInfo sets startTime just before enqueuing, and
     * sendTrackSession sends signalType and internetSpeed.
     */
    internal var signalType = ""
    internal var internetSpeed: Int = 0
    internal var fileSize: Long = 0
    internal var endTime: Long = 0
    internal var startTime: Long = 0
    /**
     * The three keys are empty until getChatApiKey succeeds. initPubnub copies pubKey and subKey
     * into the PubNub configuration, so it must only run after they are stored.
     */
    private var pubKey = ""
    private var subKey = ""
    private var cipherKey = ""
    /**
     * One Visit per screen, filled field by field in requestVisit and sent with updateVisit.
     */
    private var visit = Visit()

    /**
     * Sets up the screen in a fixed order: layout, view models, views, key fetch, permission
     * state, listeners, localized labels, compliance fetches, then the delayed camera facing. A
     * missing permission is requested at once, so the system dialogs can appear over the first
     * frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full layout is used only when RECORD_AUDIO is already granted. findViews binds
        // visualizer under the same condition, so these two checks have to agree or visualizer
        // stays unbound.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            setContentView(R.layout.activity_enable_cam_mic)
        } else {
            setContentView(R.layout.activity_enable_cam_mic1)
        }
        // Created before getApiKey runs, because the key fetch's success leads to initPubnub,
        // which reads userProfileViewModel.
        userProfileViewModel = App.injectUserProfileViewModelFactory().let {
            ViewModelProvider(viewModelStore, it).get(
                UserProfileViewModel::class.java
            )
        }

        mediaPlayer = MediaPlayer()
        // findViews must follow setContentView, since it looks views up in the layout just set. It
        // must also precede every listener and label below.
        findViews()
        getApiKey()

        // The flip controls stay off until startVideo actually opens the preview, and are turned
        // off again when it pauses.
        ivFlipCam.setEnabled(false);
        ivFlipCam.setClickable(false);
        tvFlipCamera.setEnabled(false)
        tvFlipCamera.setClickable(false)

        // Builds output as <external storage>/<app_name>/recording1.mp3 and creates the folder
        // when it is absent. mkdirs reports failure by returning false, which is not checked,
        // rather than by throwing.
        val sampleDir = File(
            Environment.getExternalStorageDirectory(), getString(R.string.app_name)
        )
        if (!sampleDir.exists()) {
            sampleDir.mkdirs()
        }

        val fileName = "/recording1.mp3"
        output = File(sampleDir, fileName).absolutePath

        // Icon and label share one handler. askPermissionForCam either toggles the preview or asks
        // for the camera first.
        ivStartCam.setOnClickListener {
            askPermissionForCam()
        }
        tvStartCam.setOnClickListener {
            askPermissionForCam()
        }
        // Both flip controls call flipCamera, but they only respond once startVideo has enabled
        // them.
        ivFlipCam.setOnClickListener {
            flipCamera()
        }
        tvFlipCamera.setOnClickListener {
            flipCamera()
        }
        // If the extra is missing (the profile's audio and video test), an empty object is parsed.
        patientVerification =
            gson.fromJson(
                (intent?.extras?.get("PatientVerificationData") as? String) ?: "{}",
                PatientVerificationResponseNew::class.java
            )

        // A granted camera marks its button on and disabled and starts the preview. That disabled
        // state is what the continue handler later reads as "camera granted".
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            llEnableCam.setEnabled(false)
            llEnableCam.setBackgroundResource(R.drawable.ic_on)
            startVideo()
        } else {
            llEnableCam.setEnabled(true)
            llEnableCam.setBackgroundResource(R.drawable.ic_off)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
        // Same pattern for the microphone. visualizer.startListening is reached only when the full
        // layout was chosen above, which is the case where visualizer was bound.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            llEnableMic.setEnabled(false)
            llEnableMic.setBackgroundResource(R.drawable.ic_on)
            visualizer.startListening()
        } else {
            llEnableMic.setEnabled(true)
            llEnableMic.setBackgroundResource(R.drawable.ic_off)
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_PERMISSION_REQUEST_CODE
            )
        }

        // Continue is enabled at full opacity only when both permissions are granted; otherwise it
        // is disabled and dimmed. Example: camera granted and microphone denied gives a disabled
        // button at 0.5 alpha.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            llContinue.setEnabled(true)
            llContinue.alpha = 1.0f
        } else {
            llContinue.setEnabled(false)
            llContinue.alpha = 0.5f
        }

        // setOnClickListener keeps only the latest listener, so these two are replaced by the
        // identical ones set after the continue handler.
        llEnableCam.setOnClickListener {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
        llEnableMic.setOnClickListener {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION_REQUEST_CODE
            )
        }

        // cancelVisit asks for confirmation before leaving for the login screen.
        ivClose.setOnClickListener {
            cancelVisit()
        }
        // Stops the preview, requires both permissions through the buttons' enabled state, records
        // the acceptances that apply, then starts the network test.
        llContinue.setOnClickListener {

            // requestVisit's error path reopens the preview when isStartCam is still true.
            // Stopping here therefore does not lose the user's on/off choice.
            if (videoView.isCameraOpened) {
                videoView.stop()
            }
            // The camera is checked before the microphone, so with both missing only the camera
            // dialog shows. Example: camera granted and microphone denied leaves llEnableCam
            // disabled and llEnableMic enabled, which leads to the microphone dialog.
            if (!llEnableCam.isEnabled) {
                if (!llEnableMic.isEnabled) {
                    // Consent is recorded here and again below, only for accelerated invites that
                    // show the consent notice. Errors from these calls are ignored and do not
                    // block the flow.
                    if (patientVerification.accelerateInstantInvite && consentToTreatInfo.show) {
                    disposable.add(symptomsViewModel.consentInfoAccepted(true).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({

                        }, {

                        })
                    )
                    }
                    // The privacy acceptance is recorded whenever the notice is shown, without the
                    // accelerateInstantInvite condition that the consent calls carry.
                    if (privacyPolicyInfo.show) {
                        disposable.add(symptomsViewModel.policyInfoAccepted(true).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe({

                            }, {

                            })
                        )
                    }
                    if (patientVerification.accelerateInstantInvite && consentToTreatInfo.show) {
                        disposable.add(
                            symptomsViewModel.consentInfoAccepted(true).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe({

                                }, {

                                })
                        )
                    }
                    // downloadInfo only enqueues the request and returns at once; nothing after
                    // this line waits for it.
                    downloadInfo()
                } else {
                    // The title and button lookups use !!, so a missing hashMap entry throws here,
                    // while the message lookup accepts null.
                    AlertDialog.Builder(this)
                        .setTitle(
                            App.hashMap[applicationContext.resources.getString(R.string.info)]!!
                        )
                        .setMessage(
                            App.hashMap[applicationContext.resources.getString(R.string.yourMicrophoneIsNotEnabled)]
                        )
                        .setPositiveButton(
                            App.hashMap[applicationContext.resources.getString(R.string.yes)]!!
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }
            }
            else {
                // Same dialog for a camera that is not granted. The user stays on this screen and
                // can tap the camera button to ask again.
                AlertDialog.Builder(this)
                    .setTitle(
                        App.hashMap[applicationContext.resources.getString(R.string.info)]!!
                    )
                    .setMessage(
                        App.hashMap[applicationContext.resources.getString(R.string.yourCameraIsNotEnabled)]
                    )
                    .setPositiveButton(
                        App.hashMap[applicationContext.resources.getString(R.string.yes)]!!
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }
        }

        // These are the enable listeners that stay attached. Each tap asks the system again; once
        // the user has chosen "don't ask again", Android answers with a denial and no dialog.
        llEnableMic.setOnClickListener {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION_REQUEST_CODE
            )
        }
        llEnableCam.setOnClickListener {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
        // The labels below come from App.hashMap, keyed by resource string values. A missing entry
        // gives null for plain assignments and the text "null" where toString is called.
        if (App.hashMap != null) {

            // Two entries are joined by a space and uppercased in the default locale. Example:
            // entries "abc" and "def" give "ABC DEF"; a missing entry becomes "NULL".
            text1.text =
                (App.hashMap[applicationContext.resources.getString(R.string.weNeed)].toString()).uppercase(
                    Locale.getDefault()
                ) + " " +
                        (App.hashMap[applicationContext.resources.getString(R.string.yourVisitToday)].toString()).uppercase(
                            Locale.getDefault()
                        )

            val text =
                App.hashMap[applicationContext.resources.getString(R.string.permissionToCameraAndMicrophone)]
            val content = SpannableString(text)
            // The underline covers the whole string, and text3 is set only when the entry is
            // present.
            text?.length?.let {
                content.setSpan(UnderlineSpan(), 0, it, 0)
                text3.text = content
            }

            // These labels are set only here; the microphone-grant path rebuilds the views without
            // repeating them.
            text4.text = App.hashMap[applicationContext.resources.getString(R.string.accessToYourCamera)]
            text5.text = App.hashMap[applicationContext.resources.getString(R.string.accessToYourMicrophone)]

            text9.text = App.hashMap[applicationContext.resources.getString(R.string.agreeandContine)]

            tvStartCam.text = App.hashMap[applicationContext.resources.getString(R.string.pAUSECAMERA)]

            tvFlipCamera.text = App.hashMap[applicationContext.resources.getString(R.string.fRONTCAMERA)]

            text11.text = App.hashMap[applicationContext.resources.getString(R.string.cancel)]
            // The consent and policy fetches run in parallel and may finish in either order. Each
            // success stores its record and calls setText, so the notice is rebuilt once per
            // arrival with whatever the other record holds at that moment. Errors are ignored and
            // leave the default record in place.
            disposable.add(
                symptomsViewModel.getConsentInfoByPracticeId(patientVerification.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({

                        consentToTreatInfo = it
                        setText()
                    }, {

                    })
            )
            // The policy fetch is retried up to two more times after a failure; the consent fetch
            // is not retried.
            disposable.add(
                symptomsViewModel.getPolicyInfoByPracticeId(patientVerification.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({

                        privacyPolicyInfo = it
                        setText()
                    }, {

                    })
            )
        }
        // Posted 500 ms later on the main looper. It sets facing to front whether or not the
        // preview was started, and flipCamera then toggles from that value.
        handler = Handler()
        handler.postDelayed({
            videoView.facing = CameraView.FACING_FRONT
        }, 500)
    }

    /**
     * Fetches the chat keys with up to two retries. On success it stores them, configures PubNub
     * and creates the notification channel. On failure a non-cancelable dialog offers a retry,
     * which calls this method anew, or a cancel, which finishes the screen.
     */
    private fun getApiKey() {
        // ViewModelProvider returns the same instance from this activity's store on later calls,
        // so a retry from the dialog does not create a second view model.
        chatAndVisitViewModel = App.injectChatAndVisitViewModelFactory().let {
            ViewModelProvider(
                viewModelStore, it
            ).get(ChatAndVisitViewModel::class.java)
        }

        disposable.add(chatAndVisitViewModel.getChatApiKey().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({

                pubKey = it.publishKey
                subKey = it.subscribeKey
                cipherKey = it.cipherKey
                // initPubnub only starts an asynchronous token lookup, so createChannel runs
                // before PubNub is actually configured.
                initPubnub()
                createChannel()
            }, {

                // setCancelable(false) keeps the dialog up until one of its two buttons is chosen,
                // so the screen is never left without keys and without a choice.
                AlertDialog.Builder(this)
                    .setTitle(
                        App.hashMap[applicationContext.resources.getString(R.string.info)]!!
                    ).setCancelable(false)
                    .setMessage(
                        App.hashMap[applicationContext.resources.getString(R.string.somethingwentwrong)]
                    )
                    .setPositiveButton(
                        App.hashMap[applicationContext.resources.getString(R.string.tryagain)]
                    ) { dialog, _ ->
                        dialog.dismiss()
                        // Each retry adds a new subscription to disposable.
                        getApiKey()
                    }.setNegativeButton(
                        App.hashMap[applicationContext.resources.getString(R.string.cancel)]!!
                    ) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }.create().show()
            })
        )
    }

    /**
     * Waits for the Firebase messaging token. Without a token it returns, and
     * PatientActivity.pubnub is not replaced. With one, it builds a PubNub client that has a fresh
     * random UUID as user id on each call, stores it in PatientActivity.pubnub for other screens,
     * and registers the device for push on the user's channel once user data arrives.
     */
    private fun initPubnub() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }

            // Failure has already returned, so this takes task.result; the elvis turns a null
            // token into an empty device id.
            val deviceId = (if (task.isSuccessful) task.result else "") ?: ""

            val pnConfiguration = PNConfiguration(UserId(UUID.randomUUID().toString())).apply {
                publishKey = pubKey
                subscribeKey = subKey
                // isSecure turns on TLS for PubNub traffic. The fetched cipherKey is not set on
                // this configuration.
                isSecure = true
                setUseRandomInitializationVector(false)
            }
            // Assigning here replaces any client that an earlier call created.
            PatientActivity.pubnub = PubNub(pnConfiguration)

            userProfileViewModel
                .getUserData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2).subscribe({
                    // Registration happens only when the user record has a userChannelId. Errors
                    // from getUserData are ignored.
                    it.userChannelId?.let { userChannelId ->
                        sendRegistrationToPubNub(deviceId, userChannelId)
                    }
                }, {

                })
        })
    }

    /**
     * Asks PubNub to send FCM pushes for channelName to the device token. The result is logged
     * only by its status code, and any exception thrown while building or sending the call is
     * logged and swallowed.
     */
    private fun sendRegistrationToPubNub(token: String, channelName: String) {
        try {
            PatientActivity.pubnub.addPushNotificationsOnChannels().pushType(PNPushType.FCM)
                .channels(listOf(channelName)).deviceId(token)
                .async { _, status ->
                    Timber.d("-->PNStatus.getStatusCode = %s", status.getStatusCode())
                }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * On API 26 and above, registers a channel with id "default" at IMPORTANCE_NONE, with a
     * transparent light and secret lock-screen visibility. Android keeps an existing channel's
     * importance once created, so calling this again after each key fetch does not change that.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_NONE
            val mChannel =
                NotificationChannel("default", "default", importance)
            mChannel.setLightColor(Color.TRANSPARENT)
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Times a GET of a public page to estimate connection speed. enqueue runs the call on OkHttp's
     * threads and returns immediately, so any UI work done in SpeedTestCallback has to move to the
     * main thread.
     */
    private fun downloadInfo() {
        // The retry budget is 10. It is passed in a mutable IntRef so that SpeedTestCallback
        // can count it down across repeated attempts.
        val count = 10
        val max = count
        // Ref.IntRef is Kotlin's boxed mutable Int, so changes made by the callback are visible to
        // anyone holding the same reference.
        val retries = Ref.IntRef()
        retries.element = max
        val request: Request = Request.Builder().url("https://www.google.com/").build()
        // startTime is taken just before the call is queued, so a duration computed from it
        // includes queueing and connection setup as well as the download.
        startTime = System.currentTimeMillis()

        nclient.newCall(request).enqueue(SpeedTestCallback(retries, this))
    }

    /**
     * Reports signalType and internetSpeed, as set by the download callback, for this visit and
     * its verified user.
     */
    internal fun sendTrackSession() {
        // A fresh TrackConnection is built on each call, so nothing from an earlier report carries
        // over.
        val trackConnection = TrackConnection()
        trackConnection.visitId = patientVerification.visitId
        trackConnection.signalType = signalType
        trackConnection.userIdentityId = patientVerification.userIdentityId
        trackConnection.internetSpeed = internetSpeed
        // The device type joins a fixed prefix with the SDK level; on API 33 it reads
        // "android-2.31.0-33", the same format requestVisit uses for parentDeviceType.
        trackConnection.deviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        disposable.add(symptomsViewModel.trackConnection(trackConnection).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ integer: Int? ->
                if (integer != null && integer == 1) {
                    Timber.i("TRUE")

                } else {
                    Timber.i("FALSE")

                }
            }, { throwable: Throwable? ->
                Timber.i(throwable)

            })
        )

    }

    /**
     * Internal, so code in this module that holds the activity can show a message. The title and
     * button lookups have no !!, so a missing entry leaves them null, and the button cancels the
     * dialog.
     */
    internal fun showAlert(message: String) {
        AlertDialog.Builder(this)
            .setTitle(
                App.hashMap[applicationContext.resources.getString(R.string.info)]
            )
            .setMessage(message)
            .setPositiveButton(
                App.hashMap[applicationContext.resources.getString(R.string.okayTamp)]
            ) { dialog, _ ->
                dialog.cancel()
            }.create().show()
    }

    /**
     * The yes button opens LoginActivity, then finishAffinity closes this activity and those below
     * it in the task with the same affinity, so back does not return to the visit flow.
     */
    private fun cancelVisit() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[applicationContext.resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[applicationContext.resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setPositiveButton(App.hashMap[applicationContext.resources.getString(R.string.yes)]!!) { _, _ ->

                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()

            }
            .setNegativeButton(App.hashMap[applicationContext.resources.getString(R.string.no)]!!) { dialog, _ ->
                dialog.dismiss()
            }
            .create().show()
    }

    /**
     * Looks up every view in the current layout, so it must run after each setContentView.
     * Bindings from an earlier layout would point at views that are no longer shown.
     */
    private fun findViews() {
        text1 = findViewById(R.id.text1)
        text2 = findViewById(R.id.text2)
        text3 = findViewById(R.id.text3)
        text11 = findViewById(R.id.text11)
        text4 = findViewById(R.id.text4)
        text5 = findViewById(R.id.text5)
        text9 = findViewById(R.id.text9)
        llHeader = findViewById(R.id.llHeader)
        terms = findViewById(R.id.trems)

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Bound only when the microphone is granted, matching the layout choice in onCreate
            // and in the grant path.
            visualizer = findViewById(R.id.visualizer)
        }

        ivClose = findViewById(R.id.llCancle)
        llEnableCam = findViewById(R.id.llEnableCam)
        llEnableMic = findViewById(R.id.llEnableMic)
        llContinue = findViewById(R.id.llContinue)
        tvMicrophone = findViewById(R.id.tvMicrophone)
        tvCamera = findViewById(R.id.tvCamera)

        videoView = findViewById(R.id.videoView)
        ivStartCam = findViewById(R.id.ivStartCam)
        tvStartCam = findViewById(R.id.tvStartCam)
        ivFlipCam = findViewById(R.id.ivFlipCam)
        tvFlipCamera = findViewById(R.id.tvFlipCamera)
    }

    /**
     * Toggles between front and back, then reads facing back to choose the label. Example: front
     * becomes back and the label shows the rear-camera text; a second tap returns to front.
     */
    private fun flipCamera() {
        val faceing = videoView.facing
        videoView.facing =
            if (faceing == CameraView.FACING_FRONT) CameraView.FACING_BACK else CameraView.FACING_FRONT

        if (videoView.facing == CameraView.FACING_FRONT) {
            tvFlipCamera.text = App.hashMap[applicationContext.resources.getString(R.string.fRONTCAMERA)]
        } else {
            tvFlipCamera.text = App.hashMap[applicationContext.resources.getString(R.string.rEARCAMERA)]
        }
    }

    /**
     * A toggle, not only a start: the first call opens the preview and enables flipping, and the
     * next stops it and disables flipping, swapping icon and label each time. Callers that want
     * the preview on must make sure isStartCam is false first, as the microphone-grant path does.
     */
    private fun startVideo() {
        if (!isStartCam) {
            isStartCam = true
            videoView.start()
            videoView.visibility = View.VISIBLE
            ivFlipCam.setEnabled(true)
            ivFlipCam.setClickable(true)
            tvFlipCamera.setEnabled(true)
            tvFlipCamera.setClickable(true)
            tvStartCam.text = App.hashMap[applicationContext.resources.getString(R.string.pAUSECAMERA)]
            ivStartCam.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_cam_off
                )
            )
        } else {
            isStartCam = false
            videoView.stop()
            ivFlipCam.setEnabled(false);
            ivFlipCam.setClickable(false);
            tvFlipCamera.setEnabled(false)
            tvFlipCamera.setClickable(false)
            tvStartCam.text = App.hashMap[applicationContext.resources.getString(R.string.sTARTCAMERA)]
            ivStartCam.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_cam_on
                )
            )
        }
    }

    /**
     * With the camera granted, a tap toggles the preview. Otherwise it asks for permission, and a
     * grant then starts the preview through onRequestPermissionsResult.
     */
    private fun askPermissionForCam() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startVideo()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Reopens the camera only if the user left it on and it is not already open, so a preview the
     * user paused stays paused.
     */
    override fun onResume() {
        super.onResume()
        if (isStartCam && !videoView.isCameraOpened) videoView.start()
    }

    override fun onPause() {
        // isStartCam is left unchanged here, so onResume can tell whether to reopen the camera.
        if (videoView.isCameraOpened) videoView.stop()
        super.onPause()
    }

    /**
     * onDestroy stops the camera and the visualizer. The CompositeDisposable is cleared here, so
     * its subscriptions do not deliver after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
        videoView.stop()
        // visualizer is bound only with microphone permission, hence the isInitialized guard;
        // videoView is bound in every layout path.
        if (::visualizer.isInitialized) visualizer.stopListening()
    }

        /**
         * Loops over grantResults. Each request here asks for one permission, so there is normally
         * one entry, and a canceled request gives an empty array and does nothing. A denial also
         * changes nothing, since all the work, including the continue-button update, sits inside
         * the granted branch.
         */
        @SuppressLint("MissingPermission")
        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // Camera grant: marks the button on and disabled and toggles the preview. If
                // isStartCam were already true, this call would stop the preview instead.
                if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                    llEnableCam.setEnabled(false)
                    llEnableCam.setBackgroundResource(R.drawable.ic_on)
                    startVideo()
                } else if (requestCode == MICROPHONE_PERMISSION_REQUEST_CODE) {
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        setContentView(R.layout.activity_enable_cam_mic)
                    } else {
                        setContentView(R.layout.activity_enable_cam_mic1)
                    }
                    // Read before findViews, so this checks the old layout's camera button and
                    // stops the old preview while it can still be reached.
                    if (!llEnableCam.isEnabled) {
                        if (videoView.isCameraOpened) {
                            videoView.stop()
                        }
                    }
                    // Reset so that the startVideo call below opens the preview on the new view
                    // instead of toggling it off.
                    isStartCam = false
                    mediaPlayer = MediaPlayer()
                    findViews()

                    ivFlipCam.setEnabled(false);
                    ivFlipCam.setClickable(false);
                    tvFlipCamera.setEnabled(false)
                    tvFlipCamera.setClickable(false)

                    // Recomputes the same recording path as onCreate.
                    val sampleDir = File(
                        Environment.getExternalStorageDirectory(), getString(R.string.app_name)
                    )
                    if (!sampleDir.exists()) {
                        sampleDir.mkdirs()
                    }

                    val fileName = "/recording1.mp3"
                    output = File(sampleDir, fileName).absolutePath

                    ivStartCam.setOnClickListener {
                        askPermissionForCam()
                    }
                    tvStartCam.setOnClickListener {
                        askPermissionForCam()
                    }
                    ivFlipCam.setOnClickListener {
                        flipCamera()
                    }
                    tvFlipCamera.setOnClickListener {
                        flipCamera()
                    }
                    // Parsed again, the same way as in onCreate and from the same intent.
                    patientVerification =
                        gson.fromJson(
                            (intent?.extras?.get("PatientVerificationData") as? String) ?: "{}",
                            PatientVerificationResponseNew::class.java
                        )

                    if (ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        llEnableCam.setEnabled(false)
                        llEnableCam.setBackgroundResource(R.drawable.ic_on)
                        startVideo()
                    } else {
                        llEnableCam.setEnabled(true)
                        llEnableCam.setBackgroundResource(R.drawable.ic_off)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSION_REQUEST_CODE
                        )
                    }
                    if (ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        llEnableMic.setEnabled(false)
                        llEnableMic.setBackgroundResource(R.drawable.ic_on)
                        // visualizer was just bound by findViews, because the microphone is now
                        // granted.
                        visualizer.startListening()
                    } else {
                        llEnableMic.setEnabled(true)
                        llEnableMic.setBackgroundResource(R.drawable.ic_off)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            MICROPHONE_PERMISSION_REQUEST_CODE
                        )
                    }

                    // Same rule as in onCreate: continue is active only when both permissions are
                    // granted.
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        llContinue.setEnabled(true)
                        llContinue.alpha = 1.0f
                    } else {
                        llContinue.setEnabled(false)
                        llContinue.alpha = 0.5f
                    }

                    llEnableCam.setOnClickListener {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSION_REQUEST_CODE
                        )
                    }
                    llEnableMic.setOnClickListener {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            MICROPHONE_PERMISSION_REQUEST_CODE
                        )
                    }

                    ivClose.setOnClickListener {
                        cancelVisit()
                    }
                    // Unlike onCreate's handler, this one records both acceptances only for
                    // accelerated invites, each once, and its dialogs use fixed English text
                    // instead of hashMap entries.
                    llContinue.setOnClickListener {

                         if (videoView.isCameraOpened) {
                            videoView.stop()
                        }
                        // Same gate as in onCreate: a disabled camera button, then a disabled
                        // microphone button, means both permissions were granted.
                        if (!llEnableCam.isEnabled) {
                            if (!llEnableMic.isEnabled) {
                                if (patientVerification.accelerateInstantInvite) {
                                    if (privacyPolicyInfo.show) {
                                        disposable.add(
                                            symptomsViewModel.policyInfoAccepted(true)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({

                                                }, {

                                                })
                                        )
                                    }
                                    if (consentToTreatInfo.show) {
                                        disposable.add(
                                            symptomsViewModel.consentInfoAccepted(true)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({

                                                }, {

                                                })
                                        )
                                    }
                                }

                                downloadInfo()
                            } else {
                                AlertDialog.Builder(this)
                                    .setTitle("Info")
                                    .setMessage("Your microphone is not enabled and you can not proceed.")
                                    .setPositiveButton(
                                        "Yes"
                                    ) { dialog, _ ->
                                        dialog.dismiss()
                                    }.create().show()
                            }
                        } else {
                            AlertDialog.Builder(this)
                                .setTitle("Info")
                                .setMessage("Your camera is not enabled and you can not proceed.")
                                .setPositiveButton(
                                    "Yes"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }.create().show()
                        }
                    }

                    llEnableMic.setOnClickListener {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            MICROPHONE_PERMISSION_REQUEST_CODE
                        )
                    }
                    llEnableCam.setOnClickListener {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSION_REQUEST_CODE
                        )
                    }

                    /* Compliance Updates*/
                    disposable.add(
                        symptomsViewModel.getConsentInfoByPracticeId(patientVerification.practiceId.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe({

                                // Fetched again so that setText, which writes to terms, targets
                                // the newly bound view. Results and errors are handled as in
                                // onCreate.
                                consentToTreatInfo = it

                                setText()

                            }, {

                            })
                    )
                    disposable.add(
                        symptomsViewModel.getPolicyInfoByPracticeId(patientVerification.practiceId.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({

                                privacyPolicyInfo = it
                                setText()
                            }, {

                            })
                    )
                    /* Compliance Updates*/
                }

                // Runs after either grant, so continue becomes active as soon as the second
                // permission arrives.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    llContinue.setEnabled(true)
                    llContinue.alpha = 1.0f
                } else {
                    llContinue.setEnabled(false)
                    llContinue.alpha = 0.5f
                }
            }
            }
        }

    /**
     * Internal, so other code in the module can call it. It sends the connection report first
     * without waiting for the result, then fills the visit from the verification data with blank
     * clinical fields, and then waits for the messaging token before it sends updateVisit.
     */
    internal fun requestVisit() {

        sendTrackSession()
        // The identity ids are trimmed of surrounding whitespace before they are sent.
        visit.physicianUserIdentityId = patientVerification.physicianUserIdentityId.trim()
        visit.userIdentityId = patientVerification.userIdentityId.trim()
        visit.practiceId = patientVerification.practiceId
        visit.patientId = patientVerification.patientId
        visit.id = patientVerification.visitId
        visit.parentName = patientVerification.parentFirstName
        visit.primaryComplaintId = null
        visit.primaryComplaintName = ""
        visit.currentWeight = ""
        visit.currentTemp = ""
        visit.currentMedications = ""
        visit.symptoms = ""
        // updateVisit is sent from inside the token listener, so parentDeviceId is set before the
        // visit is serialized. A failed token lookup sends an empty id.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token lookup is only logged; the visit is still sent.
                Timber.i(task.exception)
            }
            val deviceId: String? = (if (task.isSuccessful) task.result else "")
            visit.parentDeviceId = deviceId ?: ""
        visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        // The second assignment wins, so the visit goes out with statusId 1.
        visit.statusId = 99
        visit.statusId = 1
        visit.consentAccepted = true //hardcoded
        // The timestamp is taken inside the listener, when the visit is about to be sent, not when
        // requestVisit was called.
        visit.localDateTime = getLocalDateTimeInUtc()

        Timber.i("Visit Request: %s", Gson().toJson(visit))
        disposable.add(symptomsViewModel.updateVisit(visit).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ savedVisit: Visit ->
                Timber.i("Visit commChannelId: %s", savedVisit.commChannelId)
                Timber.i("Visit userChannelId: %s", savedVisit.userChannelId)
                // On success, the channel ids, token and display name returned by the server are
                // handed to ChatAndVisitActivity, rather than local copies, and this screen
                // finishes.
                val intent = Intent(this, ChatAndVisitActivity::class.java)
                intent.putExtra(WaitingActivity.USER_TOKEN, savedVisit.parentToken)
                intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, savedVisit.parentName)
                intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, savedVisit.commChannelId)
                intent.putExtra(WaitingActivity.USER_CHANNEL_ID, savedVisit.userChannelId)
                intent.putExtra("isInstantInvite", true)
                // The cast requires the Visit returned by updateVisit to be Serializable at
                // runtime.
                intent.putExtra("VISIT_ARGUMENT", savedVisit as Serializable)
                // The verification data is passed on as JSON under the same key this screen read
                // it from.
                intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                startActivity(intent)
                finish()

            }, { throwable: Throwable? ->
                Timber.i(throwable)
                // On failure, the preview is reopened if the user had it on, since the continue
                // handler stopped it, and a generic error is shown. The user can then press
                // continue again.
                if (isStartCam && !videoView.isCameraOpened) {
                    videoView.start()
                }
                showAlert(App.hashMap[applicationContext.resources.getString(R.string.somethingwentwrong)].toString())

            })
        )
        })


    }

    /**
     * Shows the agreement notice only for accelerated invites and hides it otherwise. The text is
     * assembled from hashMap entries according to which of the privacy and consent notices the
     * practice shows, and each linked phrase is found with indexOf in the assembled text and made
     * clickable, bold and black.
     */
    private fun setText() {
        if (patientVerification.accelerateInstantInvite) {


        // Example with entries "By", "T", "P", "and" and "Auth": the text is "By T, P, and Auth",
        // 17 chars long. The terms spans cover [3,4), the privacy spans [6,7), and the
        // authorization spans run from 13 to the end.
        if (privacyPolicyInfo.show && consentToTreatInfo.show) {
            // Parts cast with as String? turn a missing entry into "null" inside the text, while
            // the later as String casts used for indexOf throw on a missing entry.
            val firstPart = (App.hashMap[applicationContext.resources.getString(R.string.byclickingtheyouareagreeingto)] as String?).plus(" ")
            val secondPart = App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String?
            val thirdPart = ", "
            val sixthPart = App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String?
            val fourthPart = ", "
            val fifthPart = App.hashMap[applicationContext.resources.getString(R.string.andproviding)] as String?
            val spaceValue = " "
            val lastPart = App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String?
            val text = firstPart + secondPart + thirdPart + sixthPart + fourthPart + fifthPart + spaceValue + lastPart

            val boldSpanTerms = StyleSpan(Typeface.BOLD)
            val boldSpanPrivacy = StyleSpan(Typeface.BOLD)
            val boldSpanAuthorization = StyleSpan(Typeface.BOLD)

            val spannableString = Spannable.Factory.getInstance().newSpannable(text)
            // Each link opens its page with the practice id under the "PatientVerificationData"
            // key. The terms and consent links pass practiceId as it is; the privacy link passes
            // it as a String.
            val clickableSpanTerms: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening terms condition
                    val intent = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)
                }
            }
            // indexOf finds the first occurrence, so if a linked phrase also appears earlier in
            // the text, its spans land on that earlier copy.
            spannableString.setSpan(
                clickableSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpan = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpan,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )


            val clickableSpanPrivacy: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening privacy policy
                    val intent = Intent(applicationContext, PolicyInfoActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId.toString()
                    )
                    startActivity(intent)
                }
            }
            spannableString.setSpan(
                clickableSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpanPrivacy = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )


            val clickableSpanConcentToTreat: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening consent to treat
                    val intent = Intent(applicationContext, ConsentToTreatActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)

                }
            }
            // The authorization phrase ends the text, so its spans run to text.length.
            spannableString.setSpan(
                clickableSpanConcentToTreat,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanAuthorization,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpanAuthorization = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpanAuthorization,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            terms.setText(spannableString)
            // LinkMovementMethod lets the ClickableSpans receive taps; without it the links would
            // render but do nothing.
            terms.setMovementMethod(LinkMovementMethod.getInstance())
        }
        else if (privacyPolicyInfo.show && !consentToTreatInfo.show) {
            // Privacy only: with the example entries the text is "By T, P", and the privacy spans
            // run from 6 to the end.
            val firstPart = (App.hashMap[applicationContext.resources.getString(R.string.byclickingtheyouareagreeingto)] as String?).plus(" ")
            val secondPart = App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String?
            val thirdPart = ", "
            val fourthPart = App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String?

            val text = firstPart + secondPart +thirdPart +fourthPart

            val boldSpanTerms = StyleSpan(Typeface.BOLD)
            val boldSpanPrivacy = StyleSpan(Typeface.BOLD)
            val boldSpanConsentToTreat = StyleSpan(Typeface.BOLD)

            val spannableString = Spannable.Factory.getInstance().newSpannable(text)
            val clickableSpanTerms: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening terms condition
                    val intent = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)
                }
            }
            spannableString.setSpan(
                clickableSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpan = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpan,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val clickableSpanPrivacy: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening privacy policy
                    val intent = Intent(applicationContext, PolicyInfoActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId.toString()
                    )
                    startActivity(intent)
                }
            }
            // Privacy is the last phrase in this case, so its spans end at text.length.
            spannableString.setSpan(
                clickableSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpanPrivacy = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpanPrivacy,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.privacypolicynotice)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            terms.setText(spannableString)
            terms.setMovementMethod(LinkMovementMethod.getInstance())
        } else if (!privacyPolicyInfo.show && consentToTreatInfo.show) {
            // Consent only: with the example entries the text is "By T, and Auth", and the
            // authorization spans run from 10 to the end.
            val firstPart = (App.hashMap[applicationContext.resources.getString(R.string.byclickingtheyouareagreeingto)] as String?).plus(" ")
            val secondPart = App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String?
            val thirdPart = ", "
            val fourthPart = App.hashMap[applicationContext.resources.getString(R.string.andproviding)] as String?
            val spaceValue = " "
            val fifthPart = App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String?
            val text = firstPart + secondPart +thirdPart + fourthPart + spaceValue +fifthPart

            val boldSpanTerms = StyleSpan(Typeface.BOLD)
            val boldSpanPrivacy = StyleSpan(Typeface.BOLD)
            val boldSpanConsentToTreat = StyleSpan(Typeface.BOLD)

            val spannableString = Spannable.Factory.getInstance().newSpannable(text)
            val clickableSpanTerms: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening terms condition
                    val intent = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)
                }
            }
            spannableString.setSpan(
                clickableSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpan = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpan,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String) + (App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val clickableSpanConcentToTreat: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening consent to treat
                    val intent = Intent(applicationContext, ConsentToTreatActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)
                }
            }
            spannableString.setSpan(
                clickableSpanConcentToTreat,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanConsentToTreat,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpanAuthorization = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpanAuthorization,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.AuthorizationforTelemedicine)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            terms.setText(spannableString)
            terms.setMovementMethod(LinkMovementMethod.getInstance())
        } else if (!privacyPolicyInfo.show && !consentToTreatInfo.show) {
            // Neither notice: the text is "By T", and the terms spans run from 3 to the end.
            val firstPart = (App.hashMap[applicationContext.resources.getString(R.string.byclickingtheyouareagreeingto)] as String?).plus(" ")
            val secondPart = App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String?
            val text = firstPart + secondPart

            val boldSpanTerms = StyleSpan(Typeface.BOLD)
            val boldSpanPrivacy = StyleSpan(Typeface.BOLD)
            val boldSpanConsentToTreat = StyleSpan(Typeface.BOLD)

            val spannableString = Spannable.Factory.getInstance().newSpannable(text)
            val clickableSpanTerms: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // Opening terms condition
                    val intent = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                    intent.putExtra(
                        "PatientVerificationData",
                        patientVerification.practiceId
                    )
                    startActivity(intent)
                }
            }
            spannableString.setSpan(
                clickableSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                boldSpanTerms,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            val colorSpan = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(
                colorSpan,
                text.indexOf(App.hashMap[applicationContext.resources.getString(R.string.anytimePediatricsTermsofUse)] as String),
                text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            terms.setText(spannableString)
            terms.setMovementMethod(LinkMovementMethod.getInstance())
        }
            // The notice is made visible only after its text is set, so it never shows empty for
            // an accelerated invite.
            terms.setVisibility(View.VISIBLE)
        } else {
            // For other invites the notice is removed from the layout entirely, and no compliance
            // text is shown whatever the fetches return.
            terms.setVisibility(View.GONE)
        }

    }

}
