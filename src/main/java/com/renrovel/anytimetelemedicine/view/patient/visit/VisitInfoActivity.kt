/*
 * Collects a patient's details for a visit (weight, optional temperature, medications, symptoms
 * and up to three photos), saves them and routes to the next step. The visit arrives as a
 * Serializable "VISIT" extra. Photos are picked or captured, Base64-encoded, uploaded through the
 * symptoms view model and kept in the photos list that showImages draws. Pressing continue
 * validates the fields, updates the visit, then fetches the practice, whose two billing flags
 * choose the next screen or a timed test download that gates the call. Back navigation asks for
 * confirmation before cancelling the visit, and subscriptions held in the composite disposable are
 * dropped in onDestroy.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.AlertHelper
import com.renrovel.anytimetelemedicine.util.Connectivity
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.DecimalDigitsInputFilter
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import com.crashlytics.android.Crashlytics
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * Screen holding the visit form; Rx replies are observed on the main thread and OkHttp replies are
 * posted to it, so every handler touches views directly.
 */
class VisitInfoActivity : AppCompatActivity() {

    private lateinit var editCurrentWeight: EditText
    private lateinit var editCurrentTemp: EditText
    private lateinit var editCurrentMedications: EditText
    private lateinit var editAdditional: EditText
    private lateinit var txtTitle: TextView
    private lateinit var currentCardViewModel: CurrentCardViewModel
    /**
     * The visit being edited, read from the "VISIT" extra in onCreate; most later steps
     * dereference it with !!, so they need it set.
     */
    private var visit: Visit? = null

    /**
     * View model behind photo upload and delete, the visit update, the practice lookup and
     * connection tracking; it is taken from App rather than from a ViewModelProvider.
     */
    private val symptomsViewModel = App.injectSymptomsViewModel()

    /**
     * Client for the single timed download in downloadInfo.
     */
    private val nclient = OkHttpClient()
    /**
     * startTime and endTime bracket that download in milliseconds; fileSize records how many body
     * bytes were read.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    var fileSize: Long = 0
    /**
     * internetSpeed and signalType are set only when a measured speed passes the threshold of 200,
     * and sendTrackSession reports whatever they hold at that moment, which starts as 0 and "".
     */
    var internetSpeed = 0
    var signalType = ""

    /**
     * Request codes that keep apart the results of the combined permission request, the gallery
     * picker and the image-read-only permission request.
     */
    private val PERMISSIONS_REQUEST_ALL = 1988
    private val MEDIA = 2296
    private val READ_EXTERNAL_STORAGE_CODE = 23

    /**
     * Subscriptions added here are disposed together in onDestroy.
     */
    private var disposable = CompositeDisposable()
    /**
     * Uploaded photos in display order; index i maps to image slot i+1 and its delete button,
     * which is why the add-photo handler stops at three.
     */
    private var photos: MutableList<Photo> = ArrayList()

    /**
     * Binds views, sets input types and filters, installs the weight listener and fills every
     * label from App.hashMap. The continue button starts disabled at half alpha until weight text
     * is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The current-card view model is built by a factory through the activity's ViewModelStore;
        // here it is used only to cancel the visit.
        val factory = App.injectCurrentCardViewModelFactory()
        currentCardViewModel = ViewModelProvider(this.viewModelStore, factory).get(
            CurrentCardViewModel::class.java
        )

        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Each compound view exposes its inner EditText; these four fields are what
        // updateVisitAndStartNextIntent reads.
        editCurrentWeight = findViewById<CustomCompoundEditTextRequired>(R.id.compoundCurrentWeight).editText
        editCurrentTemp = findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentTemp).editText
        editCurrentMedications = findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentMedication).editText
        editAdditional = findViewById<CustomCompoundOptionalEditText>(R.id.compoundSymptoms).editText
        txtTitle = findViewById(R.id.txtTitle)
        // Weight and temperature take decimal numbers only, each with a DecimalDigitsInputFilter
        // given the arguments 5 and 1.
        editCurrentWeight.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editCurrentWeight.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 1))
        editCurrentTemp.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editCurrentTemp.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 1))
        editCurrentMedications.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        editAdditional.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        // Has to run after editCurrentWeight is assigned, since the listener is attached to it.
        setupCurrentWeightListener()

        // The safe cast yields null instead of throwing when the extra is absent or is another
        // type.
        visit = intent?.extras?.getSerializable("VISIT") as? Visit


        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE

         // Stays disabled until weight text is typed; the TextWatcher and checkEnableNextButton
         // toggle it.
         findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<Button>(R.id.btnCall).alpha = 0.5f

        findViewById<Button>(R.id.btnCall).setOnClickListener(
            View.OnClickListener
            {
                // Disabled at once so a second tap cannot start a second update while the first is
                // running; the validation and error paths enable it again.
                findViewById<Button>(R.id.btnCall).isEnabled = false
                updateVisitAndStartNextIntent()
            })
        // Hides the keyboard, then checks permissions; when any is not held, the request is made
        // and this tap does nothing more, so the user taps again after granting.
        findViewById<TextView>(R.id.txtAddPhoto).setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow((this.currentFocus ?: View(this)).windowToken, 0)
            if (checkAndRequestPermissions()) {
                // Three is the cap because showImages has only three slots.
                if (photos.size < 3) promptPhotoSource()
                else AlertHelper.showMessageWithOkDismissButton(
                    this,
                    App.hashMap[resources.getString(R.string.uploadUpTo3Photos)]!!
                )
            }
        }
        // Each delete view's tag has to be its slot index as a String, since deleteImage parses it
        // to index photos.
        findViewById<TextView>(R.id.txtDel1).setOnClickListener { deleteImage(it) }
        findViewById<TextView>(R.id.txtDel2).setOnClickListener { deleteImage(it) }
        findViewById<TextView>(R.id.txtDel3).setOnClickListener { deleteImage(it) }
        findViewById<RobotoTextview>(R.id.txtCancel).setOnClickListener {
            onBackPressed()
        }
        // Labels are looked up in App.hashMap with the resource string as the key, not read from
        // the resources directly.
        findViewById<RobotoTextview>(R.id.txtCancel).text =
            App.hashMap[resources.getString(R.string.cancelVisit)].toString().toUpperCase()
        txtTitle.text = App.hashMap[resources.getString(R.string.visitDetails)]
        findViewById<CustomCompoundEditTextRequired>(R.id.compoundCurrentWeight).textViewTitle.text =
            App.hashMap[resources.getString(R.string.currentWeight)]
        findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentTemp).textViewTitle.text =
            App.hashMap[resources.getString(R.string.currentTemperature)]
        findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentMedication).textViewTitle.text =
            App.hashMap[resources.getString(R.string.currentMeds)]
        findViewById<CustomCompoundOptionalEditText>(R.id.compoundSymptoms).textViewTitle.text =
            App.hashMap[resources.getString(R.string.additionalSymptoms)]
        findViewById<TextView>(R.id.txtAddPhoto).text =
            App.hashMap[resources.getString(R.string.addPhoto)]
        findViewById<TextView>(R.id.txtDel1).text =
            App.hashMap[resources.getString(R.string.delete)]
        findViewById<TextView>(R.id.txtDel2).text =
            App.hashMap[resources.getString(R.string.delete)]
        findViewById<TextView>(R.id.txtDel3).text =
            App.hashMap[resources.getString(R.string.delete)]
        findViewById<Button>(R.id.btnCall).setText(App.hashMap[resources.getString(R.string.continueNew)])
    }

    /**
     * Handles only the combined camera and image-read request. Any refused permission, or empty
     * results, which Android delivers when the request interaction is cancelled, opens the denied
     * dialog. When all are granted nothing further happens here and the photo prompt is not
     * opened.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
//just checking if all the permission are granted
            if (grantResults.isNotEmpty()) {
                for (i in grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied()
                        return
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else
                onPermissionsDenied()
        } else {
            // Other request codes, including the image-read-only request made from openGallery,
            // get the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Tells the user storage access is off; OK opens this app's system settings page so
     * permissions can be granted there, and Cancel just closes the dialog.
     */
    private fun onPermissionsDenied() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.storageisnotenabled)])
            .setCancelable(false)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayTamp)]) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // A "package" scheme URI with this app's package name makes the settings screen
                // open on this app.
                intent.data = Uri.fromParts("package", packageName, null)

                startActivity(intent)
            }
            .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                dialog.dismiss()
            }.create().show()


    }

    /**
     * Returns true only when camera and image-read permission are both held; otherwise it requests
     * those not held under PERMISSIONS_REQUEST_ALL and returns false, with the answer arriving in
     * onRequestPermissionsResult. On API 33 and above the image permission is READ_MEDIA_IMAGES,
     * below it READ_EXTERNAL_STORAGE.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val listPermissionsNeeded = arrayListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(
                this,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionsNeeded.add(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        return if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), PERMISSIONS_REQUEST_ALL)
            false
        } else true

    }

    /**
     * Applies the same rule as the weight TextWatcher, enabled at full alpha when the weight text
     * is non-blank; it runs after each upload finishes, success or error.
     */
    private fun checkEnableNextButton() {
        if (editCurrentWeight.text.toString().isNotBlank()) {
            findViewById<Button>(R.id.btnCall).isEnabled = true
            findViewById<Button>(R.id.btnCall).alpha = 1f
        } else {
            findViewById<Button>(R.id.btnCall).isEnabled = false
            findViewById<Button>(R.id.btnCall).alpha = 0.5f
        }
    }

    /**
     * Request code for camera capture; onActivityResult acts on it only together with RESULT_OK.
     */
    val REQUEST_IMAGE_CAPTURE = 1

    /**
     * Launches a camera app; with no output URI supplied, the picture comes back as a small Bitmap
     * in the "data" extra read in onActivityResult.
     */
    private fun dispatchTakePictureIntent() {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            // no camera app available; ignored
        }

    }

    /**
     * Lets the user choose gallery, camera or cancel; the first two lead to results in
     * onActivityResult under MEDIA or REQUEST_IMAGE_CAPTURE.
     */
    private fun promptPhotoSource() {
        AlertDialog.Builder(this)
            .setMessage(App.hashMap[resources.getString(R.string.selecttheimage)]!!)
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.gallery)]!!,
                { dialog, which -> openGallery() }).setNegativeButton(
                App.hashMap[resources.getString(R.string.camera)]!!,
                { dialog, which -> dispatchTakePictureIntent() }).setNeutralButton(
                App.hashMap[resources.getString(R.string.cancel)]!!,
                { dialog, which -> dialog.dismiss() }).create().show()
    }

    /**
     * Opens an image picker, ACTION_GET_CONTENT on API 23 and below and ACTION_OPEN_DOCUMENT with
     * CATEGORY_OPENABLE above. If image-read permission is not held it only requests it, and the
     * user has to choose the gallery again afterwards.
     */
    private fun openGallery() {
        if (!checkPermissionForReadExternalStorage()) {
            requestPermissionForReadExternalStorage()
        } else {
            val intent = Intent()
            intent.type = "image/*"
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M)
                intent.action = Intent.ACTION_GET_CONTENT
            else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)

            }
            // The chosen image returns under MEDIA and is uploaded by createFileAndUpload.
            startActivityForResult(Intent.createChooser(intent, "select Image"), MEDIA)
        }
    }

    /**
     * Uses the same API 33 split as checkAndRequestPermissions to pick which permission to test.
     */
    private fun checkPermissionForReadExternalStorage(): Boolean {
        val result =
            ContextCompat.checkSelfPermission(this,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        return result == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests image-read permission alone; the result comes back with READ_EXTERNAL_STORAGE_CODE,
     * which onRequestPermissionsResult hands to the default handler.
     */
    private fun requestPermissionForReadExternalStorage() {
        if (shouldShowRequestPermissionRationale(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            requestPermissions(
                arrayOf(
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                    else Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                READ_EXTERNAL_STORAGE_CODE
            )
        } else {
            requestPermissions(
                arrayOf(
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                    else Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                READ_EXTERNAL_STORAGE_CODE
            )
        }
    }

    /**
     * Deletes on the server by s3FileName, resubscribing up to two more times on error. Only on
     * success is the entry removed and the slots redrawn, so later photos move down a slot: with
     * three photos, deleting tag "1" shows the old third photo in slot 2. The error handler does
     * nothing, so the photo stays.
     */
    private fun deleteImage(view: View) {
        val index = (view.tag as String).toInt()
        val selectedPhoto = photos[index]

        val photo = DeletePhoto()
        photo.fileName = selectedPhoto.s3FileName
        disposable.add(
            symptomsViewModel
                .deletePhoto(photo)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    photos.removeAt(index)
                    showImages()
                }, {  })
        )
    }

    /**
     * Clears all three slots and hides their delete buttons, then refills from photos in list
     * order; clearing first keeps a stale image from lingering after a delete.
     */
    private fun showImages() {
        findViewById<TextView>(R.id.txtDel1).visibility = View.GONE
        findViewById<TextView>(R.id.txtDel2).visibility = View.GONE
        findViewById<TextView>(R.id.txtDel3).visibility = View.GONE
        findViewById<ImageView>(R.id.image1).setImageDrawable(null)
        findViewById<ImageView>(R.id.image2).setImageDrawable(null)
        findViewById<ImageView>(R.id.image3).setImageDrawable(null)
        for (i in photos.indices) {
            val photo = photos[i]
            when (i) {
                0 -> {
                    // A photo with a local URI loads through Picasso fitted to the view; photos
                    // added by this screen have that URI set to null and carry their Bitmap in
                    // path instead.
                    if (photo.photoLocalUri != null) {
                        Picasso.get().load(photo.photoLocalUri).fit().centerInside()
                            .into(findViewById<ImageView>(R.id.image1))
                    } else {
                        findViewById<ImageView>(R.id.image1).setImageBitmap(photo.path)
                    }
                    findViewById<TextView>(R.id.txtDel1).visibility = View.VISIBLE
                }
                1 -> {
                    if (photo.photoLocalUri != null) {
                        Picasso.get().load(photo.photoLocalUri).fit().centerInside()
                            .into(findViewById<ImageView>(R.id.image2))
                    } else {
                        findViewById<ImageView>(R.id.image2).setImageBitmap(photo.path)
                    }
                    findViewById<TextView>(R.id.txtDel2).visibility = View.VISIBLE
                }
                2 -> {
                    if (photo.photoLocalUri != null) {
                        Picasso.get().load(photo.photoLocalUri).fit().centerInside()
                            .into(findViewById<ImageView>(R.id.image3))
                    } else {
                        findViewById<ImageView>(R.id.image3).setImageBitmap(photo.path)
                    }
                    findViewById<TextView>(R.id.txtDel3).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Copies the form into visit and saves it. Weight must lie in 1.0..800.0: "0.5" sets the
     * minimum error and "850" the maximum error, and each error hides progress, enables continue
     * again and returns without saving.
     */
    private fun updateVisitAndStartNextIntent() {
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE

        if (editCurrentWeight.text.toString() != "") {
            try {
                if (editCurrentWeight.text.toString().toFloat() >= 1.0) {
                    visit?.currentWeight = editCurrentWeight.text.toString().trim()
                    if (editCurrentWeight.text.toString().toFloat() <= 800.0) {
                        visit!!.currentWeight = editCurrentWeight.text.toString().trim()
                    } else {
                        editCurrentWeight.error =
                            App.hashMap[resources.getString(R.string.maximumWeight)]!! + " 800"
                        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                        findViewById<Button>(R.id.btnCall).isEnabled = true
                        return
                    }
                } else {
                    editCurrentWeight.error =
                        App.hashMap[resources.getString(R.string.minimumWeight)]!! + " 1"
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                    findViewById<Button>(R.id.btnCall).isEnabled = true
                    return
                }

            } catch (ex: NumberFormatException) {

            }
        } else {
            editCurrentWeight.error =
                App.hashMap[resources.getString(R.string.weightMust)]!! + " 1 " + App.hashMap[resources.getString(R.string.and)]!! + " 800"
            findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
        }

        if (editCurrentTemp.text.toString() != "") {
            // Temperature must lie in 95.0..107.9. Text the filter lets through that is not a
            // number, such as ".", is treated as below the minimum.
            if ((editCurrentTemp.text.toString().toFloatOrNull() ?: 0f) >= 95.0) {
                visit?.currentTemp = editCurrentTemp.text.toString().trim()
                if (editCurrentTemp.text.toString().toFloat() <= 107.9) {
                    visit?.currentTemp = editCurrentTemp.text.toString().trim()
                } else {
                    editCurrentTemp.error = App.hashMap[resources.getString(R.string.maximumTemp)]!! + " 107.9"
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                    findViewById<Button>(R.id.btnCall).isEnabled = true
                    return
                }
            } else {
                editCurrentTemp.error = App.hashMap[resources.getString(R.string.minimumTemp)]!! + " 95.0"
                findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
                findViewById<Button>(R.id.btnCall).isEnabled = true
                return
            }
        } else {
            // An empty temperature is stored as an empty string.
            visit?.currentTemp = editCurrentTemp.text.toString().trim()
        }

        // Medications and symptoms are stored trimmed, empty when left blank.
        visit?.currentMedications = editCurrentMedications.text.toString().trim()
        visit?.symptoms = editAdditional.text.toString().trim()
        // statusId is set to 99 before the update, the same value
        // updateVisitAndStartCallWithExternalBilling sets later.
        visit?.statusId = 99

        // On success the visit returned by the server goes to startIntent; on failure continue is
        // enabled again and progress hidden, with no message shown.
        disposable.add(
            symptomsViewModel.updateVisit(visit!!)
            .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                startIntent(result)
            }, { error ->
                findViewById<Button>(R.id.btnCall).isEnabled = true
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
            })
        )
    }

    /**
     * Picks the next step from the practice's flags: external billing without Medicaid runs
     * downloadInfo, neither flag goes to CurrentCardActivity, both go to
     * MedicaidInformationActivity, and Medicaid without external billing falls to the else and
     * PaymentSelectionActivity. The parameter visit is the updated copy sent in extras, while the
     * practice id comes from the field.
     */
    private fun startIntent(visit : Visit)
    {
        disposable.add(
            symptomsViewModel.getPractice(this.visit?.practiceId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.enableExternalBilling && !result.allowMedicaid) {
                        // Stays on this screen; the connection test decides whether the call
                        // starts.
                        downloadInfo()
                    } else if (!result.enableExternalBilling && !result.allowMedicaid) {
                        // Each screen switch finishes this activity, so back does not return to
                        // the form.
                        val intent = Intent(this, CurrentCardActivity::class.java)
                        intent.putExtra("VISIT", visit as Serializable)
                        startActivity(intent)
                        finish()
                    } else if (result.enableExternalBilling && result.allowMedicaid) {
                        val intent = Intent(this, MedicaidInformationActivity::class.java)
                        intent.putExtra("VISIT", visit as Serializable)
                        intent.putExtra("PRACTICE", result as Serializable)
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this, PaymentSelectionActivity::class.java)
                        intent.putExtra("VISIT", visit as Serializable)
                        intent.putExtra("PRACTICE", result as Serializable)
                        startActivity(intent)
                        finish()
                    }

                }, { error ->
                    Crashlytics.logException(error)
                    // On failure the error goes to Crashlytics and continue is restored so the
                    // user can try again.
                    findViewById<Button>(R.id.btnCall).isEnabled = true
                    findViewById<Button>(R.id.btnCall).alpha = 1f
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                })
        )
    }

    /**
     * Gallery results are handled whenever data is present, and exceptions from reading or
     * encoding are printed and dropped; camera results also need RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MEDIA && data != null) {
            try {
                createFileAndUpload(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                // Progress stays visible until the upload below replies.
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
                val extras = data!!.extras
                val imageBitmap = extras!!.get("data") as Bitmap

                val bao = ByteArrayOutputStream()
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bao)
                val photo = Photo()
                // The image is sent as Base64 PNG, with filename holding a data-URI prefix;
                // visitId and patientId become 0 when visit is null.
                photo.data = bitmapToString(imageBitmap)
                photo.filename = "data:image/png;base64"
                photo.visitId = visit?.id?:0
                photo.patientId = visit?.patientId?:0
                symptomsViewModel.uploadPhoto(photo).toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                        findViewById<TextView>(R.id.txtAddPhoto).visibility = View.VISIBLE
                        checkEnableNextButton()
                        // The server's Photo is kept, which gives deleteImage its s3FileName, but
                        // it is shown from the local Bitmap, so showImages uses setImageBitmap for
                        // it.
                        result.photoLocalUri = null
                        result.path = imageBitmap
                        photos.add(result)
                        showImages()
                    }, { error ->
                        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                        findViewById<TextView>(R.id.txtAddPhoto).visibility = View.VISIBLE
                        checkEnableNextButton()
                        AlertHelper.showMessageWithOkDismissButton(
                            this,
                            App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                        )

                    })
            }

        }
    }

    /**
     * Compresses to PNG, which is lossless, so the quality of 100 has no effect, then
     * Base64-encodes with DEFAULT flags, which wrap lines. Returns "" after showing the size
     * dialog when the PNG is too large.
     */
    private fun bitmapToString(bitmap: Bitmap): String {
        var base64Str: String = ""
        try {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // The size test below counts whole megabytes by integer division: 22,020,096 bytes
            // gives 21 and is rejected, while 21,000,000 bytes gives 20 and is encoded.
            val bitmapByteArray = baos.toByteArray()
            // images above 20 MB are not encoded
            base64Str =
                if (bitmapByteArray.size.toLong() / 1024 / 1024 > 20) { showErrorMessage(); "" } else Base64.encodeToString(
                    bitmapByteArray,
                    Base64.DEFAULT
                )

        } catch (e: Exception) {
            // Shown when encoding throws, as for the size limit above.
            showErrorMessage()
            e.printStackTrace()
        }

        return base64Str
    }

    /**
     * Dialog shown by bitmapToString for an oversized or unencodable image; it only offers
     * dismissal.
     */
    private fun showErrorMessage() {
        val activity = this
        AlertDialog.Builder(activity)
            .setTitle(App.hashMap[resources.getString(R.string.sorry)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.pleasechooseimagesizelessthan20MB)]!!)
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.okayNew)]!!,
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }).create().show()
    }

    /**
     * Reads the picked image at full size through the content resolver, encodes it, and returns
     * before uploading when encoding produced an empty string. Progress appears only after that
     * check, so a rejected image never shows it.
     */
    @Throws(IOException::class)
    private fun createFileAndUpload(data: Intent) {
        val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val photo = Photo()
        photo.data = bitmapToString(bitmap)
        if (photo.data.isNullOrEmpty()) return
        photo.filename = "data:image/png;base64"
        photo.visitId = visit?.id ?: 0
        photo.patientId = visit?.patientId ?: 0

        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        symptomsViewModel.uploadPhoto(photo).toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                findViewById<TextView>(R.id.txtAddPhoto).visibility = View.VISIBLE
                checkEnableNextButton()
                result.photoLocalUri = null
                result.path = bitmap
                photos.add(result)
                showImages()
            }, { error ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
                findViewById<TextView>(R.id.txtAddPhoto).visibility = View.VISIBLE
                checkEnableNextButton()
                AlertHelper.showMessageWithOkDismissButton(
                    this,
                    App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                )
            })
    }

    /**
     * Info dialog with a single OK button; the connection test uses it for weak-connection
     * messages.
     */
    fun showAlert(message: String) {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(message)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayTamp)]!!
            ) { dialog, _ -> dialog.cancel() }.create().show()
    }

    // Estimates the connection speed from the time a small download takes
    private fun downloadInfo() {
        // Both callbacks capture speed; failure sets it to 10, under the threshold of 200, so a
        // failed download always ends in a weak-connection branch.
        var speed: Int
        speed = 10
        val request = Request.Builder()
            .url("https://www.google.com/")
            .build()

        // Timing starts before the request is queued, so the measure includes connection setup as
        // well as reading the body.
        startTime = System.currentTimeMillis()
        // OkHttp calls back on a background thread, so each callback posts its UI work to the main
        // looper.
        nclient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                speed = 10
                val mainHandler = Handler(Looper.getMainLooper())

                mainHandler.post {
                    // Wi-Fi is tested before mobile data; when neither is connected the
                    // weakInternet message is shown.
                    if (Connectivity.isConnectedWifi(getApplicationContext())) {
                        if (speed > 200) {
                            // Passing sets signalType and internetSpeed first, because
                            // updateVisitAndStartCallWithExternalBilling calls sendTrackSession,
                            // which reports them.
                            signalType = "WiFi"
                            internetSpeed = speed
                            updateVisitAndStartCallWithExternalBilling()
                        } else {
                            sendTrackSession()
                            showAlert(App.hashMap[resources.getString(R.string.WeakWiFiConnection)]!!)
                        }
                    } else if (Connectivity.isConnectedMobile(getApplicationContext())) {
                        if (speed > 200) {
                            signalType = "Cellular"
                            internetSpeed = speed
                            updateVisitAndStartCallWithExternalBilling()
                        } else {
                            sendTrackSession()
                            showAlert(App.hashMap[resources.getString(R.string.weakCellularConnection)]!!)
                        }
                    } else {
                        sendTrackSession()
                        showAlert(App.hashMap[resources.getString(R.string.weakInternet)]!!)
                    }
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A non-successful reply is closed and handled as a failure, which then takes the
                // weak-connection branches.
                if (!response.isSuccessful) {
                    response.close()
                    onFailure(call, IOException("Unexpected code $response"))
                    return
                }
                // Reads the whole body in 1 KB chunks; the stream is closed in finally even if a
                // read throws.
                val `is` = response.body!!.byteStream()
                try {
                    val baos = ByteArrayOutputStream()
                    var len: Int
                    val buffer = ByteArray(1024)
                    while (`is`.read(buffer).also { len = it } != -1) baos.write(buffer, 0, len)
                    fileSize = baos.size().toLong()
                } finally {
                    `is`.close()
                }
                endTime = System.currentTimeMillis()
                // Speed is 1024 divided by the elapsed seconds: 2,000 ms gives 512 and passes,
                // 5,000 ms gives 205 and passes, 6,000 ms gives 171 and fails, so about 5,120 ms
                // or more counts as weak.
                val conn = Math.floor((endTime - startTime).toDouble())
                val measuredSpeed = Math.round(1024 / (conn / 1000)).toInt()
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    // Assigned on the main thread just before branching on it.
                    speed = measuredSpeed
                    if (Connectivity.isConnectedWifi(getApplicationContext())) {
                        if (speed > 200) {
                            signalType = "WiFi"
                            internetSpeed = speed
                            updateVisitAndStartCallWithExternalBilling()
                        } else {
                            sendTrackSession()
                            // The Wi-Fi branch shows the message keyed WeakWiFiConnection and
                            // the mobile branch the one keyed weakCellularConnection, in both callbacks.
                            showAlert(App.hashMap[resources.getString(R.string.WeakWiFiConnection)]!!)
                        }
                    } else if (Connectivity.isConnectedMobile(getApplicationContext())) {
                        if (speed > 200) {
                            signalType = "Cellular"
                            internetSpeed = speed
                            updateVisitAndStartCallWithExternalBilling()
                        } else {
                            sendTrackSession()
                            showAlert(App.hashMap[resources.getString(R.string.weakCellularConnection)]!!)
                        }
                    } else {
                        sendTrackSession()
                        showAlert(App.hashMap[resources.getString(R.string.weakInternet)]!!)
                    }
                }
            }
        })
    }

    /**
     * Reports the visit id, user identity, signalType, internetSpeed and device type. It runs on
     * every outcome of the connection test, including weak ones, where signalType and
     * internetSpeed keep their earlier values. A result of 1 is logged as TRUE and anything else
     * as FALSE.
     */
    fun sendTrackSession() {
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE

        val trackConnection = TrackConnection()
        trackConnection.visitId = visit!!.id
        trackConnection.signalType = signalType
        trackConnection.userIdentityId = visit!!.userIdentityId
        trackConnection.internetSpeed = internetSpeed
        // deviceType joins a fixed prefix with the device's API level.
        trackConnection.deviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
        disposable.add(
            symptomsViewModel.trackConnection(trackConnection)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                    if (result != null && result == 1) Timber.i("TRUE") else Timber.i("FALSE")
                }, { error ->
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                    Timber.i(error)
                }))
    }

    /**
     * Starts the call: reports the connection, disables continue, stamps the visit with status 99
     * and the UTC local time, then passes its tokens, name and channel ids under WaitingActivity's
     * keys plus the whole visit as "VISIT_ARGUMENT" to NormalEnableCamMicActivity. It finishes so
     * back does not return to the form.
     */
    fun updateVisitAndStartCallWithExternalBilling() {
        sendTrackSession()
        findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<Button>(R.id.btnCall).alpha = 0.5f
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        visit?.statusId = 99
        visit?.localDateTime = getLocalDateTimeInUtc()

        val intent = Intent(this, NormalEnableCamMicActivity::class.java)
        intent.putExtra(
            WaitingActivity.USER_TOKEN,
            visit!!.parentToken
        )
        intent.putExtra(
            WaitingActivity.USER_DISPLAY_NAME,
            visit!!.parentName
        )
        intent.putExtra(
            WaitingActivity.COMM_CHANNEL_ID,
            visit!!.commChannelId
        )
        intent.putExtra(
            WaitingActivity.USER_CHANNEL_ID,
            visit!!.userChannelId
        )
        intent.putExtra("VISIT_ARGUMENT", visit as Serializable?)
        startActivity(intent)
        finish()
    }

    /**
     * The toolbar's home item behaves like back and goes through the cancel confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back never leaves at once: a non-cancelable dialog asks for confirmation, and Yes cancels
     * the visit through currentCardViewModel. Only success finishes the activity; failure restores
     * the controls and shows a generic error dialog. The title here comes straight from resources
     * rather than from App.hashMap.
     */
    override fun onBackPressed() {

        if (getApplicationContext() != null) {
            AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.info))
                .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
                .setCancelable(false)
                .setNegativeButton(
                    App.hashMap[resources.getString(R.string.no)]
                ) { dialog, which ->
                    dialog.dismiss()
                }
                .setPositiveButton(
                    App.hashMap[resources.getString(R.string.yes)]
                ) { dialog, which ->
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnCall).isEnabled = false
                    dialog.dismiss()
                    disposable.add(
                        currentCardViewModel.cancelVisit(visit!!)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ _ ->
                                finish()
                            }, { _ ->
                                findViewById<Button>(R.id.btnCall).isEnabled = true
                                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE

                                AlertDialog.Builder(this)
                                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                    .setPositiveButton(
                                        App.hashMap[resources.getString(R.string.okayTamp)]
                                    ) { dialog, which -> dialog.cancel() }.create().show()
                            })
                    )

                }.create().show()
        }

    }

    /**
     * Disposing keeps pending subscriptions in the composite from calling back into this destroyed
     * activity's views.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * Enables continue while the weight text is non-blank and disables it when blank; only
     * onTextChanged does any work.
     */
    private fun setupCurrentWeightListener() {
        editCurrentWeight.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotBlank()) {
                    findViewById<Button>(R.id.btnCall).isEnabled = true
                    findViewById<Button>(R.id.btnCall).alpha = 1f
                } else {
                    findViewById<Button>(R.id.btnCall).isEnabled = false
                    findViewById<Button>(R.id.btnCall).alpha = 0.5f
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

}
