/*
 * Runs a patient's visit screen, with a chat panel and a video panel stacked in two frames and
 * swapped by switchMode. onCreate restores the Visit, fetches chat keys through
 * ChatAndVisitViewModel and adds ChatFragment only after they arrive; VideoFragment is added from
 * onStart and onResume. Camera or gallery images are re-encoded as base64 PNG and uploaded against
 * the visit's ids. EventBus events, received only between onStart and onStop, end the waiting
 * room, show one of two surveys or close the visit. All exits go through finishAndCreateNew, which
 * uses the instant-invite extras to choose between finishing, returning to login or offering
 * registration.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Intent.CATEGORY_DEFAULT
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PersistableBundle
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ChatApi
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponse
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.SurveyModel
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.AlertHelper
import com.renrovel.anytimetelemedicine.util.CancelVideoActivity
import com.renrovel.anytimetelemedicine.util.FrontDeskEndCall
import com.renrovel.anytimetelemedicine.util.FrontDeskLoadSurvey
import com.renrovel.anytimetelemedicine.util.InitVideoModeEvent
import com.renrovel.anytimetelemedicine.util.PathUtil
import com.renrovel.anytimetelemedicine.util.RemoveCancelButton
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.RegistrationViewModel
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers.io
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatAndVisitActivity : AppCompatActivity() {

    /**
     * Built in onCreate from App's factory. It serves every network call here: chat key, rating
     * flag, photo upload, cancel, survey and rating submit. It is lateinit, so nothing may touch
     * it before onCreate.
     */
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private lateinit var registrationViewModel: RegistrationViewModel
    /**
     * Filled in onCreate from saved state first and from the intent extra second. Both fragments
     * get it as an argument, and photo uploads, the survey and cancelVisit take their ids from it.
     */
    var visit: Visit? = null
    /**
     * Holds the getApiKey and cancelVisit subscriptions so onDestroy can dispose them; the other
     * Rx chains in this class are subscribed without being added here.
     */
    private var disposable = CompositeDisposable()
    /**
     * Set only by a successful getApiKey. startChatFragment reads its publish and subscribe keys
     * with !!, so it must be assigned before that call.
     */
    private var chatApi: ChatApi? = null
    /**
     * Stays null until startChatFragment creates it. That null check is what limits the fragment
     * to one instance per activity.
     */
    private var chatFragment: ChatFragment? = null
    /**
     * Stays null until startVideoFragment creates it. onStart and onResume can both call that
     * method, so this null check keeps the replace transaction from running twice.
     */
    private var videoFragment: VideoFragment? = null
    /**
     * Flipped only inside switchMode. It picks the options menu and tells the RemoveCancelButton
     * handler whether a switch to video is still needed.
     */
    var isInVideoMode = false
    private var handler: Handler? = null
    /**
     * The add-photo handler compares its size with 3; at 3 or more it shows a limit message
     * instead of the source dialog.
     */
    private var photos: List<Photo> = ArrayList()
    /**
     * Points at the empty MediaStore row that dispatchTakePictureIntent inserts. The camera app
     * writes the full-size picture there, and the REQUEST_IMAGE_CAPTURE branch of onActivityResult
     * decodes it back.
     */
    lateinit var imageUri: Uri
    /**
     * userToken, userDisplayName and the two channel ids come from intent extras under
     * WaitingActivity's keys. as? turns a missing or wrongly typed extra into null.
     * startVideoFragment takes these values from visit instead.
     */
    var userToken: String? = null
    var userDisplayName: String? = null
    var commChannelId: String? = null
    var userChannelId: String? = null
    /**
     * Read from the "isInstantInvite" extra and false when absent. finishAndCreateNew uses it to
     * choose between a plain finish and the invite/login paths.
     */
    private var isInstantInvite: Boolean = false
    private var mFileUri: Uri? = null
    private lateinit var popup: ImageView
    /**
     * onCreate replaces this by parsing the PatientVerificationData extra with Gson.
     * finishAndCreateNew reads its first-instant-invite flag, and showInviteDialog forwards it as
     * JSON to RegistrationActivity.
     */
    private var patientVerification: PatientVerificationResponse? = PatientVerificationResponse()
    private var gson: Gson = Gson()
    var Requestcheck: Boolean = false
    /**
     * Starts true and is overwritten by the getParentRating result. When it is false, choosing the
     * happy survey answer also opens the rate dialog.
     */
    var isRateMode = true


    /**
     * Shows a single-button dialog whose title and button text are looked up in App.hashMap by
     * resource-string key. The !! throws if either key is missing from the map.
     */
    fun showAlert(message: String) {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.anytimeLiveSupport)]!!)
            .setMessage(message)
            .setPositiveButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, id ->
                dialog.cancel()
            }
            .create()
            .show()

    }

    /**
     * These values are static, so every instance of the activity shares them. switchMode zeroes
     * charCount on each toggle and sets checkFlag true for video and false for chat. tvBadge holds
     * the badge view of whichever instance ran onCreate last.
     */
    companion object {
        var charCount = 0
        var checkFlag = false
        lateinit var tvBadge: TextView
    }


    /**
     * Request code for checkAndRequestPermissions. onRequestPermissionsResult matches it before
     * showing the photo source dialog.
     */
    private val PERMISSIONS_REQUEST_ALL: Int = 1988
    private val CAMERA: Int = 2292
    /**
     * Request code for the gallery chooser. onActivityResult sends results under it to the gallery
     * upload branch.
     */
    private val MEDIA: Int = 2296
    /**
     * Used by requestPermissionForReadExternalStorage. onRequestPermissionsResult only acts on
     * PERMISSIONS_REQUEST_ALL, so nothing runs when this request returns, and the gallery opens on
     * the next openGallery call once access is granted.
     */
    private val READ_EXTERNAL_STORAGE_CODE = 23

    /**
     * Explains that storage access is off and offers a button that opens this app's system
     * settings page. The catch covers the NullPointerException that the !! lookups raise when a
     * text key is missing.
     */
    private fun onPermissionsDenied() {
        try {
            AlertDialog.Builder(this)
                .setTitle(
                    App.hashMap[applicationContext.resources.getString(R.string.info)]!!
                )
                .setMessage(App.hashMap[applicationContext.resources.getString(R.string.storageisnotenabled)])
                .setCancelable(false)
                .setPositiveButton(
                    App.hashMap[applicationContext.resources.getString(R.string.okayTamp)]!!
                ) { dialog, _ ->
                    dialog.dismiss()
                    // ACTION_APPLICATION_DETAILS_SETTINGS with a "package" URI for this package
                    // opens the settings page of this app, not the general settings list.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
                .setNegativeButton(
                    App.hashMap[applicationContext.resources.getString(R.string.cancel)]!!
                ) { dialog, _ -> dialog.dismiss() }

                .create()
                .show()
        } catch (e: NullPointerException) {
            // When a key is missing, no dialog appears; only a line is printed.
            println("NullPointerException caught")
        }
    }


    /**
     * Returns true only when both camera and image-read access are already granted. Image-read
     * access is READ_MEDIA_IMAGES on API 33 and up and READ_EXTERNAL_STORAGE below that. Otherwise
     * it requests just the missing ones and returns false, and onRequestPermissionsResult
     * continues the flow. Example: camera granted but storage denied gives a one-element request
     * array.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val permissionsNeeded: MutableList<String> = ArrayList()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(
                this,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsNeeded.add(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // The request array holds only the ungranted permissions, so it has one or two entries.
        // The order of the grant results depends on that: camera comes first whenever it is
        // included.
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, permissionsNeeded.toTypedArray(),
                PERMISSIONS_REQUEST_ALL
            )
            // Returning false stops the add-photo click from showing the source dialog now. It
            // appears later from onRequestPermissionsResult if the user grants access.
            return false
        }

        return true
    }

    /**
     * Handles the answer to checkAndRequestPermissions. An empty result array, as from an
     * interrupted request, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty()) {
            if (requestCode == PERMISSIONS_REQUEST_ALL) {
                // With two entries, both must be granted before promptPhotoSource runs; any denial
                // goes to onPermissionsDenied. With one entry, that single result decides.
                // Example: [GRANTED, DENIED] shows the settings dialog.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.size > 1) {
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            promptPhotoSource()
                        } else {
                            onPermissionsDenied()
                        }
                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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


    /**
     * Order matters here. visit must be set before getApiKey, because its success path builds
     * ChatFragment from visit. The text labels are applied last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_and_visit)
        handler = Handler()
        // Stores this instance's badge view in the companion, where switchMode and the
        // RemoveCancelButton handler hide it.
        tvBadge = findViewById(R.id.tvBadge)
        popup = findViewById(R.id.ivInfo)
        // Tapping the info icon shows a popup menu anchored to the icon. Item titles are replaced
        // with App.hashMap text, and clicks go to HelpMenuItemClickListener. The local popup
        // shadows the field of the same name inside this lambda.
        popup.setOnClickListener { v ->

            val popup = PopupMenu(
                applicationContext,
                v
            )
            popup.inflate(
                R.menu.help_desk_menu
            )
            popup.show()

            val item = popup.menu.findItem(R.id.helpDesk)
            //set title
            item.title = App.hashMap[resources.getString(R.string.helpDesk)]

            val item1 = popup.menu.findItem(R.id.supportHours)
            //set title
            item1.title =
                App.hashMap[resources.getString(R.string.supportPhone)]

            val item2 = popup.menu.findItem(R.id.submitTicket)
            //set title
            item2.title =
                App.hashMap[resources.getString(R.string.submitSupportTicket)]

            popup.setOnMenuItemClickListener(HelpMenuItemClickListener(this))
        }


        // Scoped to this activity's viewModelStore, so the same ChatAndVisitViewModel instance
        // survives configuration changes.
        chatAndVisitViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectChatAndVisitViewModelFactory()
            )
                .get(ChatAndVisitViewModel::class.java)
        // Saved state takes priority so a recreated activity keeps its visit. Without saved state,
        // the intent must carry a Visit under "VISIT_ARGUMENT", because the non-null cast throws
        // on null.
        visit =
            if (savedInstanceState?.getSerializable("VISIT_ARGUMENT") != null) {
                savedInstanceState.getSerializable("VISIT_ARGUMENT") as Visit
            } else {
                intent?.extras?.getSerializable("VISIT_ARGUMENT") as Visit
            }

        registrationViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectRegistrationViewModelFactory()
            )
                .get(RegistrationViewModel::class.java)

        // When the extra is missing or is not a String, an empty string is passed to Gson instead.
        val patientVerificationJson = intent?.extras?.get("PatientVerificationData") as? String ?: ""
        patientVerification =
            gson.fromJson(patientVerificationJson, PatientVerificationResponse::class.java)

        userToken = intent?.extras?.get(WaitingActivity.USER_TOKEN) as? String
        userDisplayName = intent?.extras?.get(WaitingActivity.USER_DISPLAY_NAME) as? String
        commChannelId = intent?.extras?.get(WaitingActivity.COMM_CHANNEL_ID) as? String
        userChannelId = intent?.extras?.get(WaitingActivity.USER_CHANNEL_ID) as? String
        isInstantInvite = intent?.extras?.get("isInstantInvite") as? Boolean ?: false

        // Starts the chat-key fetch. The chat frame becomes visible only from its success
        // callback.
        getApiKey()

        // The rating flag overwrites isRateMode. Errors go to an empty handler, so isRateMode
        // keeps its default of true. The try only catches exceptions thrown while the chain is
        // assembled, not errors emitted later.
        try {
            chatAndVisitViewModel.getParentRating()
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({

                    isRateMode = it
                    println("====== Rate : $it")

                }, {})


        } catch (e: java.lang.Exception) {
            println("===****== ${e.message}")
        }

        findViewById<TextView>(R.id.txtCancel).setOnClickListener {
            onBackPressed()
        }
        // Hides the keyboard first. A new View stands in when nothing has focus so the call still
        // has a receiver.
        findViewById<TextView>(R.id.btnAddPhoto).setOnClickListener {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
            // When permissions are missing, this tap only requests them, and the source dialog
            // comes from onRequestPermissionsResult. The 3-photo limit applies only on this direct
            // path.
            if (checkAndRequestPermissions()) {
                if (photos.size < 3) {
                    promptPhotoSource()
                } else {
                    AlertHelper.showMessageWithOkDismissButton(
                        this,
                        App.hashMap[resources.getString(R.string.uploadUpTo3Photos)]!!
                    )
                }
            }
        }

        // The mode button is the third way to toggle, besides the two options-menu items.
        findViewById<TextView>(R.id.bMode).setOnClickListener {
            switchMode()
        }

        findViewById<TextView>(R.id.btnAddPhoto).setText(
            App.hashMap.get(resources.getString(R.string.uploadPicture))
        )
        findViewById<TextView>(R.id.txtCancel).setText(
            App.hashMap.get(resources.getString(R.string.cancelVisit))
        )
        // The label starts as "video" because the screen opens in chat mode. The button always
        // names the mode a tap would switch to.
        findViewById<TextView>(R.id.bMode).setText(
            App.hashMap.get(resources.getString(R.string.video))
        )
        tvBadge.visibility = View.GONE

        findViewById<TextView>(R.id.txtwating).setText(
            App.hashMap.get(resources.getString(R.string.waitingRoom))
        )

    }

    private fun checkPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                this, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            askFOrManagePermission()
        } else {
            manageSetting()
        }
    }

    private fun manageSetting() {
        Dexter.withActivity(this)
            .withPermissions(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    report.areAllPermissionsGranted()
                    if (report.isAnyPermissionPermanentlyDenied) {
                        androidx.appcompat.app.AlertDialog.Builder(this@ChatAndVisitActivity)
                            .setTitle("Permissions Required")
                            .setMessage("You have forcefully denied required permissions to find duplicate files. Please open settings, go to permissions, and allow them.")
                            .setPositiveButton(
                                "Settings"
                            ) { _, _ ->
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts(
                                        "package",
                                        this@ChatAndVisitActivity.packageName,
                                        null
                                    )
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                this@ChatAndVisitActivity.startActivity(intent)
                            }
                            .setNegativeButton(
                                "Cancel"
                            ) { _, _ ->
                            }
                            .setCancelable(false)
                            .create().show()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).onSameThread().check()
    }

    private fun askFOrManagePermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Permissions Required")
                .setMessage("You have to allow required permissions to find duplicate files. Please open settings, go to permissions, and allow them.")
                .setPositiveButton(
                    "Settings"
                ) { _, _ ->
                    try {
                        val intent = Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.addCategory(CATEGORY_DEFAULT)
                        intent.data = Uri.parse(
                            java.lang.String.format(
                                "package:%s",
                                applicationContext.packageName
                            )
                        )
                        startActivityForResult(intent, MEDIA)
                    } catch (e: Exception) {
                        val intent = Intent()
                        intent.action = ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        startActivityForResult(intent, MEDIA)
                    }
                }
                .setNegativeButton(
                    "Cancel"
                ) { _, _ ->
                }
                .setCancelable(false).create().show()
        }
    }

    /**
     * Camera result code. It differs from MEDIA so onActivityResult can tell camera results from
     * gallery results.
     */
    val REQUEST_IMAGE_CAPTURE = 1

    /**
     * Inserts an empty MediaStore image row and keeps its URI in imageUri. It then asks a camera
     * app, through EXTRA_OUTPUT, to write the full-size photo into that row, with the result
     * arriving under REQUEST_IMAGE_CAPTURE. If no camera app exists, the ActivityNotFoundException
     * is swallowed and nothing appears.
     */
    private fun dispatchTakePictureIntent() {
        try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "New Picture")
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
            imageUri =
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Gallery is the positive button, camera the negative and cancel the neutral. The camera path
     * dismisses before launching, and the gallery path launches before dismissing.
     */
    private fun promptPhotoSource() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(App.hashMap[resources.getString(R.string.selecttheimage)])
            .setPositiveButton(App.hashMap[resources.getString(R.string.gallery)]) { dialogInterface, _ ->
                openGallery()
                dialogInterface.dismiss()
            }
            .setNegativeButton(App.hashMap[resources.getString(R.string.camera)]) { dialogInterface, _ ->
                dialogInterface.dismiss()
                dispatchTakePictureIntent()
            }
            .setNeutralButton(App.hashMap[resources.getString(R.string.cancel)]) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create()
            .show()
    }


    /**
     * Checks READ_MEDIA_IMAGES on API 33 and up and READ_EXTERNAL_STORAGE below, matching what
     * checkAndRequestPermissions asks for.
     */
    private fun checkPermissionForReadExternalStorage(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests the same single read permission under READ_EXTERNAL_STORAGE_CODE whether or not a
     * rationale is due. The two branches send identical requests.
     */
    private fun requestPermissionForReadExternalStorage() {
        if (shouldShowRequestPermissionRationale(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            requestPermissions(
                arrayOf(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE),
                READ_EXTERNAL_STORAGE_CODE
            )
        } else {
            requestPermissions(
                arrayOf(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE),
                READ_EXTERNAL_STORAGE_CODE
            )
        }
    }

    /**
     * Without read access, this only fires the permission request and returns. With access, it
     * opens a chooser: ACTION_GET_CONTENT up to API 23, and ACTION_OPEN_DOCUMENT with
     * CATEGORY_OPENABLE after that, so the returned URI can be opened as a stream. The result
     * comes back under MEDIA.
     */
    private fun openGallery() {
        if (!checkPermissionForReadExternalStorage()) {
            requestPermissionForReadExternalStorage()
        } else {
            val intent = Intent()
            intent.type = "image/*"
            if (Build.VERSION.SDK_INT <= 23) {
                intent.action = Intent.ACTION_GET_CONTENT
            } else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(Intent.createChooser(intent, "select Image"), MEDIA)
        }
    }


    /**
     * Two routes: a gallery pick under MEDIA and a camera shot under REQUEST_IMAGE_CAPTURE. Both
     * end in the same base64 PNG upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For the gallery route only a non-null data intent is required. A cancelled pick that
        // returns no intent skips this branch.
        if (requestCode == MEDIA && data != null) {
            try {
                // Exceptions from PathUtil.getPath, the File constructor, the bitmap decode or the
                // upload setup are all caught and printed, so a failed pick shows the user
                // nothing.
                val file = File(PathUtil.getPath(this, data.data))
                createFileAndUpload(file, data.data)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            // The camera route requires RESULT_OK, because the row behind imageUri holds no image
            // until the camera app has written it.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                val bitmap =
                    MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
                val stream = ByteArrayOutputStream()
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    stream
                )
                var photo = Photo()
                photo.data = (
                        bitmapToString(bitmap)
                        )
                // bitmapToString returns an empty string when the image is too large or encoding
                // fails. It has already shown its dialog by then, so this return just skips the
                // upload.
                if (photo.data.isNullOrEmpty()) return
                // The filename carries the PNG base64 data-URL prefix, while data holds only the
                // encoded bytes without that prefix.
                photo.filename = "data:image/png;base64"
                // A null visit sends 0 for both visitId and patientId instead of failing.
                photo.visitId = (
                        visit?.id ?: 0
                        )
                photo.patientId = (
                        visit?.patientId ?: 0
                        )


                // Runs the upload on the io scheduler and handles the outcome on the main thread.
                // Success shows a long toast; any error shows the generic "something went wrong"
                // dialog.
                chatAndVisitViewModel.uploadPhoto(photo)
                    .toObservable()
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe({
                        Toast.makeText(
                            applicationContext,
                            App.hashMap[resources.getString(R.string.yourimagewasuploadedsuccessfully)],
                            Toast.LENGTH_LONG
                        ).show()
                    }, {
                        AlertHelper.showMessageWithOkDismissButton(
                            this,
                            App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                        )

                    })

            }
        }
    }

    /**
     * Same encode-and-upload pipeline as the camera branch, except the bitmap is decoded from the
     * picked URI. Exceptions thrown while decoding propagate to the catch in onActivityResult.
     */
    private fun createFileAndUpload(file: File, data: Uri?) {
        val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, data)
        val stream = ByteArrayOutputStream()
        bitmap.compress(
            Bitmap.CompressFormat.PNG,
            100,
            stream
        )
        var photo = Photo()
        photo.data = (
                bitmapToString(bitmap)
                )
        if (photo.data.isNullOrEmpty()) return
        photo.filename = "data:image/png;base64"
        photo.visitId = (
                visit?.id ?: 0
                )
        photo.patientId = (
                visit?.patientId ?: 0
                )
        chatAndVisitViewModel.uploadPhoto(photo)
            .toObservable()
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                Toast.makeText(
                    applicationContext,
                    App.hashMap[resources.getString(R.string.yourimagewasuploadedsuccessfully)],
                    Toast.LENGTH_LONG
                ).show()
            }, {
                AlertHelper.showMessageWithOkDismissButton(
                    this,
                    App.hashMap[resources.getString(R.string.somethingwentwrong)]!!
                )
            })

    }

    /**
     * Decodes a base64 string to bytes and writes them to a new temp file in the cache directory.
     * It returns null if the file cannot be opened or written, and closes the buffered stream in
     * every case.
     */
    private fun saveImage(context: Context, imageData: String): File? {
        val bytes =
            Base64.decode(imageData, Base64.DEFAULT)
        val fileHandler =
            File.createTempFile("image", null, context.cacheDir)
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(
                fileHandler
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }
        val bos =
            BufferedOutputStream(os)
        try {
            bos.write(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } finally {
            try {
                bos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return fileHandler
    }

    /**
     * Returns base64 of a PNG at full quality. Above 20 MB the result is "" and the size dialog
     * shows; the size is counted in whole MB, so 20.9 MB passes and 21 MB does not. A thrown error
     * also shows the size dialog.
     */
    private fun bitmapToString(bitmap: Bitmap): String {
        var imageString =
            ""
        try {
            val stream =
                ByteArrayOutputStream()
            // What gets measured is this re-encoded PNG, not the original file, so a small JPEG
            // can still come out over the limit.
            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                100,
                stream
            )
            var byte = stream.toByteArray()
            var length = byte.size.toLong()
            // Two integer divisions truncate each step. For example, 21,999,999 bytes gives 21,484
            // KB and then 20 MB, which passes. 22,020,096 bytes gives 21,504 KB and then 21 MB,
            // which is rejected.
            var size = (length / 1024) / 1024
            if (size > 20) {
                showErrorMessage()
                imageString = ""
            } else {

                // Base64.DEFAULT wraps its output into lines, so the uploaded string contains
                // newline characters.
                imageString =
                    Base64.encodeToString(byte, Base64.DEFAULT)
            }

        } catch (e: java.lang.Exception) {
            showErrorMessage()
            e.printStackTrace()
        }

        return imageString
    }

    /**
     * Shows the under-20-MB notice. bitmapToString calls it both for oversize images and for
     * encoding errors, and the !! lookups throw if a key is missing.
     */
    private fun showErrorMessage() {
        AlertDialog.Builder(
            this
        )
            .setTitle(
                App.hashMap[resources.getString(R.string.sorry)]!!
            )
            .setMessage(App.hashMap[resources.getString(R.string.pleasechooseimagesizelessthan20MB)]!!)
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.okayNew)]!!
            ) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * Saves visit under the same key that onCreate checks before it falls back to the intent.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putSerializable("VISIT_ARGUMENT", visit)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * retry(2) resubscribes twice, so three attempts fail before the dialog appears. "Try again"
     * calls getApiKey again, which adds a fresh subscription to disposable. "Cancel" finishes the
     * activity. A non-cancelable dialog means the user must pick one.
     */
    private fun getApiKey() {
        disposable.add(
            chatAndVisitViewModel
                .getChatApiKey()
                .subscribeOn(io())
                .observeOn(mainThread())
                .retry(2)
                .subscribe(
                    {
                        // chatApi must be assigned before startChatFragment, because that method
                        // reads the keys from it.
                        chatApi = it
                        startChatFragment()
                        findViewById<FrameLayout>(R.id.chatAndVisitFrame).visibility =
                            View.VISIBLE
                    }, {
                        if (applicationContext != null) {
                            androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle(App.hashMap[resources.getString(R.string.info)])
                                .setCancelable(false)
                                .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                .setPositiveButton(
                                    App.hashMap[resources.getString(R.string.tryagain)]
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                    getApiKey()
                                }
                                .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                                    dialog.dismiss()
                                    finish()
                                }
                                .create()
                                .show()
                        }
                    }
                )
        )
    }

    /**
     * Creates ChatFragment once. Its arguments are the visit, the publish and subscribe keys
     * (required; !! throws when either is null) and the cipher key (empty string when null). It is
     * placed in chatAndVisitFrame.
     */
    private fun startChatFragment() {
        if (chatFragment == null) {
            chatFragment =
                ChatFragment()
            val args = Bundle()
            args.putSerializable(
                "VISIT_ARGUMENT",
                visit
            )
            args.putString(
                "VISIT_PUB_KEY",
                chatApi?.publishKey!!
            )
            args.putString(
                "VISIT_SUB_KEY",
                chatApi?.subscribeKey!!
            )
            args.putString(
                "VISIT_CIPHER_KEY",
                chatApi?.cipherKey ?: ""
            )
            chatFragment!!.arguments = args
            supportFragmentManager.beginTransaction().replace(
                R.id.chatAndVisitFrame,
                chatFragment!!
            ).commit()
        }
    }

    /**
     * Creates VideoFragment once and places it in chatAndVisitFrameVideo. The channel ids, display
     * name and token come from visit, which must be non-null here because of the !! reads. Whether
     * the frame is visible is left to switchMode.
     */
    private fun startVideoFragment() {
        if (videoFragment == null) {
            videoFragment =
                VideoFragment()
            val args = Bundle()
            args.putSerializable(
                "VISIT_ARGUMENT",
                visit
            )


            args.putString(
                "COMM_CHANNEL_ID",
                visit!!.commChannelId
            )
            args.putString(
                "USER_CHANNEL_ID",
                visit!!.userChannelId
            )
            args.putString(
                "USER_DISPLAY_NAME",
                visit!!.parentName
            )
            args.putString(
                "USER_TOKEN",
                visit!!.parentToken
            )
            videoFragment!!.arguments = args
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.chatAndVisitFrameVideo,
                    videoFragment!!
                ).commit()
        }
    }

    /**
     * Toggles between the two frames. Example from chat: the label becomes "chat", checkFlag
     * becomes true, the keyboard hides, the chat frame hides and the video frame shows. Then
     * isInVideoMode becomes true and InitVideoModeEvent is posted. Going back to chat undoes the
     * visibility changes and posts no event.
     */
    private fun switchMode() {
        if (isInVideoMode) {
            findViewById<TextView>(R.id.bMode).setText(
                App.hashMap.get(resources.getString(R.string.video))
            )
            charCount = 0
            checkFlag = false
            tvBadge.visibility = View.GONE
            findViewById<FrameLayout>(R.id.chatAndVisitFrameVideo).visibility =
                View.GONE
            findViewById<FrameLayout>(R.id.chatAndVisitFrame).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.bMode).setText(
                App.hashMap.get(resources.getString(R.string.chat))
            )
            charCount = 0
            checkFlag = true
            hideKeyboard()
            findViewById<FrameLayout>(R.id.chatAndVisitFrame).visibility = View.GONE
            findViewById<FrameLayout>(R.id.chatAndVisitFrameVideo).visibility =
                View.VISIBLE

        }
        // The flag flips only after the UI changes, so the event check and the menu rebuild below
        // both read the new mode.
        isInVideoMode = !isInVideoMode
        if (isInVideoMode) {
            EventBus.getDefault().post(InitVideoModeEvent())
        }
        // Makes the system call onCreateOptionsMenu again, so the menu for the new mode replaces
        // the old one.
        invalidateOptionsMenu()
    }

    private fun hideKeyboard() {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    /**
     * Does nothing once RemoveCancelButton has hidden the cancel text, so after the waiting room
     * the visit can't be cancelled this way. The confirmation text joins two looked-up strings
     * with the space resource between them. "Yes" with a null visit also does nothing.
     */
    private fun cancelVisit() {
        if (findViewById<TextView>(R.id.txtCancel).visibility == View.GONE) {
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(
            this
        )
            .setTitle(
                App.hashMap[resources.getString(R.string.info)]
            )
            .setMessage(
                App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)]
                        + resources.getString(R.string.space)
                        + App.hashMap[resources.getString(R.string.cancelText2)]
            )
            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]!!) { _, _ ->
                visit?.let { visit ->
                    disposable.add(
                        chatAndVisitViewModel.cancelVisit(
                            visit
                        )
                            .observeOn(mainThread())
                            .subscribeOn(io())
                            .subscribe({
                                finishAndCreateNew()
                            }, {
                                // Both buttons of this failure dialog only dismiss it. The user
                                // can press back again to reach the confirmation once more.
                                AlertDialog.Builder(
                                    this
                                )
                                    .setTitle(
                                        App.hashMap[resources.getString(R.string.info)]
                                    )
                                    .setCancelable(false)
                                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                    .setPositiveButton(
                                        App.hashMap[resources.getString(R.string.tryagain)]
                                    ) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { dialog, _ ->
                                        dialog.dismiss()
                                    }

                                    .create()
                                    .show()
                            })
                    )
                }
            }
            .setNegativeButton(
                App.hashMap[resources.getString(R.string.no)]
            ) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * super is never called, so back never finishes the activity directly. It always goes through
     * cancelVisit's checks and confirmation.
     */
    override fun onBackPressed() {
        cancelVisit()
    }

    /**
     * Keeps the screen on while the activity is in the foreground. VideoFragment is also requested
     * here whenever App.isVidyoConnected is false, and the null check in startVideoFragment
     * prevents duplicates.
     */
    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!App.isVidyoConnected) {
            startVideoFragment()
        }
    }

    /**
     * The menu chosen here depends on isInVideoMode, which is why switchMode calls
     * invalidateOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isInVideoMode) {
            menuInflater.inflate(
                R.menu.video_menu,
                menu
            )
        } else {
            menuInflater.inflate(
                R.menu.chat_menu,
                menu
            )
        }
        return true
    }

    /**
     * Either menu item simply toggles the mode; the item pressed does not force a particular
     * direction.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.chatMenuStartVideo -> {
                switchMode()
            }
            R.id.chatMenuStartVhat -> {
                switchMode()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called when the waiting room ends. It hides the cancel control and the waiting text, shows
     * the mode switcher and moves to video. If a switch was needed, switchMode has already posted
     * InitVideoModeEvent, so subscribers get it twice in that case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(remove: RemoveCancelButton) {
        findViewById<TextView>(R.id.txtCancel).visibility = View.GONE
        findViewById<TextView>(R.id.bMode).setText(
            App.hashMap.get(resources.getString(R.string.video))
        )
        tvBadge.visibility = View.GONE

        findViewById<TextView>(R.id.bMode).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlMode).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtwating).visibility = View.GONE
        Requestcheck = true
        if (!isInVideoMode) {
            switchMode()
        }
        EventBus.getDefault().post(InitVideoModeEvent())
    }

    /**
     * CancelVideoActivity shows the full survey, and the survey's finish button then closes the
     * visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(remove: CancelVideoActivity) {
        loadSurvey()
    }

    /**
     * FrontDeskEndCall closes the visit directly, with no survey.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(remove: FrontDeskEndCall) {
        finishAndCreateNew()
    }

    /**
     * FrontDeskLoadSurvey shows the survey variant that only dismisses itself and keeps this
     * activity open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(remove: FrontDeskLoadSurvey) {
        frontDeskLoadSurvey()
    }

    /**
     * Survey answer code: happy is 1, meh is 2 and sad is 3. It starts at 1, so a submission made
     * without tapping an answer sends 1. Both survey dialogs share it and nothing resets it
     * between them.
     */
    private var responseId = 1
    /**
     * Public with a single View parameter, the signature Android requires for an android:onClick
     * handler declared in layout XML. Views that are not RadioButtons are ignored.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {

            // Is the button now checked?
            val checked = view.isChecked
            val id = view.getId()
            // The sibling buttons are found through the clicked button's parent. All three are
            // reset to white before the clicked one gets the grey background, so only one looks
            // selected.
            val parent = view.getParent() as ViewGroup
            val rdoHappy = parent.findViewById<RadioButton>(R.id.rdoHappy)
            val rdoMeh = parent.findViewById<RadioButton>(R.id.rdoMeh)
            val rdoSad = parent.findViewById<RadioButton>(R.id.rdoSad)
            rdoHappy.setBackgroundColor(Color.WHITE)
            rdoMeh.setBackgroundColor(Color.WHITE)
            rdoSad.setBackgroundColor(Color.WHITE)
            view.setBackgroundResource(R.drawable.rounded_background_grey_background);
            // Check which radio button was clicked
            when {
                id == R.id.rdoHappy -> {
                    if (checked) {
                        responseId = 1
                        // The rate dialog opens only when the rating call returned false, which
                        // made isRateMode false.
                        if (!isRateMode) {
                            showRateDialog()
                        }
                    }
                }
                id == R.id.rdoMeh -> {
                    if (checked) {
                        responseId = 2
                    }
                }
                id == R.id.rdoSad -> {
                    if (checked) {
                        responseId = 3
                    }
                }
            }

        }
    }


    /**
     * Shows the full-screen, non-cancelable survey. With feedback text, the finish button submits
     * the answer and feedback and then leaves through finishAndCreateNew on success and on error.
     * With an empty feedback box, nothing is submitted, including the chosen answer. visit must be
     * non-null by then.
     */
    private fun loadSurvey() {
        val dialog: AlertDialog?
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_survey, null)
        dialog = this.customDialog1(this, dialogView)

        // A dialog created a line earlier is never already showing, so show() runs every time.
        if (!dialog.isShowing) {
            dialog.show()
        }

        val btnThanks = dialogView.findViewById<Button>(R.id.btnThanks)
        val txtFeedback = dialogView.findViewById<EditText>(R.id.txtFeedback)
        val textView2 = dialogView.findViewById<TextView>(R.id.textView2)
        val surveyHeading = dialogView.findViewById<TextView>(R.id.textView24)
        val rdoHappy = dialogView.findViewById<RadioButton>(R.id.rdoHappy)
        val rdoMeh = dialogView.findViewById<RadioButton>(R.id.rdoMeh)
        val rdoSad = dialogView.findViewById<RadioButton>(R.id.rdoSad)

        textView2.setText(
            App.hashMap.get(resources.getString(R.string.visitRating))
        )
        btnThanks.setText(
            App.hashMap.get(resources.getString(R.string.finishVisit))
        )
        surveyHeading.setText(
            App.hashMap.get(resources.getString(R.string.thankYou))
        )
        rdoHappy.setText(
            App.hashMap.get(resources.getString(R.string.great))
        )
        rdoMeh.setText(
            App.hashMap.get(resources.getString(R.string.good))
        )
        rdoSad.setText(
            App.hashMap.get(resources.getString(R.string.notGood))
        )
        txtFeedback.setHint(
            App.hashMap.get(resources.getString(R.string.provideFeedbackHere))
        )

        btnThanks.setOnClickListener {
            if (txtFeedback.text.toString().isNotEmpty()) {
                val model = SurveyModel()
                model.feedback = txtFeedback.text.toString()
                model.response = responseId
                model.visitId = visit!!.id
                chatAndVisitViewModel.submitSurvey(model)
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe(
                        {
                            finishAndCreateNew()
                        },
                        {

                            finishAndCreateNew()
                        }
                    )
            } else {
                finishAndCreateNew()
            }
        }
    }

    /**
     * Shows the non-cancelable rate prompt. "OK" calls parentRating and, on success, opens the
     * store listing for the hard-coded package id; errors are ignored. "No thanks" and the close
     * icon only dismiss. The dialog stays open after "OK".
     */
    private fun showRateDialog() {
        val dialog: AlertDialog?
        val dialogView = LayoutInflater.from(
            this
        ).inflate(R.layout.dialog_rate, null)
        dialog = this.customDialog2(this, dialogView)

        val ivClose = dialogView.findViewById<ImageView>(R.id.ivClose)
        val llOk = dialogView.findViewById<LinearLayout>(R.id.llOk)
        val llNoThanks = dialogView.findViewById<LinearLayout>(R.id.llNoThanks)
        val txtThanks = dialogView.findViewById<TextView>(R.id.textThanks)
        val txtOk = dialogView.findViewById<TextView>(R.id.text1)
        val txtNoThanks = dialogView.findViewById<TextView>(R.id.text2)

        llOk.setOnClickListener {
            chatAndVisitViewModel.parentRating()
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({
                    val appPackageName = "com.renrovel.anytimetelemedicine"
                    val uri = Uri.parse("market://details?id=$appPackageName")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    )
                    // The web store URL is tried first. goToMarket, with its market: scheme and
                    // no-history, new-document and multiple-task flags, is used only when nothing
                    // handles the web URL.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        startActivity(goToMarket)
                    }
                }, {

                })
        }

        llNoThanks.setOnClickListener { dialog.dismiss() }
        ivClose.setOnClickListener { dialog.dismiss() }

        txtThanks.setText(
            App.hashMap.get(resources.getString(R.string.thankyouforusingAnytimePediatrics))
        )
        txtOk.setText(
            App.hashMap.get(resources.getString(R.string.okayTamp))
        )
        txtNoThanks.setText(
            App.hashMap.get(resources.getString(R.string.noThanksBtn))
        )
        dialog.show()
    }

    /**
     * Uses the same layout and labels as loadSurvey, but finishing only sends the survey, when
     * feedback is present, without waiting for the result. It then dismisses the dialog and leaves
     * the activity running.
     */
    private fun frontDeskLoadSurvey() {
        val dialog: AlertDialog?
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_survey, null)
        dialog = this.customDialog1(this, dialogView)

        dialog.show()
        val btnThanks = dialogView.findViewById<Button>(R.id.btnThanks)
        val txtFeedback = dialogView.findViewById<EditText>(R.id.txtFeedback)
        val textView2 = dialogView.findViewById<TextView>(R.id.textView2)
        val surveyHeading = dialogView.findViewById<TextView>(R.id.textView24)
        val rdoHappy = dialogView.findViewById<RadioButton>(R.id.rdoHappy)
        val rdoMeh = dialogView.findViewById<RadioButton>(R.id.rdoMeh)
        val rdoSad = dialogView.findViewById<RadioButton>(R.id.rdoSad)

        textView2.setText(
            App.hashMap.get(resources.getString(R.string.visitRating))
        )
        btnThanks.setText(
            App.hashMap.get(resources.getString(R.string.finishVisit))
        )
        surveyHeading.setText(
            App.hashMap.get(resources.getString(R.string.thankYou))
        )
        rdoHappy.setText(
            App.hashMap.get(resources.getString(R.string.great))
        )
        rdoMeh.setText(
            App.hashMap.get(resources.getString(R.string.good))
        )
        rdoSad.setText(
            App.hashMap.get(resources.getString(R.string.notGood))
        )
        txtFeedback.setHint(
            App.hashMap.get(resources.getString(R.string.provideFeedbackHere))
        )
        btnThanks.setOnClickListener {
            if (txtFeedback.text.toString().isNotEmpty()) {
                val model = SurveyModel()
                model.feedback = txtFeedback.text.toString()
                model.response = responseId
                model.visitId = visit!!.id
                chatAndVisitViewModel.submitSurvey(model)
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe(
                        {
                        },
                        {
                        }
                    )
            }
            dialog.dismiss()
        }
    }

    /**
     * Exit rule. Not an instant invite: finish. Instant invite and first visit: the invite dialog.
     * Instant invite and not first: LoginActivity, then finish. The !! throws when
     * patientVerification or its flag is null on the instant-invite path.
     */
    private fun finishAndCreateNew() {
        if (isInstantInvite) {
            if (patientVerification?.isFirstInstantInviteVisit!!) {
                showInviteDialog()
            } else {
                startActivity(
                    Intent(this, LoginActivity::class.java)
                )
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Offers two paths after a first instant-invite visit. "Recommended" opens
     * RegistrationActivity with the verification data as JSON and finishes. "End and send" calls
     * sendNotification with the visit's userIdentityId and goes to LoginActivity only on success.
     * An error there leaves the activity open with the dialog already dismissed.
     */
    private fun showInviteDialog() {
        val dialog: AlertDialog?
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_invite, null)
        dialog = this.customDialog(this, dialogView)

        val llEndEndSend = dialogView.findViewById<LinearLayout>(R.id.llEndEndSend)
        val llRecommended = dialogView.findViewById<LinearLayout>(R.id.llRecommended)

        llRecommended.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(
                this,
                RegistrationActivity::class.java
            )
            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
            startActivity(intent)
            finish()
        }

        llEndEndSend.setOnClickListener {
            dialog.dismiss()
            registrationViewModel.sendNotification(visit?.userIdentityId)
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({

                    startActivity(
                        Intent(this, LoginActivity::class.java)
                    )
                    finish()

                }, {
                })
        }


        dialog.show()
    }

    /**
     * Non-cancelable dialog with a transparent window, so only the inflated layout's own
     * background shows. customDialog2 builds the same thing.
     */
    private fun customDialog(context: Context, dialogView: View): AlertDialog {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        builder.setCancelable(false)
        dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog
    }

    private fun customDialog2(context: Context, dialogView: View): AlertDialog {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        builder.setCancelable(false)
        dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog
    }

    /**
     * Same non-cancelable setup, but with the full-screen dialog style and a white window
     * background, for the survey layout.
     */
    private fun customDialog1(context: Context, dialogView: View): AlertDialog {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(context, R.style.myFullscreenAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(R.color.colorWhite)
        return dialog
    }

    /**
     * Registration happens on every start and onStop undoes it, keeping the subscriber registered
     * once; EventBus throws if an already registered subscriber registers again. Events posted
     * while stopped are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        startVideoFragment()
    }

    /**
     * The isRegistered guard avoids the exception EventBus throws when asked to unregister a
     * subscriber it does not hold.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * clear() disposes the tracked subscriptions before the activity is torn down, so their
     * callbacks don't touch a destroyed activity.
     */
    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }
}
