/*
 * Shows one finished visit: the complaint, the practice name, the patient's first name and the
 * completion date, followed by the files tied to that visit. onCreateView binds the views, fills
 * the header text and then starts two independent requests. getFiles loads the visit's files into
 * an image slider. showFile loads chat files and splits them into patient and provider lists, each
 * shown in its own horizontal RecyclerView. Both subscriptions are added to disposeBag. Every
 * label is looked up in App.hashMap, keyed by a string resource.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.repository.model.PatientFile
import com.renrovel.anytimetelemedicine.repository.model.ProviderFile
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener1
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.SliderAdapter
import com.renrovel.anytimetelemedicine.view.patient.visit.FileReceiveAdapter
import com.renrovel.anytimetelemedicine.view.patient.visit.FileReceiveProviderAdapter
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModel
import com.smarteist.autoimageslider.SliderView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * The visit travels in the fragment's arguments, so the system can recreate the fragment with it.
 */
class ShowHistoryFragment : Fragment() {
    /**
     * Stores the visit as a Serializable under the key "visit", which is the key the lazy visit
     * property reads back.
     */
    companion object {
        fun newInstance(visit: Visit): ShowHistoryFragment {
            return ShowHistoryFragment().apply { arguments = Bundle().apply { putSerializable("visit", visit) } }
        }
    }

    /**
     * Evaluated on first use in onCreateView; requireArguments throws if the fragment was created
     * without newInstance, and the cast fails if the stored value is not a Visit.
     */
    private val visit by lazy { requireArguments().getSerializable("visit") as Visit }

    /**
     * Holds the subscriptions from getFiles and showFile.
     */
    private val disposeBag = CompositeDisposable()
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private lateinit var progressBar: ProgressBar
    /**
     * The pattern requires a literal Z after the milliseconds, so the parser only accepts text of
     * the form yyyy-MM-dd'T'HH:mm:ss.SSS followed by Z.
     */
    private val incomingDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    /**
     * Produces a month abbreviation, a two-digit day and a four-digit year, in the device's time
     * zone.
     */
    private val displayDateFormatter = SimpleDateFormat("MMM dd, yyyy")
    private lateinit var ivClose: ImageView
    private lateinit var photosText: TextView
    private lateinit var photosText1: TextView
    private lateinit var photosText2: TextView
    private lateinit var txtNoImage: TextView
    private lateinit var inReciveFile: ConstraintLayout
    private lateinit var inSendFile: ConstraintLayout
    private lateinit var adapter1: FileReceiveAdapter
    private lateinit var adapter2: FileReceiveProviderAdapter
    private lateinit var photosContainer: ConstraintLayout
    private lateinit var ProviderFile: RecyclerView
    private lateinit var showFile: RecyclerView

    /**
     * Runs at construction, before onCreateView parses anything, so the stored timestamp is read
     * as UTC and displayed in local time.
     */
    init {
        incomingDateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        displayDateFormatter.timeZone = TimeZone.getDefault()
    }

    /**
     * Passed to both file adapters; taps reported through it do nothing in this fragment.
     */
    private val listener1: InviteItemClickListener1 =
        object : InviteItemClickListener1 {
            override fun onItemClick(data: Int) {
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_show_history, container, false)
        // Both ViewModels are scoped to this fragment's own viewModelStore, so they are not shared
        // with the activity or with sibling fragments.
        historyViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectHistoryViewModelFactory() as ViewModelProvider.Factory
            )
                .get(HistoryViewModel::class.java)
        chatAndVisitViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectChatAndVisitViewModelFactory() as ViewModelProvider.Factory
            ).get(ChatAndVisitViewModel::class.java)

        progressBar = view.findViewById(R.id.progressBar)
        ivClose = view.findViewById(R.id.ivClose)
        photosText = view.findViewById(R.id.photosText)
        photosText2 = view.findViewById(R.id.photosText2)
        photosText1 = view.findViewById(R.id.photosText1)
        txtNoImage = view.findViewById(R.id.txtNoImage)
        inReciveFile = view.findViewById(R.id.inReciveFile)
        photosContainer = view.findViewById(R.id.photosContainer)
        inSendFile = view.findViewById(R.id.inSendFile)
        val txtDate = view.findViewById<View>(R.id.txtDate) as TextView

        val txtClinicianName = view.findViewById<View>(R.id.txtClinicianName) as TextView
        val txtPatient = view.findViewById<View>(R.id.txtPatient) as TextView
        val txtComplaint = view.findViewById<View>(R.id.txtComplaint) as TextView

        // A key missing from App.hashMap yields null, and setting null text leaves the TextView
        // empty.
        photosText.text = App.hashMap.get(resources.getString(R.string.photos))
        txtNoImage.text = App.hashMap.get(resources.getString(R.string.noPicturesLoadedByPatient))
        photosText.text =
            App.hashMap.get(resources.getString(R.string.filesRequestedFromPatient))
        photosText1.text = App.hashMap.get(resources.getString(R.string.filesSenttoPatient))


        // A languages value above 1 selects the Spanish complaint text; every other value uses the
        // default name.
        if (App.prefs!!.languages > 1) {
            txtComplaint.text = visit.spanishPrimaryComplaint
        } else {
            txtComplaint.text = visit.primaryComplaintName
        }

        txtClinicianName.text = visit.practiceName

        try {
            // Only the first space-separated word is shown, so "First Last" displays as "First".
            // split always returns at least one element, so the check never skips.
            val nameSplit = visit.patientName.split(" ")
            if (nameSplit.isNotEmpty()) {
                txtPatient.text = nameSplit[0]
            }
            // "Z" is appended to match the formatter's literal Z. On any parse failure, including
            // a null completedDate that becomes "nullZ", the date is blanked, while the patient
            // name already set above is kept.
            val date = incomingDateFormatter.parse(visit.completedDate + "Z")
            txtDate.text = displayDateFormatter.format(date)
        } catch (exc: Exception) {
            txtDate.text = ""
        }

        // Pops the activity's back stack; this closes the fragment only if it was added with
        // addToBackStack.
        ivClose.setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        showFile = view.findViewById(R.id.rvshowFile)
        ProviderFile = view.findViewById(R.id.rvProviderShowFile)

        // Both requests run concurrently, so their callbacks can arrive in either order.
        getFiles()

        showFile()

        return view
    }

    private fun getFiles() {
        // The spinner is hidden inside the success callback.
        progressBar.visibility = View.VISIBLE
        disposeBag.add(
            historyViewModel.getFiles(visit.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ files ->

                    progressBar.visibility = View.GONE

                    // A non-empty list fills the slider and shows a count header; an empty list
                    // shows the no-image message instead.
                    if (files.isNotEmpty()) {
                        displayMultipleImages(files)
                        showPhotosContainer(files)
                    } else {
                        hidePhotosContainer()
                    }

                }, { error: Throwable ->
                    if (context != null) {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setTitle(App.hashMap.get(resources.getString(R.string.info)))
                            .setCancelable(false)
                            .setMessage(App.hashMap.get(resources.getString(R.string.somethingwentwrong)))
                            .setPositiveButton(
                                App.hashMap.get(resources.getString(R.string.tryagain))
                            ) { dialog: DialogInterface, _ -> dialog.dismiss() }
                            .setNegativeButton(
                                App.hashMap.get(resources.getString(R.string.cancel))
                            ) { dialog: DialogInterface, _ -> dialog.dismiss() }
                            .show()
                    }
                })
        )
    }

    /**
     * Opens ShowImageFragment1 on top of containerNew with the whole slider list and the tapped
     * position. It is added to the back stack, so pressing back returns here. activity!! throws if
     * the fragment is detached.
     */
    private val listener: ItemClickListener =
        object : ItemClickListener {
            override fun onItemClick(mSliderItems: List<File>, position: Int) {

                val showImageFragment = ShowImageFragment1.newInstance(mSliderItems, position)
                activity!!.supportFragmentManager
                    .beginTransaction()
                    .add(R.id.containerNew, showImageFragment, null)
                    .addToBackStack(null)
                    .commit()

            }
        }

    /**
     * Fetches the chat files for the visit on the io scheduler and updates the views on the main
     * thread. The patient and provider lists each drive their own header, RecyclerView and wrapper
     * layout.
     */
    private fun showFile() {
        disposeBag.add(
            chatAndVisitViewModel.getChatFiles(visit.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->

                    val providerFiles = result.providerFiles
                    val patientFiles = result.patientFiles

                    // A non-empty list underlines the header and appends the count; for example, 3
                    // patient files gives the label followed by " (3)".
                    if (patientFiles!!.isNotEmpty()) {
                        photosText.paintFlags =
                            photosText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        photosText.text = (App.hashMap.get(resources.getString(R.string.filesRequestedFromPatient))
                                + " (" + patientFiles.size + ")")
                        photosText.visibility = View.VISIBLE
                        showFile.visibility = View.VISIBLE

                    } else {
                        photosText.visibility = View.GONE
                        showFile.visibility = View.GONE
                    }

                    if (providerFiles!!.isNotEmpty()) {
                        photosText1.paintFlags =
                            photosText1.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        photosText1.text = (App.hashMap.get(resources.getString(R.string.filesSenttoPatient))
                                + " (" + providerFiles.size + ")")
                        photosText1.visibility = View.VISIBLE
                        ProviderFile.visibility = View.VISIBLE

                    } else {
                        photosText1.visibility = View.GONE
                        ProviderFile.visibility = View.GONE
                    }

                    // list collects image URLs from provider files and list1 from patient files;
                    // each is handed to the adapter for the same file group.
                    val list = ArrayList<String>()
                    val list1 = ArrayList<String>()

                    if (patientFiles.isNotEmpty()) {
                        inReciveFile.visibility = View.VISIBLE

                    } else {
                        inReciveFile.visibility = View.GONE
                    }

                    if (providerFiles.isNotEmpty()) {
                        inSendFile.visibility = View.VISIBLE

                    } else {
                        inSendFile.visibility = View.GONE
                    }

                    // Only image files are collected for preview
                    providerFiles.forEach {
                        // The extension is compared with its leading dot, in all-upper or
                        // all-lower case only, so ".png" is collected but ".Png" and ".pdf" are
                        // not. An image whose fileTempUrl is null throws.
                        when (it!!.extension) {
                            ".JPG", ".PNG", ".jpg", ".png", ".JPEG", ".jpeg" -> {
                                list.add(it.fileTempUrl!!)
                            }
                        }
                    }

                    patientFiles.forEach {
                        when (it!!.extension) {
                            ".JPG", ".PNG", ".jpg", ".png", ".JPEG", ".jpeg" -> {
                                list1.add(it.fileTempUrl!!)
                            }
                        }
                    }

                    // These throw if the fragment has detached before the result arrives.
                    val context = requireContext()
                    val activity = requireActivity()
                    // A new adapter is built on every result, so items never accumulate across
                    // calls. Each adapter is cleared, attached, and then filled.
                    adapter1 = FileReceiveAdapter(context, activity, listener1, list, true)
                    adapter1.clear()
                    // Horizontal and not reversed, so the first file appears at the left.
                    val layoutManager = LinearLayoutManager(
                        this@ShowHistoryFragment.context,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                    ProviderFile.layoutManager = layoutManager
                    ProviderFile.itemAnimator = DefaultItemAnimator()
                    ProviderFile.adapter = adapter1
                    // The cast succeeds only if the list is an ArrayList at runtime.
                    adapter1.addAll(providerFiles as ArrayList<ProviderFile>)


                    val layoutManager1 = LinearLayoutManager(
                        this@ShowHistoryFragment.context,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                    // The patient files and their image URLs go to FileReceiveProviderAdapter,
                    // which is attached to showFile.
                    adapter2 = FileReceiveProviderAdapter(context, activity, listener1, list1)
                    adapter2.clear()
                    showFile.layoutManager = layoutManager1
                    showFile.itemAnimator = DefaultItemAnimator()
                    showFile.adapter = adapter2
                    adapter2.addAll(patientFiles as ArrayList<PatientFile>)

                }, { error: Throwable ->

                })
        )
    }

    /**
     * Shows a dialog with fixed English text whose only button cancels it.
     */
    private fun showAlert(message: String) {
        AlertDialog.Builder(context)
            .setTitle("Info")
            .setMessage(message)
            .setPositiveButton(
                "Okay"
            ) { dialog: DialogInterface, id: Int -> dialog.cancel() }
            .create()
            .show()
    }


    /**
     * The size is read before the emptiness check, so a null list throws at files!!. When getFiles
     * calls this, the list is non-empty and the visible branch runs.
     */
    private fun showPhotosContainer(files: List<File>?) {
        val photos = App.hashMap.get(resources.getString(R.string.photos))
        photosText2.text = (photos + " (" + files!!.size + ")")

        if (files.isNotEmpty()) {
            photosContainer.visibility = View.VISIBLE
            photosText2.visibility = View.VISIBLE
        } else {
            photosContainer.visibility = View.GONE
            photosText2.visibility = View.GONE
        }
    }

    /**
     * Shows the no-image message and hides the photo slider and photosText.
     */
    private fun hidePhotosContainer() {
        txtNoImage.visibility = View.VISIBLE
        photosText.visibility = View.GONE
        photosContainer.visibility = View.GONE
    }

    /**
     * Looks up the slider from the fragment's current view, so it relies on the view still
     * existing when the callback runs. Taps go to listener, and the static visitImage is hidden
     * once the slider has content.
     */
    private fun displayMultipleImages(files: List<File>) {
        val adapter = SliderAdapter(requireContext(), files, listener)
        val sliderView = requireView().findViewById<SliderView>(R.id.imageSlider)
        sliderView.setSliderAdapter(adapter)
        val visitImage = requireView().findViewById<ImageView>(R.id.visitImage)
        visitImage.visibility = View.GONE
    }

    /**
     * Only delegates to the superclass; all setup happens in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
