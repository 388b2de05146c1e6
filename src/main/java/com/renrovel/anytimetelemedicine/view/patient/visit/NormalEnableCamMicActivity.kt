/*
 * Runs the device check before a visit. onCreate reads the granted state once, picks the layout,
 * sets the toggles and then asks for whatever is still missing. Any new grant recreates the
 * activity, so all of that runs again with the new state. The preview state lives in isStartCam:
 * toggleCamera flips it, and onResume and onPause follow it. Continue stamps the visit and saves
 * it through the symptoms view model, while Cancel asks for confirmation and cancels the visit
 * through the current-card view model. Both Rx calls share one CompositeDisposable, which is
 * cleared on destroy.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.cameraview.CameraView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.firezenk.audiowaves.Visualizer
import timber.log.Timber
import java.io.Serializable
import java.util.Locale

/**
 * Camera and microphone check before a parent's visit (the logged-in twin of
 * instantinvite.EnableCamMicActivity). Continue, usable once both permissions are granted,
 * requests the visit (status 1) and opens ChatAndVisitActivity with the saved visit. The layout
 * with the microphone visualizer is used only while RECORD_AUDIO is granted.
 */
class NormalEnableCamMicActivity : AppCompatActivity() {
    private lateinit var videoView: CameraView
    private lateinit var ivStartCam: ImageView
    private lateinit var tvStartCam: TextView
    private lateinit var tvFlipCamera: TextView
    private lateinit var llContinue: LinearLayout
    /**
     * Read from the VISIT_ARGUMENT extra, which must be present. The cast throws if it is absent.
     */
    private lateinit var visit: Visit
    /**
     * Whether the preview should be running. It survives onPause so that onResume can restart it.
     * A recreate() makes a new instance where it starts false again.
     */
    private var isStartCam = false
    private val symptomsViewModel = App.injectSymptomsViewModel()
    private lateinit var currentCardViewModel: CurrentCardViewModel
    /**
     * Holds the update and cancel subscriptions so that onDestroy can drop callbacks that would
     * otherwise touch a finished activity.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read only once. Later grants reach this code only through recreate() in
        // onRequestPermissionsResult.
        val micGranted = isGranted(Manifest.permission.RECORD_AUDIO)
        val camGranted = isGranted(Manifest.permission.CAMERA)
        // The first layout carries the visualizer that is started below. The second is used while
        // the microphone is denied.
        setContentView(if (micGranted) R.layout.activity_enable_cam_mic_normal_new else R.layout.activity_enable_cam_mic_normal_new1)
        visit = intent?.extras?.getSerializable("VISIT_ARGUMENT") as Visit
        currentCardViewModel = ViewModelProvider(viewModelStore, App.injectCurrentCardViewModelFactory())
            .get(CurrentCardViewModel::class.java)

        videoView = findViewById(R.id.videoView)
        ivStartCam = findViewById(R.id.ivStartCam)
        tvStartCam = findViewById(R.id.tvStartCam)
        tvFlipCamera = findViewById(R.id.tvFlipCamera)
        llContinue = findViewById(R.id.llContinue)
        val llEnableCam = findViewById<LinearLayout>(R.id.llEnableCam)
        val llEnableMic = findViewById<LinearLayout>(R.id.llEnableMic)

        // The two labels are joined and then upper-cased. A missing key turns into the literal
        // text "null" through String?.plus.
        findViewById<TextView>(R.id.text1).text =
            (App.hashMap[resources.getString(R.string.weNeed)] + " " +
                    App.hashMap[resources.getString(R.string.yourVisitToday)]).uppercase(Locale.getDefault())
        findViewById<TextView>(R.id.text3).text = App.hashMap[resources.getString(R.string.permissionToCameraAndMicrophone)]
        findViewById<TextView>(R.id.text4).text = App.hashMap[resources.getString(R.string.accessToYourCamera)]
        findViewById<TextView>(R.id.text5).text = App.hashMap[resources.getString(R.string.accessToYourMicrophone)]
        findViewById<TextView>(R.id.text9).text = App.hashMap[resources.getString(R.string.continueNew)]
        findViewById<TextView>(R.id.text11).text = App.hashMap[resources.getString(R.string.cancel)]
        tvStartCam.text = App.hashMap[resources.getString(R.string.sTARTCAMERA)]
        tvFlipCamera.text = App.hashMap[resources.getString(R.string.fRONTCAMERA)]

        // The on/off backgrounds show the state at creation. Taps request the permission, and a
        // grant redraws them through recreate().
        llEnableCam.setBackgroundResource(if (camGranted) R.drawable.ic_on else R.drawable.ic_off)
        llEnableMic.setBackgroundResource(if (micGranted) R.drawable.ic_on else R.drawable.ic_off)
        llEnableCam.setOnClickListener { request(Manifest.permission.CAMERA) }
        llEnableMic.setOnClickListener { request(Manifest.permission.RECORD_AUDIO) }
        // Continue stays disabled until both permissions are held. For example, camera granted
        // with microphone denied gives a disabled button at alpha 0.5.
        llContinue.isEnabled = camGranted && micGranted
        llContinue.alpha = if (llContinue.isEnabled) 1.0f else 0.5f

        // The front camera is set on every creation, so a switch to the rear camera is lost when a
        // grant recreates the screen.
        videoView.facing = CameraView.FACING_FRONT
        // toggleCamera flips isStartCam from false to true, so the preview starts as soon as the
        // camera is allowed.
        if (camGranted) toggleCamera()
        if (micGranted) findViewById<Visualizer>(R.id.visualizer).startListening()
        // Only what is still missing is requested. With both granted no dialog appears, and after
        // a partial grant plus recreate() only the remaining one is asked for.
        val missing = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).filterNot { isGranted(it) }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST)
        }

        // Without the camera permission, a tap asks for it instead of starting the preview.
        ivStartCam.setOnClickListener { if (isGranted(Manifest.permission.CAMERA)) toggleCamera() else request(Manifest.permission.CAMERA) }
        tvStartCam.setOnClickListener { ivStartCam.performClick() }
        findViewById<ImageView>(R.id.ivFlipCam).setOnClickListener { flipCamera() }
        tvFlipCamera.setOnClickListener { flipCamera() }
        findViewById<LinearLayout>(R.id.llCancle).setOnClickListener { cancelVisit() }
        llContinue.setOnClickListener { requestVisit() }
    }

    private fun isGranted(permission: String) =
        ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Uses the same request code as the startup request, so both requests land in the same
     * handler.
     */
    private fun request(permission: String) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSIONS_REQUEST)
    }

    /**
     * A new grant changes the layout and the enabled controls, so the screen is built again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One grant is enough to rebuild the screen. A result made only of denials leaves the
        // screen as it is.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            recreate()
        }
    }

    /**
     * Starts or stops the preview. It keeps the flip control enabled only while the preview runs,
     * and switches the start/pause text and icon to match.
     */
    private fun toggleCamera() {
        isStartCam = !isStartCam
        if (isStartCam) videoView.start() else videoView.stop()
        tvFlipCamera.isEnabled = isStartCam
        tvStartCam.text = App.hashMap[resources.getString(if (isStartCam) R.string.pAUSECAMERA else R.string.sTARTCAMERA)]
        ivStartCam.setImageDrawable(ContextCompat.getDrawable(this, if (isStartCam) R.drawable.ic_cam_off else R.drawable.ic_cam_on))
    }

    private fun flipCamera() {
        // Flipping does nothing while the preview is paused, even though the flip listeners stay
        // attached.
        if (!isStartCam) return
        // Alternates between front and back cameras, and the label then names the side in use.
        videoView.facing = if (videoView.facing == CameraView.FACING_FRONT) CameraView.FACING_BACK else CameraView.FACING_FRONT
        tvFlipCamera.text = App.hashMap[resources.getString(
            if (videoView.facing == CameraView.FACING_FRONT) R.string.fRONTCAMERA else R.string.rEARCAMERA
        )]
    }

    private fun requestVisit() {
        // The camera is released before the visit screen opens.
        if (videoView.isCameraOpened) videoView.stop()
        // Disabled while the save runs so that a second tap cannot send the request again. The
        // error path enables it again.
        llContinue.isEnabled = false
        // The device type is the fixed prefix followed by the API level, for example
        // android-2.31.0-33 on API 33.
        visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        visit.statusId = 1
        visit.consentAccepted = true
        visit.localDateTime = getLocalDateTimeInUtc()
        // The save runs on the io scheduler, and both the success and error handlers run on the
        // main thread.
        disposable.add(symptomsViewModel.updateVisit(visit).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ savedVisit: Visit ->
                val intent = Intent(this, ChatAndVisitActivity::class.java)
                // The saved visit returned by the server supplies the token, name, channels and
                // VISIT_ARGUMENT that the next screen reads, not the local copy.
                intent.putExtra(WaitingActivity.USER_TOKEN, savedVisit.parentToken)
                intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, savedVisit.parentName)
                intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, savedVisit.commChannelId)
                intent.putExtra(WaitingActivity.USER_CHANNEL_ID, savedVisit.userChannelId)
                intent.putExtra("VISIT_ARGUMENT", savedVisit as Serializable)
                startActivity(intent)
                finish()
            }, { throwable: Throwable ->
                Timber.w(throwable)
                // After a failure the screen stays open, Continue can be used again, and a generic
                // message is shown.
                llContinue.isEnabled = true
                showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
            })
        )
    }

    private fun cancelVisit() {
        // Cancels only after Yes. Success closes the screen, and a failure leaves it open with a
        // message.
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)])
            .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { _, _ ->
                disposable.add(currentCardViewModel.cancelVisit(visit).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ finish() }, {
                        showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                    })
                )
            }
            .setNegativeButton(App.hashMap[resources.getString(R.string.no)]) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    /**
     * The shared info dialog; its OK button only closes it.
     */
    private fun showMessage(message: String?) {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)])
            .setMessage(message)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayTamp)]) { dialog, _ -> dialog.cancel() }
            .create().show()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the preview only if it was running before the pause and the camera is not
        // already open.
        if (isStartCam && !videoView.isCameraOpened) videoView.start()
    }

    override fun onPause() {
        // The camera is released whenever the screen leaves the foreground, while isStartCam is
        // kept.
        if (videoView.isCameraOpened) videoView.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing first drops pending results, so neither handler starts an activity or shows a
        // dialog after destruction.
        disposable.clear()
        videoView.stop()
        // A null-tolerant lookup, since the visualizer was started only in the microphone layout.
        findViewById<Visualizer>(R.id.visualizer)?.stopListening()
        super.onDestroy()
    }

    companion object {
        /**
         * The request code that ties this screen's permission requests to
         * onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST = 12
    }
}
