/*
 * Lets a patient enter insurance subscriber details and attach front and back photos of an
 * insurance card, either as step 3 of registration or as a standalone edit screen chosen by the
 * is_edit_mode extra. onCreate reads a UserParent and a JSON GetUserParentByUserIdentityIdResponse
 * from the intent, fills the form, loads stored card photos through ParentInfoViewModel and wires
 * the buttons. Photos come from the camera or gallery through onActivityResult. They are kept as
 * Base64 text in the shared photos object, front slot first, and showImages redraws them. Saving
 * uploads a complete photo pair when there is one, then, if the details section is shown, copies
 * the form into userParent and sends it with updateUser; registration mode then moves on to
 * EditPatientActivity, while edit mode closes. Every RxJava request here subscribes on the io
 * scheduler and delivers its result on the main thread.
 */
package com.renrovel.anytimetelemedicine.view.patient.registration

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.InsurancePhoto
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextDate
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.children.EditPatientActivity
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModelFactory
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

open class NewInsuranceActivity : AppCompatActivity() {

    private lateinit var txtTitle: TextView

    /**
     * Inner EditTexts of the compound widgets below, assigned in setupEts; they are lateinit, so
     * any access before setupEts runs throws.
     */
    private lateinit var etSubscriberName: EditText
    private lateinit var etSubscriberDao: EditText
    private lateinit var etInsuranceCompany: EditText
    private lateinit var etSubscriberIdNumber: EditText
    private lateinit var etSubscriberGroup: EditText
    /**
     * Card photos shared by the capture, display, delete and upload paths; frontImage and
     * backImage hold Base64 text, and an empty string means that slot is free. getInsurancePhoto
     * and deleteInsuranceImage replace the whole object with the server's reply.
     */
    private lateinit var photos: InsurancePhoto
    /**
     * Tappable add-photo area; its visibility also decides what registrationFab does.
     */
    private lateinit var lyAddDelete: LinearLayout
    private lateinit var tvWouldYouLike: TextView
    private lateinit var tvAddInsuranceImage: TextView
    private lateinit var btnYes: Button
    private lateinit var btnNo: Button
    private lateinit var text1: TextView
    private lateinit var text2: TextView
    private lateinit var text3: TextView

    private lateinit var llEnterTheDetails: LinearLayout
    private lateinit var llPhoto: LinearLayout
    /**
     * The visibility of llDetails, toggled by text2, decides whether uploadInsuranceImages goes on
     * to saveData or skips the form.
     */
    private lateinit var llDetails: LinearLayout
    /**
     * Each lazy view is looked up on first access, which only works after setContentView in
     * onCreate.
     */
    private val stepper by lazy { findViewById<CustomCompoundStepper>(R.id.stepper) }
    private val registrationFab by lazy { findViewById<ImageButton>(R.id.registrationFab) }
    private val backButton by lazy { findViewById<ImageButton>(R.id.backButton) }
    private val bSave by lazy { findViewById<Button>(R.id.bSave) }
    private val btnUpload by lazy { findViewById<Button>(R.id.btnUpload) }
    private val bClose by lazy { findViewById<ImageView>(R.id.bClose) }
    private val switchInsurance by lazy { findViewById<Switch>(R.id.switchInsurance) }
    private val txtTitleSection by lazy { findViewById<OpenSansTextView>(R.id.txtTitleSection) }
    private val tvDeleteInsuranceImage by lazy { findViewById<TextView>(R.id.tvDeleteInsuranceImage) }
    private val ivFrontImage by lazy { findViewById<ImageView>(R.id.ivFrontImage) }
    private val ivBackImage by lazy { findViewById<ImageView>(R.id.ivBackImage) }
    private val compoundSubscriberName by lazy { findViewById<CustomCompoundEditTextRequired>(R.id.compoundSubscriberName) }
    private val compoundSubscriberDao by lazy { findViewById<CustomCompoundEditTextDate>(R.id.compoundSubscriberDao) }
    private val compoundCompanyName by lazy { findViewById<CustomCompoundEditTextRequired>(R.id.compoundCompanyName) }
    private val compoundSubscriberId by lazy { findViewById<CustomCompoundEditTextRequired>(R.id.compoundSubscriberId) }
    private val compoundSubscriberGroup by lazy { findViewById<CustomCompoundOptionalEditText>(R.id.compoundSubscriberGroup) }
    private val registrationIndeterminateBar by lazy { findViewById<ProgressBar>(R.id.registrationIndeterminateBar) }
    private val footer by lazy { findViewById<ConstraintLayout>(R.id.footer) }
    private val scrollFooter by lazy { findViewById<ConstraintLayout>(R.id.scrollFooter) }
    /**
     * Read from the intent and forwarded unchanged to EditPatientActivity.
     */
    var isInstanInvite = false
    /**
     * Only set when the extra is present; it is forwarded with toString(), so a null value travels
     * as the text "null".
     */
    var userIdentityId: String? = null

    /**
     * Starts as an empty object, but onCreate replaces it with the Gson result, which can be null;
     * each hop to EditPatientActivity serializes it back to JSON.
     */
    private var getUserParentByUserIdentityIdResponse: GetUserParentByUserIdentityIdResponse? =
        GetUserParentByUserIdentityIdResponse()
    private val gson = Gson()

    var parentInfoViewModel: ParentInfoViewModel? = null
    /**
     * Created in onCreate and used only to delay finish() after an edit-mode save.
     */
    private lateinit var handler: Handler
    /**
     * Chosen by the is_edit_mode extra; true gives a plain edit screen with a save footer, false
     * gives the registration step layout.
     */
    private var isEditMode = false

    /**
     * Server date-time shape, e.g. "1985-07-04T10:00:00"; it is only parsed here, to feed the
     * display format below.
     */
    val apiDateFormat = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss")

    /**
     * Display and entry shape of the date of birth, e.g. the date above shows as "07/04/1985".
     */
    val standardDisplayFormat = SimpleDateFormat("MM/dd/yyyy")

    /**
     * A separate instance from standardDisplayFormat; parseDateString sets it to strict parsing.
     */
    val BIRTHDAY_FORMAT_PARSER = SimpleDateFormat("MM/dd/yyyy")

    /**
     * REQUEST_IMAGE_CAPTURE and MEDIA tag activity results read in onActivityResult;
     * PERMISSIONS_REQUEST_ALL and READ_EXTERNAL_STORAGE_CODE tag permission requests.
     */
    val REQUEST_IMAGE_CAPTURE = 1
    private val PERMISSIONS_REQUEST_ALL = 1988
    private val MEDIA = 2296
    private val READ_EXTERNAL_STORAGE_CODE = 23

    /**
     * Record being edited; getValues copies the form text into it, saveData sends it, and
     * previousStep carries it back.
     */
    private var userParent: UserParent = UserParent()

    /**
     * Holds the save, upload and delete subscriptions so onDestroy can cancel them together.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_new)
        txtTitle = findViewById(R.id.txtTitle)
        tvWouldYouLike = findViewById(R.id.tvWouldYouLike)
        tvAddInsuranceImage = findViewById(R.id.tvAddInsuranceImage)
        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)
        text1 = findViewById(R.id.text1)
        text2 = findViewById(R.id.text2)
        text3 = findViewById(R.id.text3)
        lyAddDelete = findViewById(R.id.lyAddDelete)
        llEnterTheDetails = findViewById(R.id.llEnterTheDetails)
        llPhoto = findViewById(R.id.llPhoto)
        llDetails = findViewById(R.id.llDetails)

        // ViewModel held in this activity's ViewModelStore and built by the factory that App
        // supplies.
        parentInfoViewModel = ViewModelProvider(
            viewModelStore, App.injectParentInfoViewModelFactory() as ParentInfoViewModelFactory
        )[ParentInfoViewModel::class.java]
        // Highlights insurance as the third step of the registration stepper.
        stepper.currentActiveStep = 3

        handler = Handler()

        // Required extra: casting a missing value to the non-null UserParent throws.
        userParent = intent.getSerializableExtra("user_parent") as UserParent
        isEditMode = intent.getBooleanExtra("is_edit_mode", false)
        val bundler = intent?.extras
        val dataValue = bundler?.get("getUserParentByUserIdentityIdResponse")

        // A missing or non-string extra becomes an empty string, for which Gson returns null, so
        // later uses of the response must check for null.
        val dataString = dataValue as? String ?: ""
        getUserParentByUserIdentityIdResponse =
            gson.fromJson(dataString, GetUserParentByUserIdentityIdResponse::class.java)
        isInstanInvite = intent.getBooleanExtra("isInstanInvite", false)
        if (intent.getStringExtra("userIdentityId") != null) {
            userIdentityId = intent.getStringExtra("userIdentityId")
        }
        photos = InsurancePhoto()
        // setupEts must run first: it assigns the lateinit EditTexts that setupSwitch,
        // populateData and the fill-in block further down all use.
        setupEts()
        // The switch listener is attached before any data is loaded, so that restoring noInsurance
        // = true through isChecked also clears and disables the fields.
        setupSwitch()
        // Starts the async fetch of stored card photos; they appear when it completes, whatever
        // state the form is in by then.
        getInsurancePhoto()

        // Next arrow in registration mode. With the photo area VISIBLE it runs the
        // upload-then-save chain; with it GONE it moves straight to EditPatientActivity; with it
        // INVISIBLE it asks the user to add a photo.
        registrationFab.setOnClickListener {
            if (lyAddDelete.visibility == View.VISIBLE) {
                uploadInsuranceImages()
            } else if (lyAddDelete.visibility == View.GONE) {
                val intent = Intent(this, EditPatientActivity::class.java)
                intent.putExtra(
                    "getUserParentByUserIdentityIdResponse",
                    Gson().toJson(getUserParentByUserIdentityIdResponse)
                )
                intent.putExtra("isInstanInvite", isInstanInvite)
                intent.putExtra(
                    "userIdentityId",
                    userIdentityId.toString()
                )
                intent.putExtra("REG_MODE", true)
                startActivity(intent)
            } else {
                showMessage(App.hashMap[resources.getString(R.string.clickAddPhoto)] as String)
            }
        }

        // The third branch can never run, because the switch is either checked or not. When
        // unchecked, this uploads photos and/or saves the details. When checked, "no insurance" is
        // chosen and saved through saveData.
        bSave.setOnClickListener {
            if (!switchInsurance.isChecked) {
                uploadInsuranceImages()
            } else if (switchInsurance.isChecked) {
                saveData()
            } else {
                showMessage(App.hashMap[resources.getString(R.string.clickAddPhoto)] as String)
            }
        }

        backButton.setOnClickListener {   // Previous
            previousStep()
        }

        // Re-reads user_parent and fills the form from it when the extra is present.
        if (intent.hasExtra("user_parent")) {
            userParent = intent.getSerializableExtra("user_parent") as UserParent
            populateData()
        }

        // Edit mode swaps the registration controls for a plain close. In registration mode the
        // close icon acts as skip: after confirmation it opens PatientActivity and finishes this
        // screen.
        if (isEditMode) {
            setNotRegistrationMode()
        } else {
            bClose.visibility = View.VISIBLE // Skip
            bClose.setOnClickListener {
                AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.info)])
                    .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttoskipthisstep)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { _, _ ->
                        val intent = Intent(this, PatientActivity::class.java)
                        startActivity(intent)
                        finish()
                    }.setNegativeButton(
                        App.hashMap[resources.getString(R.string.no)]
                    ) { dialog, _ -> dialog.dismiss() }.create().show()
            }
        }


        lyAddDelete.setOnClickListener{
            // The keyboard is hidden first so it does not sit over the chooser dialog;
            // currentFocus can be null, and then a new View is created so the call still has a
            // view to take a token from.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            var view: View? = this.currentFocus

            if (view == null) {
                view = View(this)
            }
            imm?.hideSoftInputFromWindow(view.windowToken, 0)


            // Both camera and image-read permission must be held. When one is missing,
            // checkAndRequestPermissions asks for it, and onRequestPermissionsResult shows the
            // chooser once both are granted.
            if (checkAndRequestPermissions()) {
                // carry on the normal flow, as the case of  permissions  granted.
                if(photos.frontImage.isNotEmpty() &&  photos.backImage.isNotEmpty()) {
                    showMessage(App.hashMap[resources.getString(R.string.uploadupto2photos)] as String)
                }else{
                    promptPhotoSource()
                }
            }
        }

        // With both photos, the server copy is deleted and the server's reply redraws the views.
        // With only the front photo, it is cleared locally and no request is sent.
        tvDeleteInsuranceImage.setOnClickListener {
            if(photos.frontImage.isNotEmpty() &&  photos.backImage.isNotEmpty()) {
                deleteInsuranceImage()
            }else if(photos.frontImage.isNotEmpty()){
                photos.frontImage = ""
                showImages()
            }
        }

        // Reveals the photo area and the prompt for typing the details instead.
        btnYes.setOnClickListener{
            lyAddDelete.visibility = View.VISIBLE
            llEnterTheDetails.visibility = View.VISIBLE
        }
        // Toggles the detail fields; their visibility later decides whether saving includes the
        // form.
        text2.setOnClickListener{
            if(llDetails.visibility == View.VISIBLE)
                llDetails.visibility = View.GONE
            else
                llDetails.visibility = View.VISIBLE
        }
        // Skips insurance and moves on to EditPatientActivity in registration mode without saving
        // anything from this screen.
        btnNo.setOnClickListener{
            val intent = Intent(this, EditPatientActivity::class.java)
            intent.putExtra(
                "getUserParentByUserIdentityIdResponse",
                Gson().toJson(getUserParentByUserIdentityIdResponse)
            )
            intent.putExtra("isInstanInvite", isInstanInvite)
            intent.putExtra(
                "userIdentityId",
                userIdentityId.toString()
            )
            intent.putExtra("REG_MODE", true)
            startActivity(intent)
        }

        // Runs after populateData, so values from the response override those just taken from
        // userParent. Any exception, such as an unparseable date, is swallowed; the fields set
        // before it keep their text, and the date field keeps its earlier value.
        try {
            if (getUserParentByUserIdentityIdResponse != null) {
                // Compared with true, so a null noInsurance counts as false and the subscriber
                // fields are loaded.
                if (getUserParentByUserIdentityIdResponse!!.noInsurance == true) {
                    switchInsurance.isChecked = true
                } else {
                    etSubscriberName.setText(getUserParentByUserIdentityIdResponse!!.subscriberName)
                    etSubscriberGroup.setText(getUserParentByUserIdentityIdResponse!!.subscriberGroupNumber)
                    etInsuranceCompany.setText(getUserParentByUserIdentityIdResponse!!.subscriberInsuranceName)
                    etSubscriberIdNumber.setText(getUserParentByUserIdentityIdResponse!!.subscriberIdNumber)
                    // E.g. "1985-07-04T10:00:00" parses and is shown as "07/04/1985"; a null parse
                    // result sets no date text.
                    val date: Date? =
                        apiDateFormat!!.parse(getUserParentByUserIdentityIdResponse!!.subscriberDateOfBirth)
                    etSubscriberDao.setText(date?.let { standardDisplayFormat!!.format(it) })
                }
            }
        }catch (e : Exception){

        }

        // Visible labels come from the App.hashMap string table, looked up by the text of a
        // resource string; titles are upper-cased in the device locale.
        txtTitle.text = App.hashMap[resources.getString(R.string.registration)].toString().uppercase(Locale.getDefault())
        tvWouldYouLike.text = App.hashMap[resources.getString(R.string.goAheadInsurance)].toString()
        text1.text = App.hashMap[resources.getString(R.string.idLiketo)].toString()
        // The padding spaces keep the tappable middle phrase apart from text1 and text3 on either
        // side.
        text2.text = " ${App.hashMap[resources.getString(R.string.enterthedetails)]} "
        text3.text = App.hashMap[resources.getString(R.string.instead_)].toString()+"."
        val spannableString = SpannableString(App.hashMap[resources.getString(R.string.photoofcard)].toString())
        // The underline covers the whole phrase, from index 0 to its length.
        spannableString.setSpan(UnderlineSpan(), 0, App.hashMap[resources.getString(R.string.photoofcard)].toString().length, 0)
        tvAddInsuranceImage.text = spannableString
        btnYes.text = App.hashMap[resources.getString(R.string.yes)].toString().uppercase(Locale.getDefault())
        btnNo.text = App.hashMap[resources.getString(R.string.no)].toString().uppercase(Locale.getDefault())
        txtTitleSection.text = App.hashMap[resources.getString(R.string.insurance)]
        tvDeleteInsuranceImage.text = App.hashMap[resources.getString(R.string.delete_photo)]
        btnUpload.text = App.hashMap[resources.getString(R.string.uPLOAD)]
        bSave.text = App.hashMap[resources.getString(R.string.save)]
        compoundSubscriberName.textViewTitle.text = App.hashMap[resources.getString(R.string.subscriberName)].toString().uppercase(Locale.getDefault())
        compoundSubscriberDao.textViewTitle.text = App.hashMap[resources.getString(R.string.subscriberDOB)].toString().uppercase(Locale.getDefault())
        compoundCompanyName.textViewTitle.text = App.hashMap[resources.getString(R.string.insuranceCompanyName)].toString().uppercase(Locale.getDefault())
        compoundSubscriberId.textViewTitle.text = App.hashMap[resources.getString(R.string.subscriberIdNumber)].toString().uppercase(Locale.getDefault())
        compoundSubscriberGroup.textViewTitle.text = App.hashMap[resources.getString(R.string.subscriberGroupNumber)].toString().uppercase(Locale.getDefault())

    }

    //Set captured image to view.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera result: the Bitmap arrives in the "data" extra. Slots fill in order, front first,
        // then back; when both are already full the result is ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if(photos.frontImage.isEmpty()){
                var bitmap: Bitmap? = null
                bitmap = data?.extras?.get("data") as Bitmap?
                photos.frontImage = bitmapToString(bitmap!!)
                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                // The file name field holds a data-URL prefix, not a path; it is paired with the
                // Base64 text stored in frontImage.
                photos.frontFileName = "data:image/png;base64"
                ivFrontImage.setImageBitmap(bitmap)
                ivFrontImage.visibility = View.VISIBLE
                // llPhoto is shown together with the front image, since the back slot is only
                // filled after the front one.
                llPhoto.visibility = View.VISIBLE
                tvDeleteInsuranceImage.visibility = View.VISIBLE
            }else if(photos.frontImage.isNotEmpty() && photos.backImage.isEmpty()){
                var bitmap: Bitmap? = null
                bitmap = data?.extras?.get("data") as Bitmap?
                photos.backImage = bitmapToString(bitmap!!)

                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                photos.backFileName = "data:image/png;base64"
                ivBackImage.setImageBitmap(bitmap)
                ivBackImage.visibility = View.VISIBLE
                tvDeleteInsuranceImage.visibility = View.VISIBLE
            }
        } else if (requestCode == MEDIA && data != null) {
            var bitmap: Bitmap? = null
            if(photos.frontImage.isEmpty()) {
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data)
                photos.frontImage = bitmapToString(bitmap!!)
                // bitmapToString returns an empty string when the PNG is over the limit or
                // encoding fails; the slot then stays free and an error dialog is shown.
                if (photos.frontImage.isEmpty()) {
                    showErrorMessage()
                } else {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    photos.frontFileName = "data:image/png;base64"
                    ivFrontImage.setImageBitmap(bitmap)
                    ivFrontImage.visibility = View.VISIBLE
                    llPhoto.visibility = View.VISIBLE
                    tvDeleteInsuranceImage.visibility = View.VISIBLE
                }
            }else if(photos.frontImage.isNotEmpty() && photos.backImage.isEmpty()){
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data)
                photos.backImage = bitmapToString(bitmap!!)
                if (photos.backImage.isEmpty()) {
                    showErrorMessage()
                } else {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    photos.backFileName = "data:image/png;base64"
                    ivBackImage.setImageBitmap(bitmap)
                    ivBackImage.visibility = View.VISIBLE
                }
            }
            // Links the photo set to the parent record so that an upload carries the parent's id.
            photos.userParentId = userParent.id
        }
    }

    //region Insurance

    private fun checkPermissionForReadExternalStorage(): Boolean {
        // API 33 and up check READ_MEDIA_IMAGES; lower levels check READ_EXTERNAL_STORAGE.
        val result: Int = ContextCompat.checkSelfPermission(
            this,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionForReadExternalStorage() {
        // Whether or not a rationale would be shown, the image-read permission for this API level
        // is requested with READ_EXTERNAL_STORAGE_CODE.
        if (shouldShowRequestPermissionRationale(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            requestPermissions(
                arrayOf(if (Build.VERSION.SDK_INT < 33) android.Manifest.permission.READ_EXTERNAL_STORAGE else android.Manifest.permission.READ_MEDIA_IMAGES),
                READ_EXTERNAL_STORAGE_CODE
            )
        } else {
            requestPermissions(
                arrayOf(if (Build.VERSION.SDK_INT < 33) android.Manifest.permission.READ_EXTERNAL_STORAGE else android.Manifest.permission.READ_MEDIA_IMAGES),
                READ_EXTERNAL_STORAGE_CODE
            )
        }
    }

    private fun openGallery() {
        // Without image-read permission, this only asks for it; onRequestPermissionsResult handles
        // only PERMISSIONS_REQUEST_ALL, so the user has to choose the gallery again after
        // granting.
        if (!checkPermissionForReadExternalStorage()) {
            requestPermissionForReadExternalStorage()
        } else {
            val intent = Intent()
            intent.type = "image/*"
            // API 23 and below use ACTION_GET_CONTENT; newer levels use ACTION_OPEN_DOCUMENT with
            // CATEGORY_OPENABLE, so the picked Uri can be opened through the content resolver. The
            // pick comes back under the MEDIA code.
            if (Build.VERSION.SDK_INT <= 23) {
                intent.action = Intent.ACTION_GET_CONTENT
            } else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(Intent.createChooser(intent, "select Image"), MEDIA)
        }
    }

    private fun getInsurancePhoto() {
        // retry(2) resubscribes up to two times after an error, so the request is tried at most
        // three times before the error handler hides the progress bar. Success replaces photos
        // with the server's copy and redraws it through showImages.
        registrationIndeterminateBar.visibility = View.VISIBLE
        parentInfoViewModel?.let { viewModel ->
            viewModel.getInsurancePhoto().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({ it ->
                    registrationIndeterminateBar.visibility = View.GONE
                    photos = it
                    showImages()
                }, {
                    registrationIndeterminateBar.visibility = View.GONE
                })
        }
    }

    private fun previousStep() {
        // Copies the current form text into userParent first so it travels back to
        // RegClinicianActivity; this screen then finishes, so it is not left in the back stack.
        getValues()
        val intent = Intent(this, RegClinicianActivity::class.java)
        intent.putExtra("user_parent", userParent)
        startActivity(intent)
        finish()
    }

    private fun saveData() {
        // noInsurance is taken from the switch before validation, so a checked switch passes
        // validateData at once and saves empty subscriber fields, which setupSwitch cleared.
        userParent.noInsurance = switchInsurance.isChecked

        if (!validateData()) {
            return
        }

        registrationIndeterminateBar.visibility = View.VISIBLE
        // The footer is hidden while the request runs. Failure and registration-mode success show
        // it again; edit-mode success finishes the screen instead.
        footer.visibility = View.GONE

        // updateUser sends the whole userParent; the returned parent is stored through
        // saveUserData before any navigation.
        disposable.add(parentInfoViewModel!!.updateUser(userParent).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ parent ->
                parentInfoViewModel!!.saveUserData(parent)
                registrationIndeterminateBar.visibility = View.GONE

                if (isEditMode) {
                    Snackbar.make(footer, App.hashMap[resources.getString(R.string.dataSaved)] as String, Snackbar.LENGTH_LONG).show()

                    // The delay lets the saved snackbar be read before the screen closes: 1500L is
                    // 1.5 seconds.
                    handler.postDelayed({ finish() }, 1500L)
                } else {
                    // Registration mode moves on to the next step with the same extras as the
                    // other exits; this activity stays in the back stack.
                    footer.visibility = View.VISIBLE
                    val intent = Intent(this, EditPatientActivity::class.java)
                    intent.putExtra("REG_MODE", true)
                    intent.putExtra(
                        "getUserParentByUserIdentityIdResponse",
                        Gson().toJson(getUserParentByUserIdentityIdResponse)
                    )
                    intent.putExtra("isInstanInvite", isInstanInvite)
                    intent.putExtra(
                        "userIdentityId",
                        userIdentityId.toString()
                    )
                    startActivity(intent)
                }
            }, {
                footer.visibility = View.VISIBLE
                registrationIndeterminateBar.visibility = View.GONE
                showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)] as String)
            })
        )

    }

    private fun setNotRegistrationMode() {
        txtTitle.text = "INSURANCE"
        // Edit mode hides the stepper, back arrow, section title and next arrow, shows the scroll
        // footer that holds the save button, and makes close simply finish.
        txtTitleSection.visibility = View.GONE
        backButton.visibility = View.GONE
        registrationFab.visibility = View.GONE
        scrollFooter.visibility = View.VISIBLE
        stepper.visibility = View.GONE
        bClose.visibility = View.VISIBLE
        bClose.setOnClickListener {
            finish()
        }
    }

    // Show select photo source
    private fun promptPhotoSource() {
        // Three-way dialog: gallery goes through openGallery's permission check, camera starts
        // capture directly, and cancel closes it. The !! on each label throws if that key is
        // missing from App.hashMap.
        AlertDialog.Builder(this).setMessage(App.hashMap[resources.getString(R.string.selecttheimage)]!!)
            .setPositiveButton(App.hashMap[resources.getString(R.string.gallery)]!!) { _, _ ->
                openGallery()
            }.setNegativeButton(App.hashMap[resources.getString(R.string.camera)]!!) { _, _ ->
                dispatchTakePictureIntent()
            }.setNeutralButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The result returns through onActivityResult under REQUEST_IMAGE_CAPTURE; if no app
        // handles ACTION_IMAGE_CAPTURE, the exception is caught and the tap has no effect.
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
        }
    }

    //endregion

    private fun populateData() {
        // Same mapping as the response block in onCreate, read from userParent instead; any
        // exception ends the fill silently and keeps whatever was already set.
        try {
            if (userParent.noInsurance == true) {
                switchInsurance.isChecked = true

            } else {
                etSubscriberName.setText(userParent.subscriberName)
                etSubscriberGroup.setText(userParent.subscriberGroupNumber)
                etInsuranceCompany.setText(userParent.subscriberInsuranceName)
                etSubscriberIdNumber.setText(userParent.subscriberIdNumber)

                val date: Date? = apiDateFormat!!.parse(userParent.subscriberDateOfBirth)

                etSubscriberDao.setText(date?.let { standardDisplayFormat!!.format(it) })
            }
        }catch (e : Exception){

        }
    }

    private fun setupSwitch() {
        // Checking clears all five fields and disables them; unchecking only re-enables them, so
        // cleared text is not restored.
        switchInsurance.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                etSubscriberName.setText("")
                etSubscriberDao.setText("")
                etSubscriberGroup.setText("")
                etInsuranceCompany.setText("")
                etSubscriberIdNumber.setText("")
            }
            etSubscriberName.isEnabled = !isChecked
            etSubscriberDao.isEnabled = !isChecked
            etSubscriberGroup.isEnabled = !isChecked
            etInsuranceCompany.isEnabled = !isChecked
            etSubscriberIdNumber.isEnabled = !isChecked
        }

    }

    /**
     * Parses MM/dd/yyyy strictly and falls back to the current date and time when parsing fails,
     * e.g. "02/30/1990" is rejected and the Calendar stays at now.
     */
    fun parseDateString(date: String?): Calendar {
        val cal = Calendar.getInstance()

        // Set on every call; with lenient parsing, "13/01/1990" would roll over into January 1991
        // instead of failing.
        BIRTHDAY_FORMAT_PARSER.isLenient = false
        try {
            BIRTHDAY_FORMAT_PARSER.parse(date)?.let { cal.time = it }
        } catch (e: ParseException) { }

        return cal
    }

    private fun isDateValid(dateString : String) : Boolean{

        // Accepts years from 1900 through last year. Unparseable text yields the current year and
        // so fails the second test, e.g. "ab/cd/efgh"; a real date in the current year fails too,
        // while "07/04/1985" gives 1985 and passes.
        val birthdayDateCal = parseDateString(dateString)
        val birthdayDateYear = birthdayDateCal[Calendar.YEAR]

        val currentCal = Calendar.getInstance()
        val currentYear = currentCal[Calendar.YEAR]

        return 1900 <= birthdayDateYear  && birthdayDateYear < currentYear
    }

    private fun validateData(): Boolean {
        // Copies the form into userParent first, then checks in a fixed order and reports only the
        // first problem: name, date of birth, company, ID number, then the date range. The group
        // number is not checked. A checked no-insurance switch skips all checks.
        getValues()
        if (switchInsurance.isChecked) {
            return true
        } else if (userParent.subscriberName.isNullOrBlank()) {
            // These messages look up the string-table keys directly, not through resource strings
            // as elsewhere in this class.
            showMessage(App.hashMap["subscribername"] as String)
            return false
        } else if (userParent.subscriberDateOfBirth.isNullOrBlank()) {
            showMessage(App.hashMap["subscriberdateofbirth"] as String)
            return false
        } else if (userParent.subscriberInsuranceName.isNullOrBlank()) {
            showMessage(App.hashMap["subscribercompanyname"] as String)
            return false
        } else if (userParent.subscriberIdNumber.isNullOrBlank()) {
            showMessage(App.hashMap["subscriberid"] as String)
            return false
        } else if (!isDateValid(etSubscriberDao.text.toString())) {
            // The field gets an inline error mark and a short toast instead of the dialog used for
            // the other checks.
            etSubscriberDao.error = App.hashMap["InvalidDate"]
            Toast.makeText(applicationContext, App.hashMap["enterDateofBirth"], Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun showMessage(value: String) {
        // Info dialog with one dismiss button, used for validation messages and request failures.
        AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(value)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun getValues() {
        // Each field is trimmed, so an all-blank entry becomes an empty string, which validateData
        // treats as missing.
        userParent.subscriberName = etSubscriberName.text.trim().toString()
        userParent.subscriberDateOfBirth = etSubscriberDao.text.trim().toString()
        userParent.subscriberInsuranceName = etInsuranceCompany.text.trim().toString()
        userParent.subscriberIdNumber = etSubscriberIdNumber.text.trim().toString()
        userParent.subscriberGroupNumber = etSubscriberGroup.text.trim().toString()
    }

    private fun setupEts() {

        // Unwraps the EditTexts from the compound widgets; only the date widget's editText needs
        // an explicit cast.
        etSubscriberName = compoundSubscriberName.editText
        etSubscriberDao = compoundSubscriberDao.editText as EditText
        etInsuranceCompany = compoundCompanyName.editText
        etSubscriberIdNumber = compoundSubscriberId.editText
        etSubscriberGroup = compoundSubscriberGroup.editText


        // Inserts the "/" separators of the MM/dd/yyyy date while typing
        etSubscriberDao.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Adds a slash when the text reaches 2 or 5 characters, e.g. "12" becomes "12/"
                // and "12/31" becomes "12/31/". before == 0 limits this to insertions, so deleting
                // back over a slash does not add it again. The setText call fires this listener
                // again with length 3 or 6, which matches neither test, so it does not loop.
                val textLength = s.toString().length
                if (textLength == 2 && before == 0) {
                    etSubscriberDao.setText("$s/")
                    // The cursor is moved to the end so typing continues after the inserted slash.
                    etSubscriberDao.setSelection(etSubscriberDao.text.toString().length)
                }
                if (textLength == 5 && before == 0) {
                    etSubscriberDao.setText("$s/")
                    etSubscriberDao.setSelection(etSubscriberDao.text.toString().length)
                }
            }
        })
    }


    override fun onDestroy() {
        // Cancels pending save, upload and delete subscriptions so their callbacks do not touch
        // views of a destroyed activity.
        disposable.dispose()
        super.onDestroy()
    }

    private fun bitmapToString(bitmap: Bitmap): String {
        // Encodes the bitmap as PNG (the quality value does not apply to PNG) and returns Base64
        // with default flags, or an empty string when the PNG is too large or compression throws,
        // in which case the error dialog is shown first.
        var photo: String = ""
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            val byteCount = (byteArray.size).toLong()

            // Integer division truncates: 22,020,095 bytes gives 21,503 KB and 20 MB, which is not
            // over 20 and is kept; 22,020,096 bytes gives 21,504 KB and 21 MB and is dropped.
            val KB: Long = byteCount / 1024
            val MB: Long = KB / 1024
            photo = if (MB > 20) {
                ""
            } else {
                Base64.encodeToString(byteArray, Base64.DEFAULT)
            }
        } catch (e: Exception) {
            showErrorMessage()
            e.printStackTrace()
        }
        return photo
    }

    private fun showErrorMessage() {
        // Sorry dialog shown when an image cannot be kept; it uses the framework AlertDialog,
        // while showMessage uses the AppCompat one.
        android.app.AlertDialog.Builder(this).setTitle(App.hashMap[resources.getString(R.string.sorry)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.pleasechooseimagesizelessthan20MB)]!!)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun checkAndRequestPermissions(): Boolean {
        // Returns true only when both camera and image-read permission are held. Otherwise it
        // requests just the missing ones under PERMISSIONS_REQUEST_ALL, in the order camera then
        // image read, and returns false so the caller stops.
        val permissionCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        val permissionMicro =
            ContextCompat.checkSelfPermission(this, if (Build.VERSION.SDK_INT < 33) android.Manifest.permission.READ_EXTERNAL_STORAGE else android.Manifest.permission.READ_MEDIA_IMAGES)
        val listPermissionsNeeded = java.util.ArrayList<String>()
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }
        if (permissionMicro != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(if (Build.VERSION.SDK_INT < 33) android.Manifest.permission.READ_EXTERNAL_STORAGE else android.Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this,
                listPermissionsNeeded.toTypedArray(),
                PERMISSIONS_REQUEST_ALL)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, is ignored.
        if (grantResults.isNotEmpty()){
            when (requestCode) {
                PERMISSIONS_REQUEST_ALL -> {
                    // Indexes follow the order checkAndRequestPermissions built: with both
                    // missing, 0 is camera and 1 is image read, and both must be granted before
                    // the source dialog appears. A denial at either index leads to
                    // onPermissionsDenied.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (grantResults.size > 1) {
                            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                promptPhotoSource()
                            } else {
                                onPermissionsDenied()
                            }
                        }
                    } else {
                        onPermissionsDenied()
                    }
                }
            }
        }
    }

    private fun onPermissionsDenied() {
        // Non-cancelable dialog; OK opens this app's page in system settings, addressed by a
        // package: Uri built from packageName, where the user can grant the permissions.
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(App.hashMap[resources.getString(R.string.storageisnotenabled)]!!).setCancelable(false)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun uploadInsuranceImages(){
        // Three cases. With no photos, the upload is skipped. With both photos, they are uploaded
        // first. With exactly one, e.g. front set and back empty, only the add-photo message is
        // shown. After a skipped or successful upload, a visible details section leads to
        // saveData, otherwise straight to EditPatientActivity in registration mode.
        if (photos.frontImage.isEmpty() && photos.backImage.isEmpty()) {
            if (llDetails.visibility == View.VISIBLE) saveData() else {
                val intent = Intent(this, EditPatientActivity::class.java)
                intent.putExtra("REG_MODE", true)
                intent.putExtra(
                    "getUserParentByUserIdentityIdResponse",
                    Gson().toJson(getUserParentByUserIdentityIdResponse)
                )
                intent.putExtra("isInstanInvite", isInstanInvite)
                intent.putExtra(
                    "userIdentityId",
                    userIdentityId.toString()
                )
                startActivity(intent)
            }
        } else if (photos.frontImage.isNotEmpty() && photos.backImage.isNotEmpty()) {
            registrationIndeterminateBar.visibility = View.VISIBLE
            // Sends the whole photos object, including the userParentId set when a gallery image
            // was picked.
            disposable.add(parentInfoViewModel!!.uploadInsurancePhoto(photos).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    registrationIndeterminateBar.visibility = View.GONE
                    if (llDetails.visibility == View.VISIBLE) saveData() else {
                        val intent = Intent(this, EditPatientActivity::class.java)
                        intent.putExtra("REG_MODE", true)
                        intent.putExtra(
                            "getUserParentByUserIdentityIdResponse",
                            Gson().toJson(getUserParentByUserIdentityIdResponse)
                        )
                        intent.putExtra("isInstanInvite", isInstanInvite)
                        intent.putExtra(
                            "userIdentityId",
                            userIdentityId.toString()
                        )
                        startActivity(intent)
                    }
                }, {
                    footer.visibility = View.VISIBLE
                    registrationIndeterminateBar.visibility = View.GONE
                    showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)] as String)
                })
            )
        }else{
            showMessage(App.hashMap[resources.getString(R.string.clickAddPhoto)] as String)
        }
    }

    private fun showImages() {
        // Both views are cleared first, so a slot that became empty does not keep its old bitmap.
        // Each non-empty slot is Base64-decoded with flags 0, the default, and drawn.
        ivFrontImage.setImageDrawable(null)
        ivBackImage.setImageDrawable(null)
        if (photos.frontImage != "") {
            ivFrontImage.visibility = View.VISIBLE
            llPhoto.visibility = View.VISIBLE
            val imageBytes: ByteArray = Base64.decode(photos.frontImage, 0)
            val decodedImage: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ivFrontImage.setImageBitmap(decodedImage)
        }else{
            // INVISIBLE rather than GONE, so the empty front slot keeps its space in the layout.
            ivFrontImage.visibility = View.INVISIBLE
        }
        if (photos.backImage != "") {
            ivBackImage.visibility = View.VISIBLE
            val imageBytes: ByteArray = Base64.decode(photos.backImage, 0)
            val decodedImage: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ivBackImage.setImageBitmap(decodedImage)
        }else{
            ivBackImage.visibility = View.INVISIBLE
        }
        // The delete label is shown when at least one photo exists; llPhoto is hidden only when
        // both slots are empty.
        if(photos.frontImage != "" && photos.backImage != ""){
            tvDeleteInsuranceImage.visibility = View.VISIBLE
        }else if (photos.frontImage == "" && photos.backImage == ""){
            tvDeleteInsuranceImage.visibility = View.GONE
            llPhoto.visibility = View.GONE
        }else{
            tvDeleteInsuranceImage.visibility = View.VISIBLE
        }
    }

    private fun deleteInsuranceImage() {
        // Asks the server to remove the stored photos and redraws from the returned object, which
        // replaces photos; a null reply leaves the views and the progress bar unchanged.
        registrationIndeterminateBar.visibility = View.VISIBLE
        disposable.add(
            parentInfoViewModel!!.deleteInsurancePhoto().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ it ->
                    if (it != null) {
                        photos = it
                        showImages()
                        registrationIndeterminateBar.visibility = View.GONE
                    }
                }, {
                    showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)] as String)
                })
        )
    }
}
