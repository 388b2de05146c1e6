/*
 * Runs the patient side of a visit chat over a PubNub channel, plus the exchange of files with the
 * clinician. onCreate reads the visit and keys, then setupPubNub subscribes to the visit's
 * commChannelId. On the first status event it loads history and publishes a greeting; each later
 * message is typed, possibly localized, and appended to chatRecyclerAdapter through handler.
 * onCreateView wires the send button, the view model and four broadcast receivers that open the
 * receive and send dialogs. Picked files are resolved by PickiT into shared lists, and sending
 * fetches presigned URLs and PUTs the files one at a time using the shared counters incr and
 * uploadFailed.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.FileInfo
import com.renrovel.anytimetelemedicine.repository.model.ProviderFile
import com.renrovel.anytimetelemedicine.repository.model.SendFileResponse
import com.renrovel.anytimetelemedicine.repository.model.SendFilesUsingPresignedURL
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.CancelVideoActivity
import com.renrovel.anytimetelemedicine.util.FrontDeskEndCall
import com.renrovel.anytimetelemedicine.util.FrontDeskLoadSurvey
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener1
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.UpdateHistory
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.crashlytics.android.Crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.hbisoft.pickit.PickiT
import com.hbisoft.pickit.PickiTCallbacks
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.IOException

/**
 * Implements PickiTCallbacks so that the pickiT.getPath calls made in onActivityResult report each
 * resolved local path back through PickiTonCompleteListener.
 */
class ChatFragment : Fragment(), PickiTCallbacks {

    /**
     * Guards the one-time history load and greeting in the subscribe status callback. That
     * callback can fire on every status change, and without this flag each reconnect would publish
     * the greeting again.
     */
    private var firstMessageSent: Boolean = false
    private lateinit var fragmentChatRecyclerView: RecyclerView
    private lateinit var fragmentChatSendButton: AppCompatButton
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private lateinit var chatRecyclerAdapter: ChatRecyclerAdapter
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var view: View
    /**
     * Created in onCreate on the main thread, so posts run on the UI looper. PubNub callbacks use
     * it to touch the adapter and list views from their own threads.
     */
    private lateinit var handler: Handler
    private lateinit var adapter1: FileReceiveAdapter
    private lateinit var adapter: FileShareAdapter
    /**
     * The file list inside the sending dialog; it is assigned only in showSendingDialog, so that
     * dialog must have been built before PickiTonCompleteListener runs.
     */
    private lateinit var rvLangeuge: RecyclerView
    private lateinit var showFile: RecyclerView
    private lateinit var sendButton: AppCompatButton
    /**
     * editSendMessage and fragmentChatSendEdit are both bound to the same
     * R.id.fragmentChatSendEdit view. One is read by the send button, and the other gets the
     * localized hint.
     */
    private lateinit var editSendMessage: EditText
    private lateinit var fragmentChatSendEdit: EditText
    private lateinit var pbReceiveFile: ProgressBar
    private lateinit var txtSending1: TextView
    lateinit var txOnlyText: TextView
    var pickiT: PickiT? = null
    /**
     * Set when the user publishes a message. The message callback then marks the next incoming
     * message as the user's own (type 1) and clears the flag.
     */
    private var messageSent: Boolean = false
    /**
     * Maximum size per file in whole megabytes, compared against file.length() / 1024 / 1024. It
     * stays null until s3FileSettings returns.
     */
    var fileSize: Int? = null
    /**
     * Maximum number of files per upload; also null until s3FileSettings returns, and
     * txtSelectFile refuses to open the picker while it is null.
     */
    var filesLimit: Int? = null
    private val gson = Gson()
    private var pubNub: PubNub? = null
    private var visit: Visit? = null
    private var pubKey: String = ""
    private var subKey: String = ""
    /**
     * Defaults to empty when the argument is absent; it is passed to every PNConfiguration as the
     * message cipher key.
     */
    private var cipherKey: String = ""
    private var dialog: AlertDialog? = null
    /**
     * The sending dialog, created by showSendingDialog. closeSend checks it and the upload code
     * dismisses it.
     */
    private var dialog1: AlertDialog? = null
    private var dialog2: AlertDialog? = null
    /**
     * On the CLOSE_RECEIVE_FILE broadcast, reloads the list of files the clinician has shared.
     */
    private val closeReceive = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showFile(context)
        }
    }
    /**
     * On the CLOSE_SEND_FILE broadcast, and only while the sending dialog is showing, tells the
     * patient the clinician stopped the request. The alert's button closes both the alert and
     * dialog1.
     */
    private val closeSend = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (dialog1 != null && dialog1!!.isShowing) {
                val alertDialog = AlertDialog.Builder(activity)
                    .setTitle(App.hashMap[activity!!.resources.getString(R.string.info)])
                    .setCancelable(false)
                    .setMessage(App.hashMap[activity!!.resources.getString(R.string.clinicianStoppedFileRequest)])
                    .setPositiveButton(App.hashMap[activity!!.resources.getString(R.string.closeandexit)]) { dialog, _ ->
                        dialog.dismiss()
                        dialog1!!.dismiss()
                    }.show()

            }
        }
    }

    /**
     * Request code that onActivityResult matches to recognize results from the file picker.
     */
    private val REQUEST_FILE = 103
    /**
     * Cleared when the user confirms cancel-and-exit in the sending dialog.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * dataFile holds file names and dataFilePath holds the resolved files, both appended in
     * PickiTonCompleteListener. dataUriPath holds picker URIs appended in onActivityResult.
     * listener removes the same index from all three.
     */
    private var dataFile: ArrayList<String> = java.util.ArrayList()
    private var dataFilePath: ArrayList<File> = java.util.ArrayList()
    private var dataUriPath: ArrayList<Uri> = java.util.ArrayList()

    /**
     * FileShareAdapter calls this with the position of a removed row. For example, removing
     * position 1 from [a, b, c] leaves [a, c] in each list.
     */
    private val listener: InviteItemClickListener = object : InviteItemClickListener {
        override fun onItemClick(data: Int) {
            dataFile.removeAt(data)
            dataFilePath.removeAt(data)
            dataUriPath.removeAt(data)
        }
    }
    /**
     * Passed to FileReceiveAdapter for clicks on files shared by the clinician.
     */
    private val listener1: InviteItemClickListener1 = ChatFragmentListener1()
    /**
     * Every URI returned by the picker, including ones past the limit. It is cleared together with
     * the other selection lists.
     */
    var data1: java.util.ArrayList<Uri> = java.util.ArrayList()
    /**
     * Set to 1 after each pick and to 0 whenever the selection is cleared.
     */
    var tempPosition: Int = 1

    /**
     * Argument keys that onCreate reads from the fragment's bundle.
     */
    companion object {
        const val VISIT_ARGUMENT = "VISIT_ARGUMENT"
        const val VISIT_SUB_KEY = "VISIT_SUB_KEY"
        const val VISIT_PUB_KEY = "VISIT_PUB_KEY"
        const val VISIT_CIPHER_KEY = "VISIT_CIPHER_KEY"
    }

    /**
     * The pub and sub keys are required, because the !! throws if either is missing. visit is cast
     * with as?, so a wrong type leaves it null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here.
        handler = Handler()
        visit = arguments?.getSerializable(VISIT_ARGUMENT) as? Visit
        pubKey = arguments?.getString(VISIT_PUB_KEY)!!
        subKey = arguments?.getString(VISIT_SUB_KEY)!!
        cipherKey = arguments?.getString(VISIT_CIPHER_KEY) ?: ""
        // Runs before onCreateView, so it depends on visit and the three keys having been set just
        // above.
        setupPubNub()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.fragment_chat, container, false)
        fragmentChatRecyclerView = view.findViewById(R.id.fragmentChatRecyclerView)
        pickiT = PickiT(activity, this, activity)
        txOnlyText = view.findViewById(R.id.txOnlyText)
        sendButton = view.findViewById(R.id.fragmentChatSendButton)
        // Publishes only non-blank text, trimmed, tagged with the patient's parentName as uuid.
        // The message is not added to the list here; it shows up when the subscription delivers it
        // back, and messageSent makes that copy render as the user's own.
        sendButton.setOnClickListener {
            if (editSendMessage.text.toString().isNotBlank()) {
                val messageToPublish = mutableMapOf<String, Any?>()
                messageSent = true
                messageToPublish["text"] = editSendMessage.text.toString().trim()
                // Requires visit and its parentName to be non-null.
                messageToPublish["uuid"] = visit?.parentName!!

                // The field is cleared before publishing, and the publish result is ignored, so a
                // failed send leaves no trace in the UI.
                editSendMessage.setText("")
                pubNub?.publish()?.message(messageToPublish)?.channel(visit?.commChannelId)
                    ?.async { _, _ -> }
            }
        }
        // Assigned after the click listener above is set. This works because the lambda reads
        // editSendMessage only when the button is clicked.
        editSendMessage = view.findViewById(R.id.fragmentChatSendEdit)
        fragmentChatSendEdit = view.findViewById(R.id.fragmentChatSendEdit)
        showFile = view.findViewById(R.id.rvshowFile)
        pbReceiveFile = view.findViewById(R.id.pbReceiveFile)
        fragmentChatSendButton = view.findViewById(R.id.fragmentChatSendButton)

        val factory = App.injectChatAndVisitViewModelFactory()

        // Scoped to this fragment's own viewModelStore, so the model lives only as long as this
        // fragment.
        chatAndVisitViewModel =
            ViewModelProvider(viewModelStore, factory).get(ChatAndVisitViewModel::class.java)
        viewManager = LinearLayoutManager(activity)
        // Oldest messages are drawn at the top and new ones at the bottom, which is why message
        // handling scrolls to itemCount - 1.
        viewManager.reverseLayout = false

        // Starts empty and is filled by getChatList for history and by the message callback for
        // live traffic.
        chatRecyclerAdapter = ChatRecyclerAdapter(java.util.ArrayList<MessagePojo>(), activity)

        fragmentChatRecyclerView.apply {
            layoutManager = viewManager
            adapter = chatRecyclerAdapter
        }

        fragmentChatSendEdit.hint = App.hashMap[activity!!.resources.getString(R.string.typeyourmessage)]
        fragmentChatSendButton.text = App.hashMap[activity!!.resources.getString(R.string.send)].toString().uppercase(Locale.getDefault())

        // These four receivers are registered here and unregistered in onDestroy. They open the
        // receive and send dialogs and react to the clinician closing a request.
        activity!!.registerReceiver(receiverFile, IntentFilter(App.SHOW_RECEIVE_FILE))
        activity!!.registerReceiver(sendFile, IntentFilter(App.SHOW_SEND_FILE))
        activity!!.registerReceiver(closeReceive, IntentFilter(App.CLOSE_RECEIVE_FILE))
        activity!!.registerReceiver(closeSend, IntentFilter(App.CLOSE_SEND_FILE))

        // Loads the clinician's shared files as soon as the view exists, showing a blocking
        // progress dialog meanwhile.
        showFile(view.context)

        // Limits arrive asynchronously, and on error they stay null, so selecting a file shows a
        // connection alert instead of opening the picker.
        chatAndVisitViewModel.s3FileSettings().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                fileSize = it.fileSize
                filesLimit = it.filesLimit
            }, { error ->
                Timber.e(error)
            })

        return view
    }

    /**
     * Shows a non-cancelable progress dialog, fetches the visit's chat files, and fills the
     * horizontal showFile list and the count label. The dialog is dismissed on every outcome.
     * BadTokenException is caught for when the window has gone away.
     */
    private fun showFile(context: Context) {
        try {
            val dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_recive_file_after_sending, null)
            val dialog = customDialog(activity, dialogView)
            // Shows the dialog only while the activity is alive; otherwise the fetch still runs
            // and later dismisses a dialog that was never shown.
            if (activity != null && !activity!!.isFinishing) {
                dialog.show()
            }

            txtSending1 = dialogView.findViewById(R.id.txtSending1)
            txtSending1.text = App.hashMap[activity!!.resources.getString(R.string.filessentbyclinicianapptab)].toString()
            pbReceiveFile.visibility = View.VISIBLE

            // Requires visit to be non-null; the subscription is not added to disposeBag.
            chatAndVisitViewModel.getChatFiles(visit!!.id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
                    if (data.providerFiles!!.isNotEmpty()) {

                        val fileImages: ArrayList<String> = java.util.ArrayList<String>()
                        for (fileData in data.providerFiles!!) {
                            // Collects temp URLs only for the exact-case extensions listed. A
                            // ".Jpg" file is skipped here but still appears in the adapter through
                            // addAll below.
                            when (fileData!!.extension) {
                                ".JPG" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                                ".PNG" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                                ".jpg" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                                ".png" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                                ".JPEG" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                                ".jpeg" -> {
                                    fileImages.add(fileData.fileTempUrl!!)
                                }
                            }
                        }
                        // A new adapter is built on every reload, replacing the earlier one, with
                        // only the image URLs as its initial list.
                        adapter1 = FileReceiveAdapter(
                            activity!!,
                            activity!!,
                            listener1,
                            fileImages,
                            false
                        )
                        val viewManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                        showFile.layoutManager = viewManager
                        showFile.itemAnimator = DefaultItemAnimator()
                        showFile.adapter = adapter1
                        // The cast requires providerFiles to be a java.util.ArrayList at runtime;
                        // otherwise it throws into the error handler.
                        adapter1.addAll(data.providerFiles as java.util.ArrayList<ProviderFile>)
                        // Shows the localized label with the total count of all files, not just
                        // images; for example, three files give "label (3)".
                        txOnlyText.text =
                     "${    App.hashMap[activity!!.resources.getString(R.string.filesSenttoPatient)]} (${data.providerFiles!!.size})"
                        txOnlyText.visibility = View.VISIBLE
                        dialog.dismiss()
                    }else{
                        dialog.dismiss()
                        txOnlyText.visibility = View.GONE
                    }

                    pbReceiveFile.visibility = View.GONE
                }, { error ->
                    dialog.dismiss()
                    pbReceiveFile.visibility = View.GONE
                })
        } catch (ex: WindowManager.BadTokenException) {
            ex.printStackTrace()
            println("===========dialog_catch : " + ex.printStackTrace())
        }
    }

    /**
     * Builds a non-cancelable dialog around customLayout. create() is called before the window is
     * read, so window is available for the white background.
     */
    private fun customDialog(context: Context?, customLayout: View): AlertDialog {
        val alertDialog = AlertDialog.Builder(context).setView(customLayout).setCancelable(false)
            .create()
        alertDialog.window!!.setBackgroundDrawableResource(R.color.colorWhite)
        return alertDialog
    }

    /**
     * Builds dialog1 for sending files to the clinician, with localized labels, close and cancel
     * confirmation, file selection and send. It shows the dialog only while the activity is alive.
     */
    private fun showSendingDialog() {
        try {
            val dialogView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_send_file_patient_name, null)
            dialog1 = customDialog(activity, dialogView)

            val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
            val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
            val tvClose = dialogView.findViewById<TextView>(R.id.tvClose)
            rvLangeuge = dialogView.findViewById(R.id.rv_list)
            val txtSelectFile = dialogView.findViewById<TextView>(R.id.txtSelectFile)
            val txtNew = dialogView.findViewById<TextView>(R.id.txtNew)
            val tvSend = dialogView.findViewById<TextView>(R.id.tvSend)
            val txtSendingFileTitle = dialogView.findViewById<TextView>(R.id.txtSendingFileTitle)

            // Builds HTML with fileSize and filesLimit in red. For example, fileSize 10 and
            // filesLimit 5 render as "limit 10 ... upload 5 files at a time" with both numbers
            // colored.
            val textBuilder = StringBuilder( 500)
            textBuilder.append(App.hashMap[activity!!.resources.getString(R.string.fileSizeLimit)] + " <font color=#F80505>$fileSize</font> " + App.hashMap[activity!!.resources.getString(R.string.youMayUpload)]
                    + " <font color=#F80505>$filesLimit</font> " + App.hashMap[resources.getString(R.string.filesAtTime)])

            txtNew.text = Html.fromHtml(textBuilder.toString())
            tvSend.text = App.hashMap[activity!!.resources.getString(R.string.send)]
            tvClose.text = App.hashMap[activity!!.resources.getString(R.string.close)]
            txtSelectFile.text= App.hashMap[activity!!.resources.getString(R.string.selectyourfile)]
            txtSendingFileTitle.text = "${App.hashMap[activity!!.resources.getString(R.string.sendingDocumentsTo)]} ${App.physicianName}"
            // The close icon and the tvClose button behave the same. Each asks for confirmation,
            // and only "cancel and exit" notifies the server with type 2, clears the selection,
            // closes dialog1 and clears disposeBag.
            ivClose.setOnClickListener {
               try {
                     if (activity != null && !activity!!.isFinishing) {
                            AlertDialog.Builder(activity)
                                .setTitle(App.hashMap[activity!!.resources.getString(R.string.warning)])
                                .setMessage(App.hashMap[activity!!.resources.getString(R.string.patientsideclosewarning)])
                                .setPositiveButton(App.hashMap[activity!!.resources.getString(R.string.no)]) { dialog, which ->
                                    dialog.cancel()
                                }.setNegativeButton(App.hashMap[activity!!.resources.getString(R.string.cancelandexit)]) { dialog, which ->
                                    progressBar.visibility = View.GONE
                                    // Uses closeSendingDialog type 2 on cancel; the upload path
                                    // uses type 4 after success.
                                    closeSendingDialog(2)
                                    dialog1!!.dismiss()
                                    disposeBag.clear()
                                }.create().show()
                     }
               }catch (ex: WindowManager.BadTokenException) {
                println("======== ex 3: ${ex.message}")
               }
            }
            tvClose.setOnClickListener {
                try {
                    if (activity != null && !activity!!.isFinishing) {
                        AlertDialog.Builder(activity)
                            .setTitle(App.hashMap[activity!!.resources.getString(R.string.warning)])
                            .setMessage(App.hashMap[activity!!.resources.getString(R.string.patientsideclosewarning)])
                            .setPositiveButton(App.hashMap[activity!!.resources.getString(R.string.no)]) { dialog, which ->
                                dialog.cancel()
                            }.setNegativeButton(App.hashMap[activity!!.resources.getString(R.string.cancelandexit)]) { dialog, which ->
                                progressBar.visibility = View.GONE
                                closeSendingDialog(2)
                                dialog1!!.dismiss()
                                disposeBag.clear()
                            }.create().show()
                    }
                }catch (ex: WindowManager.BadTokenException) {
                    println("======== ex 2: ${ex.message}")
                }
            }
            // Requires at least one resolved file. It sends the visit id, patient id and each
            // file's name and probed MIME type to get presigned entries, then hands them to
            // sendFileToAWS.
            tvSend.setOnClickListener {
                if (dataFilePath.size > 0){
                    progressBar.visibility = View.VISIBLE
                    var sendFilesUsingPresignedURL = SendFilesUsingPresignedURL()
                    sendFilesUsingPresignedURL.visitId = visit!!.id
                    sendFilesUsingPresignedURL.patientId = visit!!.patientId
                    val fileInfo: ArrayList<FileInfo> = java.util.ArrayList<FileInfo>()
                    for (i in 0 until dataFilePath.size) {
                        val fileName = FileInfo()
                        val file: File = dataFilePath[i]
                        fileName.fileName = file.name
                        // probeContentType can return null for unknown types, in which case
                        // contentType is sent as null.
                        val mimeType = Files.probeContentType(file.toPath())
                        fileName.contentType = mimeType
                        fileInfo.add(fileName)
                    }

                    sendFilesUsingPresignedURL.fileInfo = fileInfo
                    chatAndVisitViewModel.uploadFilesUsingPresignedURL(sendFilesUsingPresignedURL)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data ->
                            if (data != null) {
                                println("============ uploadChatFilesByVisitId : " + data.toString())
                                // Passes dialog1 so the upload chain can hide its progress bar or
                                // dismiss it when finished.
                                sendFileToAWS(data.toMutableList(), dialog1!!)
                            }
                        }) { its ->
                            println("============ uploadChatFilesByVisitId THHH : " + its.toString())
                            progressBar.visibility = View.GONE
                            showAlert("Something went wrong, please check your internet connection")
                        }
                }else{
                    showToast(App.hashMap[activity!!.resources.getString(R.string.selectyourfile)]!!)
                }
            }
            // Refuses while the server limits are unknown, then while the count limit is reached.
            // For example, with filesLimit 3 and three names in dataFile, a toast appears instead
            // of the picker.
            txtSelectFile.setOnClickListener {
                if (filesLimit == null || fileSize == null) {
                    showAlert("Something went wrong, please check your internet connection")
                } else if (dataFile.size >= filesLimit!!) {
                    showToast(
                        "${App.hashMap[activity!!.resources.getString(R.string.limitFilestoUpload)]} $filesLimit ${App.hashMap[activity!!.resources.getString(R.string.files)]}."
                    )
                } else {
                    // The intent is built as ACTION_PICK on a video URI, but setType below clears
                    // that data URI and the action is then replaced. The picker therefore opens as
                    // ACTION_GET_CONTENT for any MIME type.
                    val intent =
                        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        )else {
                            Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                            )
                        }
                    intent.type = "*/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    intent.putExtra("return-data", true)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The result comes back through onActivityResult with REQUEST_FILE.
                    startActivityForResult(intent, REQUEST_FILE)
                }
            }

            if (activity != null && !activity!!.isFinishing) {
                dialog1!!.show()
            }
        } catch (ex: WindowManager.BadTokenException) {
            println("======== ex 6: " + ex.message)
        }
    }

    /**
     * Shared state of the recursive upload chain. file is the local file for the current entry,
     * incr indexes the presigned list, and uploadFailed records whether any file in the batch
     * failed.
     */
    private lateinit var file: File
    private var incr = 0
    private var uploadFailed = false

    /**
     * Uploads data[incr], then from the HTTP callback calls itself for the next entry, so files go
     * one after another. The outcome is reported only when incr reaches data.size, and incr is
     * then reset to 0 for the next batch.
     */
    private fun sendFileToAWS(data: MutableList<SendFileResponse>, dialog: AlertDialog) {
        val sendFileResponse = data[incr]
        var contentType = ""
        // Matches the server entry to a local file by name. With duplicate names the loop keeps
        // the last match, so both entries map to the same file.
        for (i in 0 until dataFilePath.size) {
            if (sendFileResponse.fileName == dataFilePath[i].name) {
                file = dataFilePath[i]
                contentType = Files.probeContentType(file.toPath()) ?: ""
            }
        }

        // A new client is built per file, with five-minute timeouts to allow slow uploads of large
        // files.
        val client = OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES).build()
        val body: RequestBody = file.asRequestBody(contentType.toMediaTypeOrNull())
        // PUTs the raw file body to the presigned URL, with the Content-Type header set to the
        // same probed type as the body.
        val requestw3: Request = Request.Builder().url(sendFileResponse.presignedResponse)
            .method("PUT", body)
            .addHeader("Content-Type", contentType)
            .addHeader("Access-Control-Allow-Origin", "*")
            .addHeader("processData", "0")
            .build()
         // enqueue runs the callbacks on an OkHttp thread, so UI updates inside them go through
         // runOnUiThread.
         client.newCall(requestw3).enqueue(object : Callback {
            // A network failure marks the batch as failed but still moves on to the remaining
            // files. The alert appears only after the last one.
            override fun onFailure(call: Call, e: IOException) {
                println("============ errroro : " + e.message)
                uploadFailed = true
                incr++
                if (incr < data.size) {
                    sendFileToAWS(data, dialog)
                } else {
                    incr = 0
                    uploadFailed = false
                    activity!!.runOnUiThread {
                        dialog.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        showAlert("An error occurred!!")
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                println("============ response : ${response.body}")
                // Counts only an exact 200 as success; for example, a 204 response sets
                // uploadFailed even though it is 2xx.
                if (!(response.isSuccessful && response.code == 200)) {
                    uploadFailed = true
                }
                // Advances to the next entry. With three entries, incr goes 0, 1, 2, 3, and at 3
                // the batch result is reported.
                incr++
                if (incr < data.size) {
                    if (data.isNotEmpty()) {
                        sendFileToAWS(data, dialog)
                    }
                } else {
                    incr = 0
                    // On full success, notifies the server with type 4 and clears every selection
                    // list. If any file failed, only the progress bar is hidden and the selection
                    // is kept for another try.
                    if (!uploadFailed) {
                        dialog.dismiss()
                        activity!!.runOnUiThread {
                            showAlert(
                                "File Upload Successfully"
                            )
                        }
                        closeSendingDialog(4)
                        tempPosition = 0
                        data1.clear()
                        dataFile.clear()
                        dataFilePath.clear()
                        dataUriPath.clear()
                    } else {
                        uploadFailed = false
                        activity!!.runOnUiThread {
                            dialog.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                            showAlert("An error occurred!!")
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds a Retrofit service whose base URL is the first presigned entry, with full body
     * logging and ten-minute timeouts. The list must be non-empty, and Retrofit rejects a base URL
     * whose path does not end in "/".
     */
    private fun setServiceConnection(presignedResponse: List<String>): APIInterface {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = OkHttpClient().newBuilder()
        httpClient.readTimeout(10, TimeUnit.MINUTES)
        httpClient.connectTimeout(10, TimeUnit.MINUTES)
        httpClient.networkInterceptors().add(logging)

        val client = httpClient.build()
        val retrofit = Retrofit.Builder()
            .baseUrl(presignedResponse[0])
            .addConverterFactory(GsonConverterFactory.create())
            .client(client).build()


        return retrofit.create(APIInterface::class.java)


    }

    /**
     * Reads the whole content at uri through getBytes and returns it Base64-encoded with DEFAULT
     * flags, which wrap lines. Any exception, including a null stream, yields an empty string.
     */
    fun ConvertToString(uri: Uri): String {
        try {
            val iStream: InputStream = activity!!.contentResolver.openInputStream(uri)!!
            val inputData: ByteArray = getBytes(iStream)
            Base64.encodeToString(inputData, Base64.DEFAULT)

            return Base64.encodeToString(inputData, Base64.DEFAULT);
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "";
    }


    /**
     * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1. For
     * example, a 2500-byte stream can arrive as 1024, 1024 and 452 bytes. The stream is left open
     * for the caller.
     */
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    private fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Handles both multi-select results (clipData) and single results (data). Every URI is
     * recorded in data1 and sent to PickiT. The actual name, size and count checks happen when
     * PickiT reports back in PickiTonCompleteListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null) {
            if (data.clipData != null) {
                val count = data.clipData!!.itemCount
                var currentItem = 0
                while (currentItem < count) {
                    data1.add(data.clipData!!.getItemAt(currentItem).uri)
                    // Requires filesLimit to be set, which txtSelectFile ensures before opening
                    // the picker. dataFile grows only in the PickiT callback, so its size here
                    // reflects files resolved earlier.
                    if(dataFile.size < filesLimit!!){
                        dataUriPath.add(data.clipData!!.getItemAt(currentItem).uri)
                    }
                    currentItem = currentItem + 1
                }
                for (index in 0 until count) {
                    val uri = data.clipData!!.getItemAt(index).uri
                    // Resolution is asynchronous; each URI later produces one
                    // PickiTonCompleteListener call.
                    pickiT!!.getPath(uri, Build.VERSION.SDK_INT)
                }
                tempPosition = 1
            } else {
                data1.add(data.data!!)
                dataUriPath.add(data.data!!)
                val uri = data.data
                pickiT!!.getPath(uri, Build.VERSION.SDK_INT)
                tempPosition = 1
            }
        }
    }

    /**
     * Tells the server the sending dialog closed, passing the visit id, the type code and the
     * clinician identity. That identity comes from App.physicianUserIdentity, or the visit's own
     * id when that is empty. The selection lists are cleared immediately, without waiting for the
     * request.
     */
    private fun closeSendingDialog(type: Int) {
        var uuid = App.physicianUserIdentity.ifEmpty { visit!!.physicianUserIdentityId }
        chatAndVisitViewModel.requestChatFilesNotification(visit!!.id, type, uuid.trim())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            }, {
                showAlert("Something went wrong, please check your internet connection")
            })
        tempPosition = 0
        data1.clear()
        dataFile.clear()
        dataFilePath.clear()
        dataUriPath.clear()
    }

    /**
     * Shows a simple info alert only while the activity is alive, and ignores a BadTokenException
     * from a detached window.
     */
    private fun showAlert(message: String) {
        try {
            if (activity != null && !activity!!.isFinishing) {

                AlertDialog.Builder(activity)
                    .setTitle(App.hashMap[activity!!.resources.getString(R.string.info)]).setMessage(message)
                    .setPositiveButton(App.hashMap[activity!!.resources.getString(R.string.okayTamp)]) { dialog, _ ->
                        dialog.cancel()
                    }.create().show()
            }
        } catch (ex: WindowManager.BadTokenException) {
            println("======== ex: ${ex.message}")
        }
    }

    /**
     * Loads earlier messages with a separate PubNub client that uses the same keys and a random
     * user id. It fetches up to 100 messages from the visit channel. Each stored message is parsed
     * as a MessagePojo, timestamped, typed by sender and appended on the main thread.
     */
    private fun getChatList() {
           val pnConfiguration = PNConfiguration(UserId(UUID.randomUUID().toString()))
           pnConfiguration.publishKey = pubKey
           pnConfiguration.subscribeKey = subKey
           pnConfiguration.cipherKey = cipherKey
           pnConfiguration.isUseRandomInitializationVector = false
           val channelName = ArrayList<String>()
           channelName.add(visit!!.commChannelId)
           pnConfiguration.isSecure = true
           val pubNub = PubNub(pnConfiguration)

             pubNub?.fetchMessages()?.channels(channelName)?.end(15343325004275466L)?.maximumPerChannel(100)?.async { result, status ->
                println("==== status : $status")
                // On error the history stays empty and only the throwable is printed.
                if (!status.isError) {
                    val channels = result?.channels
                    if (!channels.isNullOrEmpty()) {
                        // The result map is keyed by channel id, and the !! requires an entry for
                        // this visit's channel.
                        for (item in channels[visit!!.commChannelId]!!) {
                            try {
                                var messagePojo =
                                    gson.fromJson(item.message?.toString(), MessagePojo::class.java)
                                // PubNub timetokens count 100-nanosecond units, so dividing by
                                // 10000 gives epoch milliseconds for getDate.
                                messagePojo.time = (getDate(item.timetoken / 10000, "HH:mm"))
                                if (messagePojo != null) {
                                    // Messages whose uuid equals the patient's parentName are the
                                    // patient's own (type 1); all others are type 0.
                                    if (messagePojo.uuid != visit!!.parentName) {
                                        messagePojo.type = (0)
                                    } else {
                                        messagePojo.type = (1)
                                    }
                                    // Each message is added and redrawn separately on the main
                                    // thread. Messages that fail to parse are skipped silently by
                                    // the catch below.
                                    handler.post {
                                        chatRecyclerAdapter.chatDataset.add(messagePojo)
                                        chatRecyclerAdapter.notifyDataSetChanged()
                                        chatRecyclerAdapter.chatDataset.forEach(System.out::print)
                                    }
                                }
                            } catch (ex: Exception) {
                            }
                        }
                    }
                }else{
                    println("==== throwable : " +status.errorData.throwable.printStackTrace())
                               status.errorData.throwable.printStackTrace()
                }
            }


    }

     /**
      * Formats epoch milliseconds in the device's default time zone; for example, "HH:mm" yields a
      * value such as "14:05".
      */
     private fun getDate(milliSeconds: Long, dateFormat: String): String {
        val formatter = SimpleDateFormat(dateFormat)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
     }
    /**
     * Informational dialog saying the clinician is asking for a file; both close controls only
     * dismiss it.
     */
    private fun showReceiveDialog() {
        try {
            val dialogView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_receive_file_patient_name, null)
            val dialog = customDialog(activity, dialogView)

            val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
            val tvClose = dialogView.findViewById<TextView>(R.id.tvClose)
            val txtReceiveFileTitle = dialogView.findViewById<TextView>(R.id.txtReceiveFileTitle)
            val txtFileName = dialogView.findViewById<TextView>(R.id.txtFileName)

            txtReceiveFileTitle.text = "Asking for File from " + App.physicianName
            txtFileName.text =
                 "File Requested from " +  App.physicianName
            tvClose.setOnClickListener(View.OnClickListener {
                dialog.dismiss()
            })

            ivClose.setOnClickListener(View.OnClickListener {
                dialog.dismiss()
            })
            if (activity != null && !activity!!.isFinishing) {
                dialog.show()
            }
        } catch (ex: WindowManager.BadTokenException) {
            println("======== ex 4: " + ex.message)
        }
    }

    /**
     * Creates the notification channel, builds the main PubNub client with a random user id, TLS
     * and the cipher key, registers the device for push, and subscribes with presence to the visit
     * channel. The listener is added before subscribe so the first status event is not missed.
     */
    private fun setupPubNub() {
        createChannel()
        val pnConfiguration = PNConfiguration(UserId(UUID.randomUUID().toString()))
        pnConfiguration.publishKey = pubKey
        pnConfiguration.subscribeKey = subKey
        pnConfiguration.cipherKey = cipherKey
        // With random initialization vectors turned off, both ends must use the same setting to
        // decrypt each other's messages.
        pnConfiguration.isUseRandomInitializationVector = false
        pnConfiguration.isSecure = true
        pubNub = PubNub(pnConfiguration)

        // If visit is null the list stays empty, and the subscribe call below has no channel to
        // join.
        val channelName: ArrayList<String> = java.util.ArrayList()
        visit?.let {
            channelName.add(it.commChannelId)
        }

        // Fetches the Firebase messaging token and registers it for push on the visit channel. A
        // failed token task silently skips registration.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            val token = if (task.isSuccessful) task.result ?: "" else ""
            println("==== commChannelId : " + token + "*" + visit!!.commChannelId)
            sendRegistrationToPubNub(token, visit!!.commChannelId)
        }


        pubNub?.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, status: PNStatus) {
                Timber.d("=== status firstMessageSent" + firstMessageSent)
                // Loads history and publishes the greeting only on the first status event.
                // shouldStore(true) keeps the greeting in channel history so later fetches include
                // it.
                if (!firstMessageSent) {
                    getChatList()
                    val messageToPublish = mutableMapOf<String, Any?>()
                    // The greeting joins two localized strings. The sender uuid is the localized
                    // "system" label, falling back to "System" when that lookup throws.
                    messageToPublish["text"] = "${App.hashMap[activity!!.resources.getString(R.string.yourvisitwillbeginshortly)]}\n\n${App.hashMap[activity!!.resources.getString(R.string.speakwiththepracticeyoumaychat)]}"
                    Timber.d("=== status messageToPublish[\"text\"]" + messageToPublish["text"])
                    try {
                        messageToPublish["uuid"] = App.hashMap[activity!!.resources.getString(R.string.system)]!!
                    }catch (e:Exception){
                        messageToPublish["uuid"] = "System"
                    }

                    pubNub?.publish()?.shouldStore(true)?.message(messageToPublish)
                        ?.channel(visit?.commChannelId)?.async { _, _ -> }
                    firstMessageSent = true
                }
            }

            override fun message(pubnub: PubNub, message: PNMessageResult) {
                Timber.d("ggggggggggggggggg ${message}")
                Timber.d("=== message ${message.message}")
                try {
                    // Parses the payload as a MessagePojo. Any exception here or below is logged
                    // to Crashlytics and the message is dropped.
                    val receivedPojo = gson.fromJson(message.message!!.toString(), MessagePojo::class.java)
                    Timber.d("receivedPojo" + receivedPojo)
                    receivedPojo?.let {
                        // Own messages are marked type 1. For others, the badge count on
                        // ChatAndVisitActivity is incremented while checkFlag is set, and reset
                        // and hidden otherwise.
                        if (it.uuid == visit!!.parentName) {
                            it.type = (1)
                        } else {
                            if (ChatAndVisitActivity.checkFlag) {
                                activity!!.runOnUiThread(java.lang.Runnable { ChatAndVisitActivity.charCount++
                                    ChatAndVisitActivity.tvBadge.visibility = View.VISIBLE
                                    ChatAndVisitActivity.tvBadge.text = ChatAndVisitActivity.charCount.toString() })

                            } else {
                                activity!!.runOnUiThread(java.lang.Runnable {
                                    ChatAndVisitActivity.charCount = 0
                                    ChatAndVisitActivity.tvBadge.visibility = View.GONE })

                            }

                            Timber.d("=== receivedPojo.text" + it.text)
                            // These texts must match exactly, including the number of dots. Three
                            // dots from the doctor or nurse post UpdateHistory and
                            // CancelVideoActivity, four dots from the doctor post
                            // FrontDeskLoadSurvey, and front desk posts FrontDeskEndCall. Each is
                            // posted after one second.
                            if (it.text == "The doctor has disconnected the call. Redirecting..." || it.text == "The registered nurse has disconnected the call. Redirecting...") {
                                handler.postDelayed( {
                                    EventBus.getDefault().post( UpdateHistory())
                                    EventBus.getDefault().post( CancelVideoActivity())
                                },1000)
                            }
                            if (it.text == "The doctor has disconnected the call. Redirecting....") {
                                handler.postDelayed( {
                                    EventBus.getDefault().post( UpdateHistory())
                                    EventBus.getDefault().post( FrontDeskLoadSurvey())
                                },1000)
                            }
                            if (it.text == "Front Desk has disconnected the call. Redirecting....") {
                                handler.postDelayed( {
                                    EventBus.getDefault().post( UpdateHistory())
                                    EventBus.getDefault().post( FrontDeskEndCall())
                                },1000)
                            }
                        }

                        Timber.d("=== receivedPojo.time" + it.time)
                        // A message arriving with an empty time gets the current local time as
                        // HH:mm; a null time is left as it is.
                        if (it.time == "") {
                            val formatter = SimpleDateFormat("HH:mm")
                            it.time = (formatter.format(Date()))
                        }
                        // Replaces the type set above: the first message after a local send is
                        // shown as own, and every other message as type 0. The flag is then
                        // cleared.
                        if (messageSent) {
                            it.type = (1)
                        } else it.type = (0)

                        messageSent = false
                        Timber.d("=== when (receivedPojo.text)" + it.text)
                        // Known server texts are swapped for their localized versions from
                        // App.hashMap on the main thread before being added. Any other text is
                        // added unchanged. Every branch scrolls to the newest item.
                        when (it.text) {
                            "Someone will be with you shortly" -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.withYouShortly)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "Practice Administrator is starting the call..." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.pAStartingCall)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "Thank you for speaking with us. Your clinician will be starting your visit shortly." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.clinicianstartingshortly)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "Hello, Our Practice Administrator will be with you shortly." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.pAwillbewithyoushortly)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "The clinician is starting the call..." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.clinicianStarted)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "Clinician has arrived - reviewing your details." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.clinicianHasArrived)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "An administrator is reviewing your details in preparation for your visit." -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.administratorreviewing)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }

                            "The registered nurse is starting the call…" -> {
                                handler.post {
                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.nurseStartingCall)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            "A registered nurse is reviewing your details in preparation for your visit." -> {
                                handler.post {

                                    it.text =
                                        App.hashMap[activity!!.resources.getString(R.string.chatMsgNurseArrived)].toString()
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                            else -> {
                                handler.post {
                                    chatRecyclerAdapter.chatDataset.add(it)
                                    chatRecyclerAdapter.notifyDataSetChanged()
                                    fragmentChatRecyclerView.scrollToPosition(
                                        chatRecyclerAdapter.itemCount - 1
                                    )
                                }
                            }
                        }
                        Timber.d("=== when (receivedPojo.text)" + it.text)
                    }
                }  catch (e: Exception) {
                    Crashlytics.logException(e)
                    Timber. d("=== ex" + e.message)
                }
            }

            // Presence events are only logged.
            override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
                Timber.d("=== --------------------Presence")
                Timber.d(presence.event)
            }

            override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
                TODO("Not yet implemented")
            }

            override fun channel(
                pubnub: PubNub,
                pnChannelMetadataResult: PNChannelMetadataResult
            ) {
                TODO("Not yet implemented")
            }

            override fun membership(
                pubnub: PubNub,
                pnMembershipResult: PNMembershipResult
            ) {
                TODO("not implemented")
            }

            override fun messageAction(
                pubnub: PubNub,
                pnMessageActionResult: PNMessageActionResult
            ) {
                TODO("Not yet implemented")
            }

            override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
                TODO("Not yet implemented")
            }

            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
            }
        })
        // withPresence also subscribes to the channel's presence events, which reach the presence
        // callback above.
        pubNub?.subscribe()?.channels(channelName)?.withPresence()?.execute()
    }

    /**
     * Needed only on Android 8.0 and later, where notifications require a channel. It creates a
     * channel with id and name "default", importance 0 and lock-screen visibility
     * VISIBILITY_SECRET.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val adminChannel= NotificationChannel(
            "default",
            "default",
           0
        )
        adminChannel.lightColor = 0
        adminChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        notificationManager.createNotificationChannel(adminChannel)
    }

    /**
     * Registers the Firebase token for push of type GCM on the given channel. The result is only
     * printed.
     */
    private fun sendRegistrationToPubNub(token: String, channelName: String) {
        println("==== addPushNotificationsOnChannels come : " + token + "*" + channelName)
        pubNub?.addPushNotificationsOnChannels()?.pushType(PNPushType.GCM)
            ?.channels(Arrays.asList(channelName))?.deviceId(token)
            ?.async { result, status ->
                println("==== addPushNotificationsOnChannels : $status*\n$result")
            }
    }

    /**
     * Unsubscribes and destroys the main PubNub client, removes the four receivers registered in
     * onCreateView, and deletes PickiT's temporary copies before the fragment goes away.
     */
    override fun onDestroy() {
        pubNub?.unsubscribeAll()
        pubNub?.destroy()
        activity!!.unregisterReceiver(receiverFile)
        activity!!.unregisterReceiver(sendFile)
        activity!!.unregisterReceiver(closeReceive)
        activity!!.unregisterReceiver(closeSend)
        pickiT!!.deleteTemporaryFile(activity)
        super.onDestroy()
    }

    override fun PickiTonUriReturned() {

    }


    override fun PickiTonStartListener() {
    }

    override fun PickiTonProgressUpdate(progress: Int) {
    }

    /**
     * Called once per URI that PickiT resolves. It drops failures, then enforces the file count
     * and the size limit before adding the file to dataFile and dataFilePath and rebuilding the
     * list.
     */
    override fun PickiTonCompleteListener(
        path: String?,
        wasDriveFile: Boolean,
        wasUnknownProvider: Boolean,
        wasSuccessful: Boolean,
        Reason: String?
    ) {
        if (!wasSuccessful || path == null) {
            Timber.e("PickiT could not resolve path: $Reason")
            return
        }
        val file: File = File(path)
        if (dataFile.size < filesLimit!!){
            // Size is compared in whole megabytes using integer division. For example, with
            // fileSize 6, a 5.9 MB file gives 5 and passes, while a 6.5 MB file (6815744 bytes)
            // gives 6656 KB, which is 6 MB, and is rejected.
            if (((file.length() / 1024) / 1024) < fileSize!!) {
                dataFile.add(file.name)
                dataFilePath.add(file)
                // A fresh adapter is built for every accepted file and filled with the full name
                // list, so rows always reflect dataFile.
                adapter = FileShareAdapter(activity!!, listener)
                val viewManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                rvLangeuge.layoutManager = viewManager
                rvLangeuge.itemAnimator = DefaultItemAnimator()
                rvLangeuge.adapter = adapter
                adapter.addAll(dataFile)
            }
            else{
                showToast("${file.name} ${App.hashMap[activity!!.resources.getString(R.string.limitFilestoUpload)]} $fileSize" +"MB")
            }
        }else{
            showToast("${App.hashMap[activity!!.resources.getString(R.string.limitFilestoUpload)]} $filesLimit ${App.hashMap[activity!!.resources.getString(R.string.files)]}.")
        }
    }

    /**
     * On the SHOW_RECEIVE_FILE broadcast, shows the dialog about a file request from the
     * clinician.
     */
    private val receiverFile: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showReceiveDialog()
        }
    }
    /**
     * On the SHOW_SEND_FILE broadcast, opens the dialog for choosing and uploading files to the
     * clinician.
     */
    private val sendFile: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showSendingDialog()
        }
    }
}
