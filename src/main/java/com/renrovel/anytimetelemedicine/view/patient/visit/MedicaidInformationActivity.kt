/*
 * Runs the screen where a patient photographs a card, uploads it, and then passes a
 * connection-speed check before the visit moves on. onCreate reads the visit and practice from the
 * launching intent, binds a CameraX preview and capture use case through initCameraKit, and wires
 * the buttons. A capture goes from takePhoto to the saved-file callback, which orients and
 * center-crops the image to the preview size, rewrites the file as PNG and passes Base64 data to
 * selectPhotoAndUpload. A successful upload stores the returned Photo, and showImages then reveals
 * it with the continue and retake controls. Continue runs downloadInfo, which times one HTTP
 * download and, on the main thread, either reports the connection and opens the next activity, or
 * reports it and shows a weak-connection alert.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.App.Companion.hashMap
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.DeletePhoto
import com.renrovel.anytimetelemedicine.repository.model.Photo
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.TrackConnection
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.AlertHelper
import com.renrovel.anytimetelemedicine.util.Connectivity
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

class MedicaidInformationActivity : AppCompatActivity() {
    private lateinit var currentCardViewModel: CurrentCardViewModel
    /**
     * Holds at most one photo: selectPhotoAndUpload removes index 0 before each upload and adds
     * only the server's response, so a failed upload leaves the list empty.
     */
    private val photos: MutableList<Photo> = ArrayList()
    /**
     * Target of the latest capture; the saved-image callback and correctBitmapOrientation both
     * read this field rather than a local, so they work on the newest file.
     */
    private lateinit var photoFile: File
    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService
    private var wi: Int = 0
    private var he: Int = 0
    /**
     * Stays null until the camera-provider listener in initCameraKit has run; takePhoto returns
     * without doing anything while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var viewFinder: PreviewView
    private lateinit var txtTitle: TextView
    private lateinit var visit: Visit
    private lateinit var practice: PracticeDto
    /**
     * Collects every Rx subscription started here (upload, delete, tracking, cancel).
     */
    private val disposable = CompositeDisposable()
    /**
     * startTime is stamped just before the request is enqueued and endTime after the body has been
     * fully read, so the measured duration covers connection setup as well as transfer.
     */
    var startTime: Long = 0
    var endTime : Long = 0
    var fileSize : Long = 0
    /**
     * internetSpeed and signalType are set only on the strong-connection branches of downloadInfo;
     * otherwise they keep their initial 0 and "" when sendTrackSession reports them.
     */
    var internetSpeed: Int = 0
    private val nclient = OkHttpClient()
    var signalType:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medicaid_information)
        val viewModelFactory = App.injectCurrentCardViewModelFactory()
        // The factory comes from App, so the view model's data sources are supplied there rather
        // than built here.
        currentCardViewModel = ViewModelProvider(viewModelStore, viewModelFactory)[CurrentCardViewModel::class.java]
        // Must run before the title text is set further down, because this call is what assigns
        // the lateinit txtTitle and viewFinder.
        initCameraKit()
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
        findViewById<ImageView>(R.id.btnRetakePhoto).visibility = View.GONE
        // Both extras are required; if either is missing, the non-null cast throws and the
        // activity fails to start.
        visit = intent?.extras?.getSerializable("VISIT") as Visit
        practice = intent?.extras?.getSerializable("PRACTICE") as PracticeDto
        // When the practice does not require a card, continue is usable at once; otherwise only
        // showImages makes it visible after an upload succeeds.
        if(!practice.requireMedicaidCard){
            findViewById<Button>(R.id.btnContinueMedicaidInformation).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = true
        }

        findViewById<Button>(R.id.btnContinueMedicaidInformation).setOnClickListener {
            // Disabled before the request starts so a second tap cannot launch another
            // measurement; a later showImages call or a connection alert turns it back on.
            findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = false
            downloadInfo()
        }

        findViewById<TextView>(R.id.btnEnterInformationManually).setOnClickListener { 
            // Forwards the same visit and practice to the manual-entry screen and finishes this
            // one, so back does not return here.
            val intent = Intent(this@MedicaidInformationActivity, ManualMedicaidInformationActivity::class.java)
            intent.putExtra("VISIT", visit)
            intent.putExtra("PRACTICE", practice)
            startActivity(intent)
            finish()
        }

        // Restarts the camera and hides the uploaded image. When a card is required, continue is
        // hidden again, so a new photo must be uploaded before the user can continue.
        findViewById<ImageView>(R.id.btnRetakePhoto).setOnClickListener { 
            initCameraKit()
            findViewById<ImageView>(R.id.btnRetakePhoto).visibility = View.GONE
            viewFinder.visibility = View.VISIBLE
            if(practice.requireMedicaidCard) {
                findViewById<Button>(R.id.btnContinueMedicaidInformation).visibility = View.GONE
                findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = false
            }
            findViewById<ImageView>(R.id.imgMedicaidCard).visibility = View.GONE
            findViewById<ImageView>(R.id.btnGetMedicaidCardImage).visibility = View.VISIBLE
            val deletePhoto = DeletePhoto()
            // Safe to index here: the retake button is made visible only by showImages, which runs
            // right after a photo has been added to the list.
            deletePhoto.fileName = photos[0].s3FileName
            // The server-side delete is fire-and-forget; both success and error handlers are
            // empty, and the local photos list is not cleared until the next upload.
            disposable.add(
                currentCardViewModel.deletePhoto(deletePhoto)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                    }) {
                    })
        }

        // Hides continue and shows the spinner while the capture and upload run; the upload
        // callbacks restore the controls.
        findViewById<ImageView>(R.id.btnGetMedicaidCardImage).setOnClickListener {
            findViewById<Button>(R.id.btnContinueMedicaidInformation).visibility = View.GONE
            findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = false
            findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnGetMedicaidCardImage).visibility = View.GONE
            takePhoto()
        }
        findViewById<RobotoTextview>(R.id.txtCancelMedicaidInformation).setOnClickListener { cancelVisit() }
        // Every label is looked up in App's hashMap, keyed by the string-resource value, rather
        // than displayed from the resource directly.
        findViewById<RobotoTextview>(R.id.txtCancelMedicaidInformation).setText(hashMap[resources.getString(R.string.cancelVisit)].toString().uppercase())
        findViewById<Button>(R.id.btnContinueMedicaidInformation).text = hashMap[resources.getString(R.string.continueNew)].toString().uppercase()
        txtTitle.text = hashMap[resources.getString(R.string.medicaidInformation)]
        findViewById<TextView>(R.id.btnEnterInformationManually).text = hashMap[resources.getString(R.string.noCardClickhere)]
        findViewById<TextView>(R.id.txtMedicalInformationInfo).text = (hashMap[resources.getString(R.string.centerCard)] + resources.getString(R.string.space) + hashMap[resources.getString(R.string.snapPhoto)])
    }

    /**
     * Captures one still to a new file in the output directory and hands the result on through the
     * callback; it does nothing if the camera is not bound yet.
     */
    private fun takePhoto() {
        val localImageCapture = imageCapture ?: return
        // A random UUID name means each capture gets its own file, so the exists/delete check
        // below only matters if a name repeats.
        val photoFile = File(outputDirectory, "${UUID.randomUUID()}.PNG")
        this.photoFile = photoFile

        if (photoFile.exists()) {
            photoFile.delete()

        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        // Callbacks are delivered on the main executor, so the decode, crop and file rewrite below
        // all run on the UI thread.
        localImageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e("TAG", "Photo capture failed: ${exc.message}", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val savedUri = Uri.fromFile(this@MedicaidInformationActivity.photoFile)
                    val bitmap = BitmapFactory.decodeFile(savedUri.path)
                    // Arguments go height first to match the scaleCenterCrop signature. The crop
                    // must happen before the file is overwritten below, because
                    // correctBitmapOrientation reads the EXIF orientation from photoFile and the
                    // re-encoded bytes carry no such tag.
                    val scaledBitmap = scaleCenterCrop(bitmap, viewFinder.height, viewFinder.width)
                    val bOut = ByteArrayOutputStream()
                    scaledBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, bOut)
                    // Replaces the camera's file with the cropped PNG, so the local Uri later
                    // shown by showImages points at the same image that was uploaded.
                    val outFile = FileOutputStream(savedUri.path)
                    outFile.write(bOut.toByteArray())
                    outFile.close()
                    // NO_WRAP keeps the Base64 text on a single line with no newlines inside the
                    // payload.
                    selectPhotoAndUpload(
                        this@MedicaidInformationActivity.photoFile,
                        Base64.encodeToString(bOut.toByteArray(), Base64.NO_WRAP)
                    )

                }
            })
    }

     /**
      * Re-enables continue before showing the dialog, so the user can run the speed check again
      * after dismissing a weak-connection message.
      */
     fun showAlert(message: String) {
        if (applicationContext != null) {
            findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = true
            AlertDialog.Builder(this@MedicaidInformationActivity)
                .setTitle(hashMap[resources.getString(R.string.info)]!!)
                .setMessage(message)
                .setPositiveButton(hashMap[resources.getString(R.string.okayTamp)]!!) { dialogInterface, _ ->
                    dialogInterface.cancel()
                }
                .create().show()
        }
    }

    /**
     * Called from onCreate and again on retake; each call rebinds the camera and creates a new
     * capture use case and executor.
     */
    private fun initCameraKit() {
        txtTitle = findViewById(R.id.txtTitle)
        viewFinder = findViewById(R.id.viewFinder)
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The provider future completes asynchronously; binding happens in this listener on the
        // main thread, so imageCapture becomes non-null only after it runs.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            // Preview
            val preview = Preview.Builder()
                .build()
            preview.setSurfaceProvider(viewFinder.surfaceProvider)

            // A fresh ImageCapture replaces the previous one, and takePhoto always uses whichever
            // instance is current.
            imageCapture = ImageCapture.Builder().build()

            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )
            } catch (exc: Exception) {
                Log.e("TAG", "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))

        // Set on every call, so each capture is written to the same app-private folder.
        outputDirectory = getOutputDirectory()
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Creates a subfolder of the app's private files directory and falls back to filesDir itself
     * if the folder still does not exist after mkdirs.
     */
    private fun getOutputDirectory(): File {
        val mediaDir = File(
            filesDir,
            "Example Clinic"
        )
        mediaDir.mkdirs()
        val dir = if (mediaDir != null && mediaDir.exists()) mediaDir else filesDir
        return dir
    }

    /**
     * Builds a matrix from the EXIF orientation of photoFile so the bitmap comes out upright or
     * unmirrored.
     */
    private fun correctBitmapOrientation(source: Bitmap): Bitmap {
        val ei = ExifInterface(photoFile)
        val orientation = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        val matrix = Matrix()

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
            }
            else -> {
                // Normal, undefined and any other orientation (including transpose and transverse)
                // return the source bitmap itself, with no copy made.
                return source
            }
        }

        // Passing true turns on bilinear filtering for the rotated or flipped copy.
        val rotatedBitmap =
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

        return rotatedBitmap
    }

    /**
     * Fills a newWidth × newHeight bitmap by scaling the upright source until it covers both
     * sides, then centering it so the overflow is cut off. Example: a 1000×2000 source into
     * 500×800 gives xScale 0.5 and yScale 0.4, so scale is 0.5, the drawn size is 500×1000, left
     * is 0 and top is -100, and 100 px are cropped off the top and the bottom.
     */
    private fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap? {
        val rotatedSource = correctBitmapOrientation(source)
        val sourceWidth = rotatedSource.width
        val sourceHeight = rotatedSource.height
        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        // Taking the larger scale guarantees that no empty border is left on either axis.
        val scale = xScale.coerceAtLeast(yScale)
        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2
        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        // Returns null when either target side is zero or negative, for example if the preview has
        // not been laid out yet.
        val dest = if (newWidth > 0 && newHeight > 0) Bitmap.createBitmap(newWidth, newHeight, rotatedSource.config) else null
        if (dest != null) {
            val canvas = Canvas(dest)
            canvas.drawBitmap(rotatedSource, null, targetRect, null)
        }
        return dest
    }



    private fun scaleCenterCrop1(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap? {

        val sourceWidth = source.width
        val sourceHeight = source.height

        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        val scale = xScale.coerceAtLeast(yScale)

        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2

        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        val dest = if (newWidth > 0 && newHeight > 0) Bitmap.createBitmap(newWidth, newHeight, source.config) else null
        if (dest != null) {
            val canvas = Canvas(dest)
            canvas.drawBitmap(source, null, targetRect, null)
        }
        return dest
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        // Shuts down the executor when the screen stops; onDestroy calls shutdown again, which has
        // no further effect on an executor that is already shut down.
        cameraExecutor.shutdown()
        super.onStop()
    }

    /**
     * Back goes through the cancel confirmation instead of simply closing the screen.
     */
    override fun onBackPressed() {
        cancelVisit()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Measures connection quality by downloading one fixed page and timing it, then branches on
     * the result. Both the response path and the failure path finish on the main thread with the
     * same Wi-Fi, mobile and none decision tree.
     */
    private fun downloadInfo() {
        val request = Request.Builder()
            .url("https://www.google.com/")
            .build()
        startTime = System.currentTimeMillis()
        nclient.newCall(request).enqueue(object : Callback {
            // Lives on the callback object, so onResponse's computed value is visible to the
            // decision block it posts to the main thread.
            var downloadSpeed: Int = 10
            override fun onFailure(call: Call, e: IOException) {
                    // Fixed at 10, which never exceeds the 200 threshold, so any failure ends in
                    // sendTrackSession plus a weak-connection alert rather than a call.
                    downloadSpeed = 10
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        if(Connectivity.isConnectedWifi(applicationContext)) {
                            if (downloadSpeed > 200) {
                                signalType = "WiFi"
                                internetSpeed = downloadSpeed
                                updateVisitAndStartCall()
                            } else {
                                sendTrackSession()
                                showAlert(hashMap[resources.getString(R.string.WeakWiFiConnection)]!!)
                            }
                        }
                        else if(Connectivity.isConnectedMobile(applicationContext)) {
                            if(downloadSpeed > 200) {
                                signalType = "Cellular"
                                internetSpeed = downloadSpeed
                                updateVisitAndStartCall()
                            } else {
                                sendTrackSession()
                                showAlert(hashMap[resources.getString(R.string.weakCellularConnection)]!!)
                            }
                        } else {
                            sendTrackSession()
                            showAlert(hashMap[resources.getString(R.string.weakInternet)]!!)
                        }
                    }

            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response is closed and treated exactly like a network failure.
                if (!response.isSuccessful) {
                    response.close()
                    onFailure(call, IOException("Unexpected code $response"))
                    return
                }
                val inputStream = response.body!!.byteStream()
                // Reads the whole body so that endTime reflects the full transfer; the byte count
                // is kept in fileSize but is not used in the speed formula.
                fileSize = run {
                    try {
                        val baos = ByteArrayOutputStream()
                        val buffer = ByteArray(1024)
                        var len = 0
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            baos.write(buffer, 0, len)
                        }
                        baos.size()
                    } finally {
                        inputStream.close()
                    }
                }.toLong()
                endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                // The value is 1024 divided by the elapsed seconds, whatever the payload size. For
                // example, 2000 ms gives 1024 / 2 = 512, which passes, while 8000 ms gives 128,
                // which fails. Anything slower than about 5120 ms fails, because exactly 200 is
                // not above the threshold.
                downloadSpeed = Math.round(1024 / (Math.floor(duration.toDouble()) / 1000)).toInt()
                // OkHttp runs this callback on a background thread, so the view changes and
                // navigation are posted to the main looper.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    // Wi-Fi is checked before mobile, so a device reporting both is labelled
                    // "WiFi".
                    if(Connectivity.isConnectedWifi(applicationContext)) {
                        if (downloadSpeed > 200) {
                            signalType = "WiFi"
                            internetSpeed = downloadSpeed
                            updateVisitAndStartCall()


                        } else {
                            sendTrackSession()
                            showAlert(hashMap[resources.getString(R.string.WeakWiFiConnection)]!!)
                        }
                    }
                    else if(Connectivity.isConnectedMobile(applicationContext)) {
                        if(downloadSpeed > 200) {
                            signalType = "Cellular"
                            internetSpeed = downloadSpeed
                            updateVisitAndStartCall()



                        } else {
                            sendTrackSession()
                            showAlert(hashMap[resources.getString(R.string.weakCellularConnection)]!!)
                        }
                    } else {
                        sendTrackSession()
                        showAlert(hashMap[resources.getString(R.string.weakInternet)]!!)
                    }
                }
            }
        })
    }

    /**
     * Reports the visit, the user, the current signalType and internetSpeed, and a device string
     * built from the Android SDK level. The spinner is shown for the duration of the request, and
     * the result is only logged.
     */
    fun sendTrackSession() {
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        val trackCon = TrackConnection()
        trackCon.visitId = visit.id
        trackCon.signalType = signalType
        trackCon.userIdentityId = visit.userIdentityId
        trackCon.internetSpeed = internetSpeed
        trackCon.deviceType = "android-2.31.0-${Build.VERSION.SDK_INT}"
        disposable.add(currentCardViewModel.trackConnection(trackCon)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                // Only a response equal to 1 is logged as TRUE; any other value, or an error, just
                // logs and hides the spinner.
                if(response == 1) {
                    Timber.i("TRUE")
                } else{
                    Timber.i("FALSE")
                }
            }
            ) { throwable ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                Timber.i(throwable)
            })
    }

    /**
     * Reports the measured connection, marks the visit with the status and billing codes set below
     * and a UTC timestamp, then opens the camera/microphone activity with the visit's tokens and
     * channel ids and finishes this screen.
     */
    fun updateVisitAndStartCall() {
       // Runs first so the tracking request carries the signalType and internetSpeed that the
       // caller has just set.
       sendTrackSession()
        findViewById<Button>(R.id.btnContinueMedicaidInformation).visibility = View.GONE
        findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = false
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        visit.statusId = 99
        visit.billingTypeId = 3
        visit.localDateTime = getLocalDateTimeInUtc()
        val intent =
            Intent(this@MedicaidInformationActivity, NormalEnableCamMicActivity::class.java)
        intent.putExtra(WaitingActivity.USER_TOKEN, visit.parentToken)
        intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, visit.parentName)
        intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, visit.commChannelId)
        intent.putExtra(WaitingActivity.USER_CHANNEL_ID, visit.userChannelId)
        // The visit is passed on as a whole, so the next screen receives the status, billing and
        // time values that were just set.
        intent.putExtra("VISIT_ARGUMENT", visit)
        startActivity(intent)
        // finish() runs right away, without waiting for the tracking request to complete.
        finish()
    }




    /**
     * Displays the first stored photo from its local file and switches the screen to its reviewed
     * state, with continue enabled and retake visible.
     */
    private fun showImages() {
        findViewById<ImageView>(R.id.imgMedicaidCard).setImageDrawable(null)
        // Only index 0 is loaded; returning from the lambda just moves to the next element, so
        // later entries are skipped.
        photos.forEachIndexed foreach@{ index, element ->
            if (index == 0) {
                Picasso.get().load(element.photoLocalUri).fit().centerInside().into(findViewById<ImageView>(R.id.imgMedicaidCard))
                return@foreach
            }
        }

        findViewById<ImageView>(R.id.imgMedicaidCard).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtMedicalInformationInfo).visibility = View.GONE
        findViewById<Button>(R.id.btnContinueMedicaidInformation).visibility =
            View.VISIBLE
        findViewById<Button>(R.id.btnContinueMedicaidInformation).isEnabled = true
        findViewById<ImageView>(R.id.btnRetakePhoto).visibility =
            View.VISIBLE
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.GONE
    }


    /**
     * Keeps a single photo by dropping the previous one first, then uploads the Base64 data tied
     * to the visit and patient.
     */
    private fun selectPhotoAndUpload(file: File, imageData: String) {
        if (photos.size > 0) {
            photos.removeAt(0)
        }
        val photoDto = Photo()
        photoDto.data = imageData
        // The filename field receives a data-URI prefix rather than a file name.
        photoDto.filename = "data:image/png;base64"
        photoDto.visitId = visit.id
        photoDto.patientId = visit.patientId
        disposable.add(currentCardViewModel.uploadPhoto(photoDto)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                    View.GONE
                viewFinder.visibility = View.GONE
                // The local file Uri is attached to the server's response object so that
                // showImages can draw it without downloading it again.
                response.photoLocalUri = Uri.fromFile(file)
                photos.add(response)
                showImages()
            }
            ) {
                // On failure the capture button comes back so the user can try again, and a
                // generic error message is shown.
                findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                    View.GONE
                findViewById<ImageView>(R.id.btnGetMedicaidCardImage).visibility = View.VISIBLE
                AlertHelper.showMessageWithOkDismissButton(this@MedicaidInformationActivity, hashMap[resources.getString(R.string.somethingwentwrong)]!!)
            })
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside it; only yes
     * sends the cancel request.
     */
    private fun cancelVisit() {
        AlertDialog.Builder(this@MedicaidInformationActivity)
            .setTitle(hashMap[resources.getString(R.string.info)]!!)
            .setMessage(hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setCancelable(false)
            .setNegativeButton(hashMap[resources.getString(R.string.no)]!!) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(hashMap[resources.getString(R.string.yes)]!!) { dialog, _ ->
                disposable.add(currentCardViewModel.cancelVisit(visit)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ success ->
                    }
                    ) { })
                // The screen closes right away, without waiting for the cancel request to finish.
                finish()
                dialog.dismiss()
            }.create().show()
    }

}
