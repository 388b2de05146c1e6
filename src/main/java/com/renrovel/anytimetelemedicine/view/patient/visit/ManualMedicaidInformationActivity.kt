/*
 * Collects a patient's insurance details for a visit, saves them, probes the connection speed and
 * then either hands the visit on to the camera and microphone screen or warns about a weak
 * connection. The continue button starts a chain: validateData (which calls getValues) →
 * updatePatientInsurance → downloadInfo → updateVisitAndStartCall or sendTrackSession plus a
 * warning dialog. The guarantor record (userParent) loads in the background from onCreate and is
 * only consulted when the switch says to use the parent's insurance. The button is disabled on
 * each attempt and re-enabled by the error paths and by dismissing showMessage dialogs. Cancel and
 * back both lead to a confirmation that cancels the visit on the server and closes the screen.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientInsuranceDTO
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.Connectivity
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * Expects "VISIT" and "PRACTICE" serializable extras; every user-facing text is looked up in
 * App.hashMap, keyed either by a resolved string resource or by a literal key.
 */
class ManualMedicaidInformationActivity : AppCompatActivity() {
    private lateinit var currentCardViewModel: CurrentCardViewModel
    private lateinit var visit: Visit
    private lateinit var practice: PracticeDto
    /**
     * Holds the insurance update, connection tracking and visit cancel subscriptions.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Reused across attempts; getValues overwrites its fields from the form before each
     * validation.
     */
    private var patientInsuranceDTO: PatientInsuranceDTO = PatientInsuranceDTO()

    /**
     * Stays null until the guarantor request succeeds; while null, validateInsuranceData accepts
     * the parent-insurance path without checks.
     */
    private var userParent: UserParent? = null

    /**
     * Holds the guarantor lookup subscription started in onCreate.
     */
    val disposeBag = CompositeDisposable()

    /**
     * Used only for the speed probe in downloadInfo.
     */
    private val nclient = OkHttpClient()
    /**
     * internetSpeed and signalType keep these defaults until a probe measures more than 200, so
     * sendTrackSession reports 0 and an empty type after a weak result.
     */
    var internetSpeed:Int = 0
    var signalType:String=""
    /**
     * Timestamps in milliseconds around the probe download; fileSize records the downloaded byte
     * count.
     */
    var startTime:Long=0
    var fileSize:Long=0
    var endTime:Long=0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_medicaid_information)

        // Built from the app-wide factory so the view model is kept across configuration changes
        // of this screen.
        currentCardViewModel = ViewModelProvider(
            this.viewModelStore,
            App.injectCurrentCardViewModelFactory()
        )
            .get(CurrentCardViewModel::class.java)

        // Non-null casts: a missing extra makes these lines throw, so callers must always pass
        // both.
        visit = intent?.extras?.getSerializable("VISIT") as Visit
        practice = intent?.extras?.getSerializable("PRACTICE") as PracticeDto

        findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.VISIBLE

        // Handle button behavior
        findViewById<Button>(R.id.btnContinueManualMedicaidInformation)
            .setOnClickListener {
                // Disabled so a second tap cannot send a second update while one is in flight.
                findViewById<Button>(R.id.btnContinueManualMedicaidInformation).isEnabled =
                    false
                updatePatientInsurance()
            }
        findViewById<RobotoTextview>(R.id.txtCancelManualMedicaidInformation)
            .setOnClickListener { cancelVisit() }

        setupSwitch()

        /*** Populate guarantor data ***/
        val disposable =
            currentCardViewModel.getUserParentDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({
                    userParent = it
                }, {})
        disposeBag.add(disposable)

        disposeBag.add(disposable)
    }

    /**
     * Back does not close the screen directly; it asks for cancel confirmation first.
     */
    override fun onBackPressed() {
        cancelVisit()
    }

    private fun setupSwitch() {
        val switchUserParentInsurance = findViewById<Switch>(R.id.switchUserParentInsurance)
        // Checking the switch clears and locks the subscriber fields, since the parent's stored
        // insurance is used instead; unchecking only unlocks them.
        switchUserParentInsurance.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<CustomCompoundEditText>(R.id.compoundSubscriberName).editText.setText("")
                findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId).editText.setText("")
                findViewById<CustomCompoundOptionalEditText>(R.id.compoundSubscriberGroup).editText.setText("")
            }

            findViewById<CustomCompoundEditText>(R.id.compoundSubscriberName).editText.isEnabled = !isChecked
            findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId).editText.isEnabled = !isChecked
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundSubscriberGroup).editText.isEnabled = !isChecked
        }
    }

    /**
     * Requires all four guarantor insurance fields to be non-blank and shows the same message for
     * whichever is missing first; returns true when no guarantor record was loaded.
     */
    private fun validateInsuranceData(): Boolean {
        if (userParent != null) {
            if (userParent!!.subscriberName.isNullOrBlank()) {
                showMessage(App.hashMap[resources.getString(R.string.parentinsuranceinformationhasnotbeenentered)]!!)
                return false
            }
            if (userParent!!.subscriberDateOfBirth.isNullOrBlank()) {
                showMessage(App.hashMap[resources.getString(R.string.parentinsuranceinformationhasnotbeenentered)]!!)
                return false
            }
            if (userParent!!.subscriberInsuranceName.isNullOrBlank()) {
                showMessage(App.hashMap[resources.getString(R.string.parentinsuranceinformationhasnotbeenentered)]!!)
                return false
            }
            if (userParent!!.subscriberIdNumber.isNullOrBlank()) {
                showMessage(App.hashMap[resources.getString(R.string.parentinsuranceinformationhasnotbeenentered)]!!)
                return false
            }
        }
        return true
    }

    /**
     * Validation failures return early and leave re-enabling the button to the OK of the dialog
     * showMessage opened.
     */
    private fun updatePatientInsurance() {
        if (!validateData()) {
            return
        }

        disposable.add(
            currentCardViewModel
                .updatePatientInsurance(patientInsuranceDTO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The result is compared with true so a false or null result both take the
                    // error path.
                    if (it == true)
                        downloadInfo()
                    else{
                        findViewById<Button>(R.id.btnContinueManualMedicaidInformation).isEnabled = true
                        onPatientInsuranceUpdateError()
                    }

                }, {
                    // Errors from the request re-enable the button here, because
                    // onPatientInsuranceUpdateError's dialog does not.
                    findViewById<Button>(R.id.btnContinueManualMedicaidInformation).isEnabled = true
                    onPatientInsuranceUpdateError()
                })
        )
    }
    /**
     * Every dialog shown here re-enables the continue button on OK, which is how validation and
     * weak-connection failures let the user try again.
     */
    fun showMessage(value:String?){
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)])
            .setMessage(value)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { di, _ ->
                findViewById<Button>(R.id.btnContinueManualMedicaidInformation).isEnabled = true
                di.dismiss() }
            .create()
            .show()
    }
    /**
     * Times the download of a fixed public page and, on the main thread, picks the next step from
     * the connection type and the measured speed: above 200 on Wi-Fi or mobile continues the
     * visit, anything else tracks the session and shows a warning.
     */
    private fun downloadInfo() {
        var speed=10
        val request = Request.Builder()
            .url("https://www.google.com/").build()
        startTime = System.currentTimeMillis()
        // OkHttp runs these callbacks on a background thread, which is why each branch posts its
        // UI work to the main looper.
        nclient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // speed is fixed at 10 here, so the checks above 200 never pass on this path and
                // each branch ends in sendTrackSession and a warning dialog.
                speed = 10
                var mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    if (Connectivity.isConnectedWifi(applicationContext)) {
                        if (speed > 200) {
                            signalType="WiFi"
                            internetSpeed=speed

                            updateVisitAndStartCall()

                        } else {
                            sendTrackSession()
                            showMessage(App.hashMap[resources.getString(R.string.WeakWiFiConnection)]!!)
                        }

                    } else {
                        if (Connectivity.isConnectedMobile(applicationContext)) {
                            if (speed > 200) {
                                signalType="Cellular"
                                internetSpeed=speed

                                updateVisitAndStartCall()

                            } else {
                                sendTrackSession()
                                showMessage(App.hashMap[resources.getString(R.string.weakCellularConnection)]!!)
                            }


                        } else {
                            sendTrackSession()
                            showMessage( App.hashMap[resources.getString(R.string.weakInternet)]!!)


                        }

                    }


                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response is closed and routed through onFailure so it gets the same
                // weak-connection handling.
                if (!response.isSuccessful) {
                    response.close()
                    onFailure(call, IOException("Unexpected code $response"))
                    return
                }
                val inputStream = response.body!!.byteStream()
                try {
                    val buffer = ByteArrayOutputStream()
                    val size = 1024
                    val data = ByteArray(size)
                    var count: Int
                    // Reads in 1 KB chunks until read returns -1; a read error also falls back to
                    // onFailure.
                    while (inputStream.read(data).also { count = it } != -1) {
                        buffer.write(data, 0, count)
                    }
                    fileSize= buffer.size().toLong()
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                } finally { // you should close streams
                    inputStream.close()
                }
                endTime = System.currentTimeMillis()
                // Example: 500 ms elapsed gives 0.5 s and 1024 / 0.5 = 2048, which is above 200; 8
                // s gives 128, which is treated as weak. The byte count in fileSize is not part of
                // the formula.
                val timeAverage: Double = Math.floor((endTime - startTime).toDouble())
                val timeTakenInSeconds = timeAverage / 1000
                val measuredSpeed = Math.round(1024 / timeTakenInSeconds).toInt()

                var mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    // Assigned inside the posted block so the branch below reads the measured
                    // value on the main thread.
                    speed = measuredSpeed
                    if (Connectivity.isConnectedWifi(applicationContext)) {
                        if (speed > 200) {
                            signalType="WiFi"
                            internetSpeed=speed

                            updateVisitAndStartCall()

                        } else {
                            sendTrackSession()
                            // These lookups use literal keys rather than string resources; a
                            // missing key makes !! throw.
                            showMessage( App.hashMap[("WeakWiFiConnection")]!!)

                        }

                    } else {
                        if (Connectivity.isConnectedMobile(applicationContext)) {
                            if (speed > 200) {
                                signalType="Cellular"
                                internetSpeed=speed

                                updateVisitAndStartCall()

                            } else {
                                sendTrackSession()
                                showMessage( App.hashMap["WeakCellularConnection"]!!)

                            }


                        } else {
                            sendTrackSession()


                            showMessage( App.hashMap[("WeakInternet")]!!)


                        }

                    }


                }

            }
        })
    }

    /**
     * Reports the visit, user, last stored signal type and speed, and a device string built from a
     * fixed prefix and the SDK level; the result is only logged.
     */
    fun sendTrackSession(){
        var trackSession:TrackConnection=TrackConnection()
        trackSession.visitId=visit.id
        trackSession.signalType=signalType
        trackSession.userIdentityId=visit.userIdentityId
        trackSession.internetSpeed=internetSpeed
        trackSession.deviceType= "android-2.31.0-" + Build.VERSION.SDK_INT
        disposable.add(
            currentCardViewModel.trackConnection(trackSession)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A result of 1 is logged as TRUE and anything else, null included, as FALSE.
                    if(it!=null&&it==1){
                        Timber.i("TRUE")

                    }else{
                        Timber.i("FALSE")
                    }


                }, {
                    Timber.i(it)
                })
        )



    }

    /**
     * Called from blocks already posted to the main looper, so runOnUiThread runs its block
     * straight away, hiding the button and showing progress before the next screen starts.
     */
    fun updateVisitAndStartCall() {
        sendTrackSession()

        runOnUiThread {
            findViewById<Button>(R.id.btnContinueManualMedicaidInformation).visibility = View.GONE
            findViewById<Button>(R.id.btnContinueManualMedicaidInformation).isEnabled = false
            findViewById<ProgressBar>(R.id.manualMedicaidIndeterminateBar).visibility = View.VISIBLE


        }

        // Fixed status and billing type codes are set on the visit before it is passed on.
        visit.statusId = 99
        visit.billingTypeId = 3
        visit.localDateTime = getLocalDateTimeInUtc()
        val intent =
            Intent(
                this,
                NormalEnableCamMicActivity::class.java
            )

        // Session values are keyed by WaitingActivity's constants; finish removes this screen so
        // back does not return to it.
        intent.putExtra(WaitingActivity.USER_TOKEN, visit.parentToken)
        intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, visit.parentName)
        intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, visit.commChannelId)
        intent.putExtra(WaitingActivity.USER_CHANNEL_ID, visit.userChannelId)
        intent.putExtra("VISIT_ARGUMENT", visit)
        startActivity(intent)
        finish()

    }

    /**
     * getValues runs first so the checks see the current form; on the parent-insurance path a
     * failure also unchecks the switch, which unlocks the fields for manual entry.
     */
    private fun validateData(): Boolean {
        getValues()
        if (findViewById<Switch>(R.id.switchUserParentInsurance).isChecked) {
            val isValid = validateInsuranceData()
            if (!isValid) findViewById<Switch>(R.id.switchUserParentInsurance).isChecked = false
            return isValid
        } else {
            // The name is checked before the ID, so only the first missing field is reported; the
            // group number is optional and not checked.
            if (patientInsuranceDTO.subscriberInsuranceName.isNullOrBlank()) {
                showMessage(
                    App.hashMap[resources.getString(R.string.subscribername)]!!
                )
                return false
            } else if (patientInsuranceDTO.subscriberIdNumber.isNullOrBlank()) {
                showMessage(
                    App.hashMap[resources.getString(R.string.subscriberid)]!!
                )
                return false
            }
        }

        return true
    }

    /**
     * Trims each field so entries made only of spaces count as blank in validateData.
     */
    private fun getValues() {
        patientInsuranceDTO.patientId = visit.patientId

        patientInsuranceDTO.subscriberInsuranceName = findViewById<CustomCompoundEditText>(
            R.id.compoundSubscriberName
        ).editText.text.trim().toString()
        patientInsuranceDTO.subscriberIdNumber = findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId).editText.text.trim().toString()
        patientInsuranceDTO.subscriberGroupNumber = findViewById<CustomCompoundOptionalEditText>(R.id.compoundSubscriberGroup).editText.text.trim().toString()

        patientInsuranceDTO.useParentInsurance =
            findViewById<Switch>(R.id.switchUserParentInsurance).isChecked
    }

    /**
     * Not cancelable, so the user must tap OK; the message is fixed English text rather than a
     * hashMap lookup.
     */
    private fun onPatientInsuranceUpdateError() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage("There was a problem updating your data. Please try again.")
            .setCancelable(false)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { di, _ -> di.dismiss() }
            .create()
            .show()
    }

    /**
     * The cancel request is not awaited and its result and errors are ignored; the screen finishes
     * immediately after it is sent.
     */
    private fun cancelVisit() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setCancelable(false)
            .setNegativeButton(App.hashMap[resources.getString(R.string.no)]!!) { di, _ -> di.dismiss() }
            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]!!) { di, _ ->
                // Cancel visit
                disposable.add(
                    currentCardViewModel.cancelVisit(visit)
                        .subscribeOn(Schedulers.io())
                        .subscribe({

                        }, {

                        })
                )

                finish()
                di.dismiss()

            }
            .create()
            .show()
    }
}
