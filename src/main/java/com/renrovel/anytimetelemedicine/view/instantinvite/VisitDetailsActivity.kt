/*
 * Collects the details of an instant-invite visit, uploads up to three photos and submits the
 * visit. onCreate reads the patient verification JSON from the intent extras. It then starts
 * background loads for the visit cost, the complaint list and the parent profile. Each load writes
 * into shared fields, mostly the single `visit` object that later requests send. Photos come from
 * the gallery or the camera, are uploaded as Base64 PNG text and are kept in `photos`, whose order
 * decides which of the three image slots shows them. Most RxJava subscriptions go into one
 * CompositeDisposable, and every user-visible text is looked up in App.hashMap by a resource
 * string key.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponse
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.AlertHelper
import com.renrovel.anytimetelemedicine.util.PathUtil
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinner
import com.renrovel.anytimetelemedicine.utilities.DecimalDigitsInputFilter
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.ChatAndVisitActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WaitingActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * The activity is its own spinner listener, so chief-complaint selections arrive through
 * onItemSelected and onNothingSelected below.
 */
class VisitDetailsActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Request code for the combined camera and image-read permission request;
     * onRequestPermissionsResult acts only on this code.
     */
    private val PERMISSIONS_REQUEST_ALL: Int = 1988
    var fileSize: Long = 0
    private val CAMERA: Int = 2292
    private val MEDIA: Int = 2296
    /**
     * Request code used only by requestPermissionForReadExternalStorage.
     */
    private val READ_EXTERNAL_STORAGE_CODE = 23
    /**
     * Holds the content URI that takePicture hands to the camera app as its output target.
     */
    private var mFileUri: Uri? = null
    /**
     * Set when the complaint query returns; until then the selection callbacks leave
     * selectedComplaint null.
     */
    private var complaintList: List<Complaint>? = null
    /**
     * Supplies primaryComplaintId and primaryComplaintName when requestVisit builds the request.
     */
    private var selectedComplaint: Complaint? = null


    /**
     * Replaced in onCreate by the JSON from the "PatientVerificationData" extra. Its practiceId,
     * patientId and identity ids are read with !!, so a missing value throws at the point of use.
     */
    private var patientVerification: PatientVerificationResponse = PatientVerificationResponse()

    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    private var gson = Gson()
    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    /**
     * Built in onCreate through ViewModelProvider with the injected factory, so it must not be
     * touched before onCreate runs.
     */
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    /**
     * Holds the subscriptions for visit cost, complaints, profile, tracking, visit update, cancel
     * and photo delete. The photo upload subscriptions are not added to it.
     */
    private var disposable = CompositeDisposable()
    /**
     * Uploaded photos in display order. Index 0 to 2 map to image1 to image3, and the add-photo
     * handler allows a new photo only while the size is below 3.
     */
    private var photos: MutableList<Photo> = ArrayList()
    /**
     * Filled step by step: the parent profile load sets address, channel and id, and requestVisit
     * adds the patient and form fields before sending it.
     */
    private var visit: Visit = Visit()
    private lateinit var indeterminateBar: ProgressBar

    private lateinit var llHeader: LinearLayout
    private lateinit var ivClose: ImageView
    private lateinit var spinnerChiefComplaint: Spinner
    private lateinit var editCurrentWeight: EditText
    private lateinit var editCurrentTemp: EditText
    private lateinit var editCurrentMedications: EditText
    private lateinit var editAdditional: EditText
    private lateinit var txtAddPhoto: TextView
    private lateinit var image1: ImageView
    private lateinit var image2: ImageView
    private lateinit var image3: ImageView
    private lateinit var txtDel1: TextView
    private lateinit var txtDel2: TextView
    private lateinit var txtDel3: TextView
    private lateinit var dividerBottom: View
    private lateinit var llCancel: LinearLayout
    private lateinit var llContinue: LinearLayout
    private lateinit var text1: TextView
    private lateinit var text2: TextView
    private lateinit var txtVisitCost: RobotoTextview


    /**
     * Request code for the thumbnail camera intent from dispatchTakePictureIntent. Its result is
     * read from the "data" extra in onActivityResult.
     */
    val REQUEST_IMAGE_CAPTURE = 1

    /**
     * Order matters here. findViews must run before any view is used, and patientVerification must
     * be parsed before getVisitCost, which reads practiceId with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit_details)
        // Binds the lateinit views and wires the spinner listener and input filters.
        findViews()
        chatAndVisitViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectChatAndVisitViewModelFactory() as ViewModelProvider.Factory
            )
                .get(
                    ChatAndVisitViewModel::class.java
                )

        // A missing or non-String extra falls back to an empty string before Gson parses it.
        patientVerification = gson.fromJson(
            intent?.extras?.get(
                "PatientVerificationData"
            ) as? String ?: "", PatientVerificationResponse::class.java
        )

        // The three loads below run concurrently. Each one shows or hides indeterminateBar on its
        // own, so the bar can be hidden by whichever load finishes first.
        getVisitCost()

        populateComplaintsSpinner()

        // Hides the keyboard and then opens the photo source dialog. If permissions are missing,
        // the request is made and the dialog is opened later from onRequestPermissionsResult.
        txtAddPhoto.setOnClickListener {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // When nothing has focus, a new View stands in. That view is not attached, so its
            // window token is null.
            imm?.hideSoftInputFromWindow(
                (this.currentFocus
                    ?: View(this)
                        ).windowToken, 0
            )
            // The call returns false after it has started an asynchronous permission request, so
            // nothing else happens in this click.
            if (checkAndRequestPermissions()) {
                // The cap of three matches the three image slots; a fourth attempt only shows the
                // localized limit message.
                if (photos.size < 3)
                    promptPhotoSource()
                else {
                    AlertHelper.showMessageWithOkDismissButton(
                        this, App.hashMap[resources.getString(R.string.uploadUpTo3Photos)]!!
                    )
                }
            }
        }

        // The profile result fills visit.id and the address fields used later by sendTrackSession
        // and requestVisit.
        getVisitParentProfile()
        // All three delete views share deleteImage, which tells them apart by the view's tag.
        txtDel1.setOnClickListener {
            deleteImage(it)
        }

        txtDel2.setOnClickListener {
            deleteImage(it)
        }
        txtDel3.setOnClickListener {
            deleteImage(it)
        }

        // Asks for confirmation before cancelling through the view model.
        llCancel.setOnClickListener {
            cancelVisit()
        }
        // Weight is the only field checked here. A non-blank weight starts downloadInfo, which
        // enqueues a network call and returns at once.
        llContinue.setOnClickListener {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(
                (this.currentFocus
                    ?: View(this)
                        ).windowToken, 0
            )
            // isBlank treats text made only of spaces as empty, so "   " also shows the toast.
            if (editCurrentWeight.text.toString().isBlank()) {
                Toast.makeText(
                    this,
                    App.hashMap[resources.getString(R.string.pleaseEnterTheWeight)],
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                downloadInfo()
            }

        }

        // Replaces the field titles and button labels with the localized texts held in
        // App.hashMap.
        if (App.hashMap != null) {
            findViewById<CustomCompoundSpinner>(R.id.compoundComplaintSpinner)
                .textViewTitle.text =
                App.hashMap[resources.getString(R.string.cHIEFCOMPLAINT)]
            findViewById<CustomCompoundEditTextRequired>(R.id.compoundCurrentWeight)
                .textViewTitle.text =
                App.hashMap[resources.getString(R.string.currentWeight)]
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentTemp)
                .textViewTitle.text =
                App.hashMap[resources.getString(R.string.currentTemperature)]

            findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentMedication)
                .textViewTitle.text =
                App.hashMap[resources.getString(R.string.currentMeds)]
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundSymptoms).textViewTitle.text =
                App.hashMap[resources.getString(R.string.additionalSymptoms)]
            txtAddPhoto.text =
                App.hashMap[resources.getString(R.string.addPhoto)]

            // The same delete label is used for all three photo slots.
            txtDel1.text = App.hashMap[resources.getString(R.string.delete)]
            txtDel2.text = App.hashMap[resources.getString(R.string.delete)]
            txtDel3.text = App.hashMap[resources.getString(R.string.delete)]
            text1.text = App.hashMap[resources.getString(R.string.cancel)]
            text2.text = App.hashMap[resources.getString(R.string.continueNew)]
        }
    }

    /**
     * Requests READ_MEDIA_IMAGES on API 33 and higher and WRITE_EXTERNAL_STORAGE below that,
     * through Dexter on the calling thread.
     */
    private fun manageSetting() {
        Dexter.withActivity(this@VisitDetailsActivity).withPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.Manifest.permission.READ_MEDIA_IMAGES
            } else {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        ).withListener(object : MultiplePermissionsListener {
            // Only a permanent denial causes a reaction, a dialog that leads to the app settings.
            // Granted or ordinarily denied results produce no further step.
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                report.areAllPermissionsGranted()
                // A permanent denial means the system no longer shows its prompt, so the settings
                // screen is the only way left to grant the permission.
                if (report.isAnyPermissionPermanentlyDenied) {
                    val builder = AlertDialog.Builder(
                        this@VisitDetailsActivity
                    ).setTitle("Permissions Required").setMessage(
                        "You have forcefully denied required permissions to find duplicate files. Please open settings, go to permissions, and allow them."
                    )
                    // Opens this app's details page in system settings, using a "package" URI
                    // built from packageName.
                    builder.setPositiveButton(
                        "Settings"
                    ) { dialog, id ->
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                        // NEW_TASK lets the settings screen start as its own task from the
                        // dialog's click handler.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }.setNegativeButton(
                        "Cancel"
                    ) { dialog, id -> }.setCancelable(false).create().show()
                }
            }

            // Continues the request without showing any rationale of its own.
            override fun onPermissionRationaleShouldBeShown(
                permissions: MutableList<PermissionRequest>?, token: PermissionToken
            ) {
                token.continuePermissionRequest()
            }
        }).onSameThread().check()
    }

    /**
     * Sent as-is by sendTrackSession. The code shown here only reads it there and never assigns
     * it.
     */
    var internetSpeed: Int = 0
    var startTime: Long = 0
    var endTime: Long = 0


    /**
     * A single client instance is reused for every speed probe made by downloadInfo.
     */
    private val nclient = OkHttpClient()


    /**
     * Sent unchanged in the TrackConnection record and starts out as an empty string.
     */
    var signalType = ""
    /**
     * Records startTime and then enqueues a GET request. OkHttp runs it on its own threads, and
     * DownloadInfoCallback receives the counter and this activity.
     */
    private fun downloadInfo() {
        // The counter starts at 10 and is handed to the callback by reference, so the callback
        // sees and changes the same element.
        val k = Ref.IntRef()
        k.element = 10
        val request: Request = Request.Builder().url("https://www.google.com/").build()
        // The wall-clock start of the request, in milliseconds, which a later step can measure
        // against.
        startTime = System.currentTimeMillis()
        nclient.newCall(request)
            .enqueue(DownloadInfoCallback(k, this))
    }


    /**
     * Posts the current connection metrics for the visit and shows the progress bar until the call
     * finishes.
     */
    fun sendTrackSession() {
        indeterminateBar.visibility = View.VISIBLE
        val trackConnection = TrackConnection()
        trackConnection.visitId = visit.id
        trackConnection.signalType = signalType
        trackConnection.userIdentityId = visit.userIdentityId
        trackConnection.internetSpeed = internetSpeed
        // The SDK level is appended to a fixed prefix, so API 33 gives "android-2.31.0-33".
        trackConnection.deviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        disposable.add(
            symptomsViewModel.trackConnection(trackConnection).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { integer ->
                    indeterminateBar.visibility = View.INVISIBLE

                    // Only a response equal to 1 logs TRUE. Null or any other number logs FALSE,
                    // and neither outcome changes the UI beyond hiding the bar.
                    if (integer != null && integer == 1) {
                        Timber.i("TRUE")
                    } else {
                        Timber.i("FALSE")
                    }
                }
            ) { throwable ->
                indeterminateBar.visibility = View.INVISIBLE
                Timber.i(throwable)
            })
    }

    /**
     * Shows a simple info dialog with a single OK button that cancels it.
     */
    fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(msg)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayTamp)]!!) { dialog, which ->
                dialog.cancel()
            }.create().show()
    }

    /**
     * The Yes button sends cancelVisit for the current visit. The work runs on io and the result
     * comes back on the main thread.
     */
    private fun cancelVisit() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]!!) { dialog, which ->
                disposable.add(chatAndVisitViewModel.cancelVisit(visit).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribeOn(Schedulers.io())
                    .subscribe({
                        // After a successful cancel, the user goes to LoginActivity and this
                        // screen closes.
                        dialog.dismiss()
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }, {
                        // On failure, a non-cancelable dialog offers Try Again or Cancel.
                        android.app.AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.info)]!!).setCancelable(false)
                            .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                            .setPositiveButton(App.hashMap[resources.getString(R.string.tryagain)]!!) { d, _ ->
                                d.dismiss()
                                // Try Again calls this method again, so the user first sees the
                                // confirmation dialog once more.
                                cancelVisit()
                            }.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dd, _ ->
                                dd.dismiss()
                            }
                            .create()
                            .show()

                    }))
            }.setNegativeButton(App.hashMap[resources.getString(R.string.no)]!!) { dialog, which ->
                dialog.dismiss()
            }.create().show()
    }

    /**
     * Loads the parent details and copies them into visit. retry(2) allows up to three attempts
     * before the error branch hides the bar.
     */
    private fun getVisitParentProfile() {
        indeterminateBar.visibility = View.VISIBLE

        // The retries are placed after observeOn, and the upstream is subscribed on io for each
        // attempt.
        disposable.add(userListViewModel.getUserParentDetails().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                indeterminateBar.visibility = View.GONE
                // Nullable fields turn into the text "null" through toString, not into a null
                // value.
                visit.address = it.address.toString()
                visit.userChannelId = it.userChannelId.toString()
                visit.physicianNameAndTitle = it.physicianName.toString()
                visit.currentState = it.state.toString()
                visit.city = it.city.toString()
                // This id is the one sendTrackSession reports. requestVisit may replace it with
                // the decoded LoginActivity.visitId.
                visit.id = it.id
            }, {
                indeterminateBar.visibility = View.GONE
            })
        )

    }

    /**
     * Assembles the visit from patientVerification, the decoded visit id and the form fields, then
     * sends it through updateVisit. On success it moves to ChatAndVisitActivity.
     */
    fun requestVisit() {
        // Called first, so the tracking record carries visit.id and userIdentityId as they are
        // before the assignments below.
        sendTrackSession()
        // The !! on each of these four fields throws NullPointerException if the verification data
        // lacks it.
        visit.physicianUserIdentityId = patientVerification.physicianUserIdentityId!!.trim()
        visit.userIdentityId = patientVerification.userIdentityId!!.trim()
        visit.practiceId = patientVerification.practiceId!!
        visit.patientId = patientVerification.patientId!!
        // A null first or last name is written into the string as the text "null".
        visit.parentName = patientVerification.firstName + " " + patientVerification.lastName

        // LoginActivity.visitId is Base64-decoded and parsed as an Int. An empty decoded string
        // keeps visit.id, and non-numeric text makes toInt throw.
        String(Base64.getDecoder().decode(LoginActivity.visitId))
            .takeIf { it.isNotEmpty() }?.toInt()?.apply { visit.id = this }

        // With no selection, both complaint fields stay null.
        visit.primaryComplaintId = selectedComplaint?.primaryComplaintId?.toInt()
        visit.primaryComplaintName = selectedComplaint?.value
        visit.currentWeight = editCurrentWeight.text.toString().trim()
        visit.currentTemp = editCurrentTemp.text.toString().trim()
        visit.currentMedications = editCurrentMedications.text.toString().trim()
        visit.symptoms = editAdditional.text.toString().trim()
        // The token arrives asynchronously. parentDeviceId is set only when the callback runs,
        // which can be after updateVisit has already read the visit below.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            visit.parentDeviceId =
                if (task.isSuccessful) task.result ?: "" else ""
        })
        // Uses the same device string format as the tracking record.
        visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        // The logged JSON shows status 99, while the request itself is sent with status 1 and
        // consent set.
        visit.statusId = 99
        Timber.i("Visit Request: " + Gson().toJson(visit))
        visit.statusId = 1
        visit.consentAccepted = true
        // Timestamps the request with the local time converted by getLocalDateTimeInUtc.
        visit.localDateTime = getLocalDateTimeInUtc()
        indeterminateBar.visibility = View.VISIBLE
        disposable.add(symptomsViewModel.updateVisit(visit).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    indeterminateBar.visibility = View.INVISIBLE
                    // The response, not the local visit, supplies the tokens and channel ids for
                    // the next screen. The verification data is passed on again as JSON.
                    startActivity(Intent(this, ChatAndVisitActivity::class.java).apply {
                        putExtra(WaitingActivity.USER_TOKEN, it.parentToken)
                        putExtra(WaitingActivity.USER_DISPLAY_NAME, it.parentName)
                        putExtra(WaitingActivity.COMM_CHANNEL_ID, it.commChannelId)
                        putExtra(WaitingActivity.USER_CHANNEL_ID, it.userChannelId)
                        putExtra("isInstantInvite", true)
                        putExtra("VISIT_ARGUMENT", it)
                        putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                    })
                    // Finishing here keeps the details form out of the back stack once the visit
                    // has been submitted.
                    this@VisitDetailsActivity.finish()
                }, {
                    // On failure the user stays on the form with its inputs kept, so Continue can
                    // be pressed again.
                    indeterminateBar.visibility = View.INVISIBLE
                    Timber.i(it)
                    AlertHelper.showMessageWithOkDismissButton(
                        this,
                        App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                    )
                }))
    }

    /**
     * Reads complaints from the local database, binds them to the spinner and picks the initial
     * selection.
     */
    private fun populateComplaintsSpinner() {
        indeterminateBar.visibility = View.VISIBLE
        disposable.add(symptomsViewModel.getComplaintsFromDb().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe({ complaints ->
            indeterminateBar.visibility = View.GONE
            complaintList = complaints
            val adapter = ArrayAdapter(this, R.layout.new_simple_spinner_dropdown_item, complaints)
            spinnerChiefComplaint.adapter = adapter
            // A visit with both an appointment and a complaint reselects that complaint; any other
            // visit starts at the first item.
            if (visit.appointmentId != null && visit.primaryComplaintId != null) {
                // The search relies on Complaint equality with a probe built from the id and two
                // zeros. When nothing matches, lastIndexOf returns -1 and that value is passed to
                // setSelection.
                val index = complaints.lastIndexOf(
                    Complaint(visit.primaryComplaintId!!.toLong(), 0, 0)
                )
                spinnerChiefComplaint.setSelection(index)
            } else {
                // This branch sets selectedComplaint directly, in case setSelection(0) does not
                // trigger onItemSelected.
                selectedComplaint = complaints[0]
                spinnerChiefComplaint.setSelection(0)
            }
        }) {
            indeterminateBar.visibility = View.GONE
            AlertHelper.showMessageWithOkDismissButton(
                applicationContext,
                App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
            )
        })
    }

    /**
     * Maps the spinner position back to the loaded list. Position 2 selects complaintList[2].
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedComplaint = complaintList?.get(position)
    }

    /**
     * Falls back to the first complaint, or to null if the list has not loaded.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        selectedComplaint = complaintList?.get(0)
    }

    /**
     * Starts a camera intent without an output URI, so the result carries only the thumbnail
     * Bitmap in the "data" extra, which onActivityResult reads.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // When no camera app can handle the intent, the exception is caught and nothing else
            // happens.
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Gallery goes through openGallery's permission check, Camera uses the thumbnail intent, and
     * Neutral only closes the dialog.
     */
    private fun promptPhotoSource() {
        AlertDialog.Builder(this).setMessage(App.hashMap[resources.getString(R.string.selecttheimage)])
            .setPositiveButton(App.hashMap[resources.getString(R.string.gallery)]) { dialogInterface, i ->
                openGallery()
                dialogInterface.dismiss()
            }.setNegativeButton(App.hashMap[resources.getString(R.string.camera)]) { dialogInterface, _ ->
                dialogInterface.dismiss()
                dispatchTakePictureIntent()
            }.setNeutralButton(App.hashMap[resources.getString(R.string.cancel)]) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }.create().show()
    }

    /**
     * Asks the camera to write a full-size image to a temporary file exposed through FileProvider,
     * and keeps its URI in mFileUri.
     */
    private fun takePicture() {
        val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without a matching camera app, nothing is started.
        if (photoIntent.resolveActivity(packageManager) != null) {
            val photoFile = PathUtil.getTemporaryCameraFile()
            // The authority must equal packageName plus ".provider", as declared for the
            // FileProvider.
            mFileUri = FileProvider.getUriForFile(this, "$packageName.provider", photoFile)
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri)
            // On these older versions, the URI grant is attached by hand through ClipData so the
            // camera app may write to it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                photoIntent.clipData = ClipData.newRawUri("", mFileUri)
                photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            startActivityForResult(photoIntent, CAMERA)
        }
    }

    /**
     * Checks READ_MEDIA_IMAGES on API 33 and higher and READ_EXTERNAL_STORAGE below that.
     */
    private fun checkPermissionForReadExternalStorage(): Boolean {
        val result: Int = ActivityCompat.checkSelfPermission(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.Manifest.permission.READ_MEDIA_IMAGES
            } else {
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            }
        )

        return result == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Whatever shouldShowRequestPermissionRationale returns, the same single permission is
     * requested under READ_EXTERNAL_STORAGE_CODE.
     */
    private fun requestPermissionForReadExternalStorage() {
        if (shouldShowRequestPermissionRationale(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    android.Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }
            )
        ) {
            requestPermissions(
                arrayOf(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    } else {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                ), READ_EXTERNAL_STORAGE_CODE
            )
        } else {
            requestPermissions(
                arrayOf(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    } else {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                ), READ_EXTERNAL_STORAGE_CODE
            )
        }

    }

    /**
     * Without read permission, this only requests it, and the user must pick Gallery again once it
     * is granted.
     */
    private fun openGallery() {
        val result = checkPermissionForReadExternalStorage()
        if (!result) {
            requestPermissionForReadExternalStorage()
        } else {
            val galleryIntent = Intent()
            galleryIntent.type = "image/*"
            // Up to API 23 it uses ACTION_GET_CONTENT. Later versions use ACTION_OPEN_DOCUMENT,
            // and CATEGORY_OPENABLE limits results to content that can be opened as a stream.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                galleryIntent.action = Intent.ACTION_GET_CONTENT
            else {
                galleryIntent.action = Intent.ACTION_OPEN_DOCUMENT
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
            }
            // The chosen URI comes back in onActivityResult under MEDIA.
            startActivityForResult(Intent.createChooser(galleryIntent, "select Image"), MEDIA)
        }
    }


    /**
     * Deletes the server copy first. The photo leaves the list only after that succeeds; an error
     * leaves photos unchanged and shows nothing.
     */
    private fun deleteImage(v: View) {
        // The view's tag must be a numeric string that is a valid index into photos. Otherwise the
        // cast, the parse or the lookup throws.
        val col = (v.tag as String).toInt()
        val photo = photos[col]
        val deletePhoto = DeletePhoto()
        deletePhoto.fileName = photo.s3FileName
        // retry(2) gives up to three delete attempts.
        disposable.add(symptomsViewModel.deletePhoto(deletePhoto).retry(2).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Removal shifts later photos down. Deleting index 0 of three moves the others into
            // slots one and two, and the third slot is cleared.
            photos.removeAt(col)
            showImages()
        }) {

        })


    }

    /**
     * Clears all three slots and then refills them from photos in order, so the screen always
     * matches the list after an add or a delete.
     */
    private fun showImages() {
        txtDel1.visibility = View.GONE
        txtDel2.visibility = View.GONE
        txtDel3.visibility = View.GONE

        image1.setImageDrawable(null)
        image2.setImageDrawable(null)
        image3.setImageDrawable(null)
        // Indexes above 2 match no branch in the when and are not shown.
        for (i in photos.indices) {
            val photo = photos[i]
            when (i) {
                0 -> {
                    // Gallery photos load from their URI through Picasso. Camera photos have no
                    // URI, so their thumbnail Bitmap in path is set directly.
                    photo.photoLocalUri?.let {
                        Picasso.get().load(it).fit().centerInside().into(image1)
                    } ?: image1.setImageBitmap(photo.path)
                    txtDel1.visibility = View.VISIBLE
                }
                1 -> {
                    photo.photoLocalUri?.let {
                        Picasso.get().load(it).fit().centerInside().into(image2)
                    } ?: image2.setImageBitmap(photo.path)
                    txtDel2.visibility = View.VISIBLE
                }
                2 -> {
                    photo.photoLocalUri?.let {
                        Picasso.get().load(it).fit().centerInside().into(image3)
                    } ?: image3.setImageBitmap(photo.path)
                    txtDel3.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Returns true only when both the camera permission and the image-read permission are already
     * granted. Otherwise it requests the missing ones and returns false.
     */
    private fun checkAndRequestPermissions(): Boolean {
        // The order matters: camera is added first, so in onRequestPermissionsResult
        // grantResults[0] is the camera whenever both are requested.
        val listPermissionsNeeded: MutableList<String> = java.util.ArrayList<String>()
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(
                this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    android.Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Uses the same version split as the check above, so the requested name matches the
            // one tested.
            listPermissionsNeeded.add(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    android.Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }
            )
        }
        // One request covers all missing permissions; the outcome arrives under
        // PERMISSIONS_REQUEST_ALL.
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                PERMISSIONS_REQUEST_ALL
            )
            return false
        }
        return true
    }

    /**
     * Fetches the cost for the practice with up to three attempts. On success the label gets the
     * localized patient-responsibility text; errors leave the label unchanged.
     */
    private fun getVisitCost() {
        disposable.add(
            symptomsViewModel.getVisitCostByPracticeId(patientVerification.practiceId!!)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).retry(2)
                .subscribe({
                    txtVisitCost.text =
                        App.hashMap[resources.getString(R.string.patientresponsibility)]
                }) {

                })


    }

    /**
     * Binds the views, including the inner spinner and edit texts of the custom compound views,
     * and sets their input types and filters.
     */
    private fun findViews() {
        indeterminateBar = findViewById(R.id.indeterminateBar)
        llHeader = findViewById(R.id.llHeader)
        ivClose = findViewById(R.id.ivClose)
        spinnerChiefComplaint =
            findViewById<CustomCompoundSpinner>(R.id.compoundComplaintSpinner).spinner
        // The listener returns performClick's result, which marks the touch as handled.
        spinnerChiefComplaint.setOnTouchListener { _, event ->
            spinnerChiefComplaint.performClick()
        }
        // Routes selections to onItemSelected, which keeps selectedComplaint in step with the
        // spinner.
        spinnerChiefComplaint.onItemSelectedListener = this
        txtVisitCost = findViewById(R.id.txtVisitCost)
        editCurrentWeight =
            findViewById<CustomCompoundEditTextRequired>(R.id.compoundCurrentWeight).editText
        editCurrentTemp =
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentTemp).editText
        editCurrentMedications =
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentMedication).editText
        editAdditional =
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundSymptoms).editText
        // Weight and temperature accept decimal numbers only.
        editCurrentWeight.inputType =
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        editCurrentTemp.inputType =
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        // Both fields get the same DecimalDigitsInputFilter with arguments 5 and 1.
        editCurrentWeight.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 1))
        editCurrentTemp.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 1))
        editCurrentMedications.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        editAdditional.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        txtAddPhoto = findViewById(R.id.txtAddPhoto)
        image1 = findViewById(R.id.image1)
        image2 = findViewById(R.id.image2)
        image3 = findViewById(R.id.image3)
        txtDel1 = findViewById(R.id.txtDel1)
        txtDel2 = findViewById(R.id.txtDel2)
        txtDel3 = findViewById(R.id.txtDel3)
        text1 = findViewById(R.id.text1)
        text2 = findViewById(R.id.text2)
        dividerBottom = findViewById(R.id.dividerBottom)
        llCancel = findViewById(R.id.llCancel)
        llContinue = findViewById(R.id.llContinue)
    }

    /**
     * With two permissions requested, both must be granted to open the source dialog; with one,
     * that one must be granted. Any denial opens the settings prompt.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
            // grantResults follows the order of the requested array. If only the read permission
            // was missing, index 0 refers to it.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A size above 1 means camera and read were requested together, so index 1 is the
                // read permission.
                if (grantResults.size > 1) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        promptPhotoSource()
                    } else {
                        onPermissionsDenied()
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    promptPhotoSource()
                } else {
                    onPermissionsDenied()
                }
            } else {
                onPermissionsDenied()
            }
        }
    }


    /**
     * Encodes the bitmap as lossless PNG and then as Base64 text. It returns an empty string when
     * the PNG is over the size limit or encoding fails, and shows the size dialog in both cases.
     */
    private fun bitmapToString(bitmap: Bitmap): String {
        var result = ""
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 100 is passed, which PNG ignores because PNG is lossless.
            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                100,
                byteArrayOutputStream
            )
            // The size test uses integer division. 22,020,096 bytes gives 21, which is refused,
            // while 21,990,000 bytes gives 20, which is accepted.
            val byteArrayImage = byteArrayOutputStream.toByteArray()
            // images above 20 MB are not encoded
            result = if (byteArrayImage.size.toLong() / 1024 / 1024 > 20) {
                // The empty result tells callers to skip the upload.
                showErrorMessage()
                ""
            } else
                android.util.Base64.encodeToString(
                    byteArrayImage, android.util.Base64.DEFAULT
                )
        } catch (e: Exception) {
            showErrorMessage()
            e.printStackTrace()
        }
        return result
    }

    /**
     * Tells the user that the image is too large.
     */
    private fun showErrorMessage() {
        android.app.AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.sorry)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.pleasechooseimagesizelessthan20MB)]!!)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, which -> dialog.dismiss() }
            .create().show()
    }

    /**
     * Handles three cases: a gallery pick under MEDIA with data, a thumbnail photo under
     * REQUEST_IMAGE_CAPTURE with RESULT_OK, and MEDIA without data, which reopens the source
     * dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The resultCode is not checked here; a non-null data Intent alone leads to the upload.
        if (requestCode == MEDIA && data != null) {
            try {
                val uri = data.data
                // Any exception from path resolution or from createFileAndUpload, including a
                // failed visit id parse, is caught and printed, and no photo is added.
                val file = File(PathUtil.getPath(this, uri!!))
                createFileAndUpload(file, uri)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Both !! assume the thumbnail intent returned extras with a "data" Bitmap.
            val extras = data!!.extras
            // This Bitmap is a small thumbnail, because dispatchTakePictureIntent gave no output
            // URI.
            val imageBitmap = extras!!.get("data") as Bitmap
            val byteArrayOutputStream = ByteArrayOutputStream()
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val photo = Photo()
            // An empty Base64 result means the image was too large or encoding failed, so the
            // method returns without uploading.
            photo.data = bitmapToString(imageBitmap)
            if (photo.data.isNullOrEmpty()) return
            // Stored in filename as-is, without the data that follows it.
            photo.filename = "data:image/png;base64"
            // Throws if the decoded visit id is not numeric. An empty value keeps the visit's id.
            visit.id?.let { photo.visitId = it }
            String(Base64.getDecoder().decode(LoginActivity.visitId))
                .takeIf { it.isNotEmpty() }?.toInt()?.apply { photo.visitId = this }
            // A missing patientId is sent as 0.
            photo.patientId = patientVerification.patientId ?: 0
            // The progress bar is not shown here, yet both branches hide it and show the add-photo
            // button.
            symptomsViewModel.uploadPhoto(photo).toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        indeterminateBar.visibility = View.GONE
                        txtAddPhoto.visibility = View.VISIBLE
                        // The server's Photo is kept with the local Bitmap in path and a null URI,
                        // so showImages draws it with setImageBitmap.
                        it.apply {
                            photoLocalUri = null
                            path = imageBitmap
                            photos.add(this)
                            showImages()
                        }
                    }) {
                    indeterminateBar.visibility = View.GONE
                    txtAddPhoto.visibility = View.VISIBLE
                    AlertHelper.showMessageWithOkDismissButton(
                        this,
                        App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                    )
                }
        } else if (requestCode == MEDIA) {
            // A MEDIA result with no data, as when the picker is closed, brings the source dialog
            // back.
            promptPhotoSource()
        }
    }

    /**
     * Decodes the picked image and uploads it the same way as a camera photo. The server's Photo
     * is stored with the local URI so Picasso can redraw it.
     */
    private fun createFileAndUpload(file: File, uri: Uri) {
        // The bitmap is decoded from the URI through the content resolver.
        val bitmap = MediaStore.Images.Media.getBitmap(
            contentResolver, uri
        )
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val photo = Photo()
        // The file argument is not read in this method; the image data comes only from the decoded
        // bitmap.
        photo.data = bitmapToString(bitmap)
        // Stops without uploading when the bitmap was over the size limit or could not be encoded.
        if (photo.data.isNullOrEmpty()) return
        photo.filename = "data:image/png;base64"
        // There is no empty-value guard here: an empty decoded id makes toInt throw, and the catch
        // in onActivityResult drops the upload.
        photo.visitId = String(Base64.getDecoder().decode(LoginActivity.visitId)).toInt()

        photo.patientId = patientVerification.patientId ?: 0
        // The upload runs on io and the result is delivered on the main thread.
        symptomsViewModel.uploadPhoto(photo).toObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    indeterminateBar.visibility = View.GONE
                    txtAddPhoto.visibility = View.VISIBLE
                    // Clearing path makes showImages load this photo through Picasso from its URI.
                    it.apply {
                        photoLocalUri = uri
                        path = null
                        photos.add(this)
                        showImages()
                    }
                }) {
                indeterminateBar.visibility = View.GONE
                txtAddPhoto.visibility = View.VISIBLE
                AlertHelper.showMessageWithOkDismissButton(
                    this,
                    App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                )
            }
    }

    /**
     * Shown after a denied camera or storage permission. OK opens the app's settings page and
     * Cancel only closes the dialog.
     */
    private fun onPermissionsDenied() {
        android.app.AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.storageisnotenabled)]!!).setCancelable(false)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayTamp)]!!) { p0, p1 ->
                p0.dismiss()
                // Points to this app's details screen through a "package" URI built from
                // packageName.
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { p0, _ ->
                p0.dismiss()
            }.create()
            .show()
    }
}
