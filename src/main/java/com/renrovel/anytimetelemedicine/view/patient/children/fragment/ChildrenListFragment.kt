/*
 * Shows the user's patients in a paged list next to a panel of today's appointments, and turns
 * taps and bus events into visit, edit and help flows. onResume reloads the first patient page and
 * all appointments. Each load is an RxJava chain held in one CompositeDisposable. Scrolling raises
 * pageNumber and calls loadNext to append further pages of 20. EventBus events, delivered only
 * between onStart and onStop, start a scheduled appointment (createVisit, then updateVisit, then a
 * symptoms or permission screen), open the patient editor, or start an on-demand visit after an
 * active-appointment check and a Wi-Fi notice. While a visit is being set up the window ignores
 * touches. onResume, onDestroy and the visit-call error handlers lift that block again.
 */
package com.renrovel.anytimetelemedicine.view.patient.children.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.PaginationScrollListener
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ActiveAppointmentRequest
import com.renrovel.anytimetelemedicine.repository.model.Appointment
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.Visit1
import com.renrovel.anytimetelemedicine.util.PatientClickEvent
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.StartHistoryFragment
import com.renrovel.anytimetelemedicine.view.patient.children.EditPatientActivity
import com.renrovel.anytimetelemedicine.view.patient.children.adapter.ChildrenRecyclerViewAdapter
import com.renrovel.anytimetelemedicine.view.patient.children.adapter.EventEditPatient
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.PostStartAppointment1
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.TodayScheduledVisitsAdapter
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.HistoryFragment
import com.renrovel.anytimetelemedicine.view.patient.providers.fragment.ProviderListFragment
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.ChatAndVisitActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.PermissionActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.SymptomsActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WaitingActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WarningActivity
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModel
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModelFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import timber.log.Timber

/**
 * Hosted in a container with id frag_container, which it can swap for the provider or history
 * fragment.
 */
class ChildrenListFragment : Fragment() {

    /**
     * Taken from App when the fragment object is constructed. historyViewModel, by contrast, is
     * created in onCreate through ViewModelProvider.
     */
    private val patientListViewModel = App.injectPatientListViewModel()
    private lateinit var historyViewModel: HistoryViewModel
    private var columnCount = 1
    /**
     * Whether another page may exist. It is true when the latest page came back with a full 20
     * patients, and the scroll listener reads it through isLastPage.
     */
    var loadMore = true
    /**
     * Created in setViewModel during onCreate and disposed in onDestroy. Every request is added
     * here, so a call made while it is null is skipped by the safe-call operator.
     */
    private var disposable: CompositeDisposable? = null
    private lateinit var bAddNewChild: Button
    lateinit var recyclerView: RecyclerView
    lateinit var llToDays: RelativeLayout
    lateinit var clrel: ConstraintLayout
    /**
     * Backing list handed to each new ChildrenRecyclerViewAdapter. getChildrenList replaces it
     * when page 0 has rows, and loadNext appends to it.
     */
    private var patientList = mutableListOf<Patient>()
    /**
     * Created once with the fragment and reattached to scheduledRecycler each time onCreateView
     * runs.
     */
    private val scheduledAdapter: TodayScheduledVisitsAdapter = TodayScheduledVisitsAdapter()
    private lateinit var scheduledRecycler: RecyclerView
    var isLoading = false
    /**
     * Zero-based page index passed to getPatients. getChildrenList resets it to 0, and it is
     * raised by one before each loadNext.
     */
    var pageNumber = 0
    /**
     * Counts the extra getAllAppointment reloads started by callingMethod. Because onResume resets
     * it to 0, at most two such reloads follow one resume (0 to 1, then 1 to 2, then the check
     * fails).
     */
    private var appointmentCount: Int = 0
    private lateinit var popup: ImageView
    /**
     * Formats instants for dialogs as abbreviated month, day, year and 12-hour time with AM/PM.
     * setViewModel sets its zone to the device default.
     */
    private var displayDateFormatter = SimpleDateFormat("MMM d, yyyy h:mm a")
    lateinit var txtScheduledTitle: TextView
    lateinit var txtTitle: TextView
    lateinit var rlNextAppointment: RelativeLayout
    lateinit var viewAppointments: TextView
    lateinit var buttonAddNewChild: Button
    lateinit var llMainViewHeight: LinearLayout
    lateinit var llLine: LinearLayout

    /**
     * Runs before onCreateView and onResume, so disposable and historyViewModel exist before any
     * view callback or load uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnCount = 1

        setViewModel()
    }

    /**
     * historyViewModel is keyed on this fragment's own viewModelStore, so it is shared across
     * calls within this fragment but not with the activity.
     */
    private fun setViewModel() {
        disposable = CompositeDisposable()

        val factory: HistoryViewModelFactory = App.injectHistoryViewModelFactory()
        displayDateFormatter.timeZone = TimeZone.getDefault()
        historyViewModel = ViewModelProvider(viewModelStore, factory).get(HistoryViewModel::class.java)
    }

    /**
     * Runs on every return to the fragment. It lifts a touch block left by a visit flow, then
     * reloads patients and appointments. If App.isNoPractice is set, it swaps this fragment for
     * the provider list and clears the flag so the swap happens once.
     */
    override fun onResume(){
        super.onResume()

        // Visit flows set FLAG_NOT_TOUCHABLE before leaving for another screen. Clearing it here
        // makes the window usable when the user comes back.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        appointmentCount = 0

        getChildrenList()

        getAllAppointment()

        if (App.isNoPractice) {
            val f = ProviderListFragment()
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frag_container, f, "CHILDREN").commit()
            // Selects the providers tab so the bottom navigation matches the fragment just placed
            // in frag_container.
            PatientActivity.navigation1.selectedItemId = R.id.nav_providers
            App.isNoPractice = false
        }
    }

    /**
     * Reads the user's current visit first, then requests page 0 of 20 patients inside that
     * callback, so the list refresh and the possible jump into a visit share one visit value.
     * Example: a page of 20 sets loadMore true, and a page of 7 sets it false. An empty page 0
     * leaves patientList and loadMore as they were but still rebuilds the adapter.
     */
    private fun getChildrenList() {
        pageNumber = 0
        disposable?.add(
                patientListViewModel.userCurrentVisit
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({visit : Visit? ->
                            disposable?.add(patientListViewModel.getPatients(20,pageNumber)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ patientPage ->
                                    if (!(patientPage.patients.isEmpty())) {
                                        // A fresh list drops rows kept from an earlier resume, so
                                        // page 0 is not shown twice.
                                        patientList = mutableListOf()
                                        loadMore = patientPage.patients.size >= 20
                                    }
                                    patientList.addAll(patientPage.patients)
                                    println("==**===== patientList : " + patientList.size)
                                    // A new adapter is built on every load instead of notifying
                                    // the old one, so the whole list redraws from patientList.
                                    recyclerView.adapter =
                                            ChildrenRecyclerViewAdapter(requireContext(), patientList)
                                    // A non-null visit with a non-zero id sends the user straight
                                    // to ChatAndVisitActivity with its tokens, name and channel
                                    // ids, and App.isDirect is set.
                                    if(visit!=null && visit.id!=0) {
                                        val intent = Intent(activity, ChatAndVisitActivity::class.java)
                                        intent.putExtra(WaitingActivity.USER_TOKEN, visit.parentToken)
                                        intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, visit.parentName)
                                        intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, visit.commChannelId)
                                        intent.putExtra(WaitingActivity.USER_CHANNEL_ID, visit.userChannelId)
                                        intent.putExtra("VISIT_ARGUMENT", visit)
                                        startActivity(intent)
                                        App.isDirect = true
                                    }
                                }, { error ->
                                    Timber.w(error)
                                },
                            ))
                            },
                            { error ->
                                Timber.w(error)
                            },
                            )
            )
    }

    /**
     * Called by the scroll listener after pageNumber has been raised. It fetches that page of 20
     * and appends it. Example: with 40 rows shown, a full page 2 brings patientList to 60 and
     * keeps loadMore true. An empty page 2 sets loadMore false, which ends paging through
     * isLastPage.
     */
    internal fun loadNext() {
        disposable?.add(
                patientListViewModel.userCurrentVisit
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({visit : Visit? ->
                            disposable?.add(patientListViewModel.getPatients(20,pageNumber)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ patientPage ->
                                        if (patientPage.patients.isEmpty()) {
                                            loadMore = false
                                        } else {
                                            // A short page (fewer than 20 rows) marks the end. For
                                            // example, 13 rows set loadMore to false.
                                            loadMore = patientPage.patients.size >= 20
                                            for (parentPatient in patientPage.patients) {
                                                patientList.add(parentPatient)
                                            }
                                            println("==**===== patientList 22 : " + patientList.size)
                                            recyclerView.adapter =
                                                    ChildrenRecyclerViewAdapter(requireContext(), patientList)
                                            // Clearing isLoading lets the scroll listener request
                                            // the following page.
                                            isLoading = false
                                        }
                                    }, { error ->
                                        Timber.w(error)
                                    },
                                    ))
                                },
                                { error ->
                                    Timber.w(error)
                                },
            ))
    }

    /**
     * Handles a start request for a scheduled appointment. The time is parsed as UTC. If the
     * appointment is no more than 30 minutes away, the visit is created. Otherwise the touch block
     * is lifted and a dialog states the appointment time and the moment starting opens. Example:
     * at 14:00, an appointment at 14:20 starts, while one at 14:45 shows a dialog naming 14:15.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(startAppointment: PostStartAppointment1) {
        // block touches while the visit is being created
        requireActivity().window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val date: Date
        val simpleDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        simpleDate.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern expects a literal Z suffix. A string in any other shape makes parse throw
        // here, before any visit call.
        date = simpleDate.parse(startAppointment.appointment.appointmentTime)
        val data = displayDateFormatter.format(date)
        // Now plus 30 minutes is the cut-off. Any appointment at or before it, including one
        // already past, may start.
        val currentTime = DateTime().plusMinutes(30)
        if (date <= currentTime.toDate()) {
            createVisit(startAppointment.appointment)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // The earliest allowed start, 30 minutes before the appointment, shown in the dialog
            // as data1.
            val showTime = DateTime(date).minusMinutes(30)
            val data1 = displayDateFormatter.format(showTime.toDate())
            activity?.let {
                AlertDialog.Builder(it).setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(App.hashMap[resources.getString(R.string.weLookForward)]!! + " " + data + " " + App.hashMap[resources.getString(R.string.pleaseNote)]!! + " " + data1 + " " + App.hashMap[resources.getString(R.string.and)]!!.toLowerCase() + " " + data + " " + App.hashMap[resources.getString(R.string.clickStartVisit)]!!)
                        .create()
                        .show()
            }
        }
    }

    /**
     * Builds a visit request from the appointment and sends it. Appointments added by nurse triage
     * use Visit1 with create1, which also carries ntPracticeId; all others use Visit with create.
     * Either way the returned Visit goes on to updateVisit. A failure after the retries lifts the
     * touch block and shows the shared error dialog.
     */
    private fun createVisit(appointment: Appointment) {

        if (appointment.isAddedByNurseTriage) {

            val visit = Visit1()
            // Device type is a fixed prefix followed by the device's API level.
            visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
            // A null patientId, practiceId or appointment id becomes 0 rather than null.
            visit.patientId = appointment.patientId?.toInt()?:0
            visit.practiceId = appointment.practiceId?.toInt()?:0
            visit.appointmentId = appointment.id?.toInt()?:0
            var nrHackComplaint: Int? = 0
            // A visitReasonId whose conversion throws leaves primaryComplaintId at 0, while a null
            // visitReasonId sets it to null.
            try {
                nrHackComplaint = appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
            }
            visit.primaryComplaintId = nrHackComplaint
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            if (appointment.isAddedByNurseTriage)
                visit.ntPracticeId = appointment.ntPracticeId
            visit.localDateTime = getLocalDateTimeInUtc()
            disposable?.add(
                    historyViewModel.create1(visit)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2)
                            .subscribe(
                                    { response ->
                                        updateVisit(response, appointment)
                                    },
                                    {
                                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                        showErrorMessage()
                                    }
                            )
            )
        } else {
            // Same fields as the branch above, without ntPracticeId, sent through the plain create
            // call.
            val visit = Visit()
            visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
            visit.patientId = appointment.patientId?.toInt()?:0
            visit.practiceId = appointment.practiceId?.toInt()?:0
            visit.appointmentId = appointment.id?.toInt()?:0
            var nrHackComplaint: Int? = 0
            try {
                nrHackComplaint = appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
            }
            visit.primaryComplaintId = nrHackComplaint
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            visit.localDateTime = getLocalDateTimeInUtc()
            disposable?.add(
                    historyViewModel.create(visit)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2)
                            .subscribe(
                                    { response ->
                                        updateVisit(response, appointment)
                                    },
                                    {
                                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                        showErrorMessage()
                                    }
                            )
            )
        }
    }

    /**
     * Second step after creation. It sets statusId to 97 on the created visit, sends the update,
     * and passes the visit returned by update to startSymptomsActivity.
     */
    private fun updateVisit(visit: Visit, appointment: Appointment) {
        visit.statusId = 97

        disposable?.add(
                historyViewModel.update(visit)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe(
                                { response ->
                                    startSymptomsActivity(response)
                                },
                                {
                                    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    showErrorMessage()
                                }
                        )
        )
    }

    /**
     * If both camera and microphone are granted, it opens SymptomsActivity with the visit.
     * Otherwise it sets App.Companion.CheckPermission to 1 and opens PermissionActivity with the
     * same VISIT extra. The touch block stays set until onResume clears it, and nothing starts
     * while the fragment has no activity.
     */
    private fun startSymptomsActivity(visit: Visit) {
        activity?.let {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(it, SymptomsActivity::class.java)
                intent.putExtra("VISIT", visit)
                startActivity(intent)
            } else {
                App.Companion.CheckPermission = 1
                val intent = Intent(it, PermissionActivity::class.java)
                intent.putExtra("VISIT", visit)
                startActivity(intent)
            }
        }
    }

    /**
     * Fetches all appointments and keeps those whose UTC time falls on today in the device's zone
     * for the scheduled panel. The badge on PatientActivity shows the total count, not just
     * today's. Example: 5 appointments with 2 today gives 2 rows added to scheduledAdapter and a
     * badge of 5. With none today the panel is hidden, and with none at all the badge is hidden
     * too.
     */
    private fun getAllAppointment() {
        disposable?.add(
                historyViewModel.getAppointments()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe(
                                { response ->
                                    val list = ArrayList<Appointment>()
                                    for (item in response) {
                                        val simpleDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                                        simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                                        // DateUtils.isToday compares the instant with the current
                                        // day in the default time zone, so an appointment counts
                                        // as today by local date, not by UTC date.
                                        if (DateUtils.isToday(simpleDate.parse(item.appointmentTime).time)) {
                                            list.add(item)
                                        }
                                    }
                                    // Only a non-empty list reaches the adapter and can start
                                    // callingMethod's resizing and reloads.
                                    if (list.size > 0) {
                                        scheduledAdapter.addData(list)
                                        callingMethod()
                                    } else {
                                        llToDays.visibility = View.GONE
                                    }

                                    val txt = PatientActivity.badge.findViewById<TextView>(R.id.badge_text_view)
                                    txt!!.text = response.size.toString()
                                    if (response.size > 0)
                                        txt.visibility = View.VISIBLE
                                    else
                                        txt.visibility = View.GONE
                                },
                                {
                                    showErrorMessage()
                                }
                        )
        )
    }

    /**
     * Caps the today panel at half the main view's height and reloads appointments while the panel
     * has not reached that height, at most twice per resume. Example: with llMainViewHeight at
     * 1200 px and clrel at 800 px, the panel's height param becomes 600.
     */
    private fun callingMethod() {
        // keep today's appointments section to at most half of the main view
        if (clrel.height > llMainViewHeight.height / 2) {
            val param = llToDays.layoutParams
            param.height = llMainViewHeight.height / 2
            llToDays.visibility = View.VISIBLE
        }
        // The check reads the panel's current measured height. If it already equals half the main
        // view, the panel is shown without another reload.
        if (appointmentCount <= 1) {
            if (llToDays.height != llMainViewHeight.height / 2) {
                appointmentCount++
                getAllAppointment()
                llToDays.visibility = View.VISIBLE
            } else {
                llToDays.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shared error dialog, with texts looked up in App.hashMap by string resource. It does nothing
     * when the fragment has no activity.
     */
    private fun showErrorMessage() {

        activity?.let {
            AlertDialog.Builder(it).setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, which ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
        }
    }

    /**
     * Binds views, sets up both lists and the help menu, hides the keyboard and fills labels from
     * App.hashMap. It runs before onResume, so the views the load callbacks touch are bound by
     * then.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_children_list, container, false)

        bAddNewChild = view.findViewById(R.id.buttonAddNewChild)
        bAddNewChild.setOnClickListener { startCreatePatient() }
        recyclerView = view.findViewById(R.id.list)
        txtScheduledTitle = view.findViewById(R.id.txtScheduledTitle)
        llToDays = view.findViewById(R.id.llToDays)
        clrel = view.findViewById(R.id.clrel)
        rlNextAppointment = view.findViewById(R.id.rlNextAppointment)
        txtTitle = view.findViewById(R.id.txtTitle)
        viewAppointments = view.findViewById(R.id.viewAppointments)
        // The same view as bAddNewChild. This reference is used only to set its label.
        buttonAddNewChild = view.findViewById(R.id.buttonAddNewChild)
        llMainViewHeight = view.findViewById(R.id.llMainViewHeight)
        llLine = view.findViewById(R.id.llLine)
        scheduledRecycler = view.findViewById(R.id.scheduledRecycler)
        scheduledRecycler.layoutManager = LinearLayoutManager(activity)
        scheduledRecycler.adapter = scheduledAdapter
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Reports the fragment's isLoading and loadMore flags to PaginationScrollListener.
        // loadMoreItems marks loading at once and, if more pages may exist, raises pageNumber and
        // calls loadNext one second later.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int = 0

            override fun loadMoreItems() {
                isLoading = true
                if (loadMore) {
                    // The no-argument Handler posts to the calling thread's looper, which is the
                    // main thread for scroll callbacks.
                    Handler().postDelayed({
                        pageNumber++
                        loadNext()
                    }, 1000)
                }
            }

            override fun isLastPage(): Boolean {
                // The last page is reached once a short page has turned loadMore off.
                return !loadMore
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })

        // Menu titles are replaced after show() with texts from App.hashMap. helpDesk and
        // submitTicket open web pages through ACTION_VIEW, and supportHours builds the support
        // text and passes it to showAlert.
        popup = view.findViewById(R.id.ivInfo)
        popup.setOnClickListener {
            val popupMenu = PopupMenu(requireActivity().applicationContext, it)
            popupMenu.inflate(R.menu.help_desk_menu)
            popupMenu.show()
            popupMenu.menu.findItem(R.id.helpDesk).title = App.hashMap[resources.getString(R.string.helpDesk)]
            popupMenu.menu.findItem(R.id.supportHours).title = App.hashMap[resources.getString(R.string.supportPhone)]
            popupMenu.menu.findItem(R.id.submitTicket).title = App.hashMap[resources.getString(R.string.submitSupportTicket)]
            popupMenu.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.helpDesk -> {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://help.telehealth-app.example/help/patients"))
                            startActivity(intent)
                        }
                        R.id.supportHours -> showAlert(App.hashMap[resources.getString(R.string.pleaseCall)]!! + " " + App.hashMap[resources.getString(R.string.hoursForSupport)]!! + " " + App.hashMap[resources.getString(R.string.supportAfterHours)]!!)
                        R.id.submitTicket -> {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://help.telehealth-app.example/help/contact-feedback"))
                            startActivity(intent)
                        }
                    }
                    // Returning true marks every click as handled, including ids not listed above.
                    return true
                }
            })
        }
        // Tapping the next-appointment row swaps in HistoryFragment and selects the history tab.
        rlNextAppointment.setOnClickListener {
            val f = HistoryFragment()
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frag_container, f, "CHILDREN").commit()
            PatientActivity.navigation1.selectedItemId = R.id.nav_history
        }

        // Hides the keyboard using the focused view's window token, falling back to a new View
        // when nothing has focus.
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view1 = activity?.currentFocus ?: View(activity)
        inputMethodManager?.hideSoftInputFromWindow(view1.windowToken, 0)

        txtScheduledTitle.text = App.hashMap[resources.getString(R.string.todaysAppointment)]
        txtTitle.text = App.hashMap[resources.getString(R.string.myPatients)]
        buttonAddNewChild.text = App.hashMap[resources.getString(R.string.addPatients)]
        viewAppointments.text = App.hashMap[resources.getString(R.string.viewFutureAppointments)]
        return view
    }

    /**
     * Opens EditPatientActivity with PATIENT true and no EXTRA_PATIENT. The edit event handler
     * below sends the same screen with a patient.
     */
    private fun startCreatePatient() {
        val intent = Intent(activity, EditPatientActivity::class.java)
        intent.putExtra("PATIENT", true)
        startActivity(intent)
    }

    /**
     * Same screen as startCreatePatient, with the chosen patient added as EXTRA_PATIENT.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(editPatient: EventEditPatient) {
        val intent = Intent(activity, EditPatientActivity::class.java)
        intent.putExtra("PATIENT", true)
        intent.putExtra("EXTRA_PATIENT", editPatient.patient)
        startActivity(intent)
    }

    /**
     * Starts an on-demand visit for a tapped patient. Touches are blocked, and the current UTC
     * time and patient id go to hasActiveAppointment. A body reading true posts
     * StartHistoryFragment. Any other body lifts the block and continues with the Wi-Fi check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(patientClickEvent: PatientClickEvent) {
        requireActivity().window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val activeAppointmentRequest = ActiveAppointmentRequest()
        val currentTime = Date()
        val simpleDate2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        simpleDate2.timeZone = TimeZone.getTimeZone("UTC")
        var nrTime = simpleDate2.format(currentTime)
        nrTime = nrTime.replace("a. m.", "AM").replace("p. m.", "PM").replace("p.m.", "PM").replace("a.m.", "AM")
        activeAppointmentRequest.localDateTime = nrTime
        activeAppointmentRequest.patientId = patientClickEvent.patient.id
        disposable?.add(
                patientListViewModel.hasActiveAppointment(activeAppointmentRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe(
                                { response ->
                                    try {
                                        // response.string() reads the raw body. String.toBoolean
                                        // is true only for "true" ignoring case, so an empty or
                                        // different body takes the no-active-appointment path.
                                        val isActive = response.string().toBoolean()
                                        if (isActive) {
                                            EventBus.getDefault().post(StartHistoryFragment())
                                        } else {
                                            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                            checkWifiThenStartVisit(patientClickEvent)
                                        }
                                    } catch (e: Exception) {
                                    }
                                },
                                {
                                }
                        )
        )
    }

    /**
     * Off Wi-Fi, the user sees a call-quality notice, and the visit starts only after tapping its
     * button. On Wi-Fi, or when there is no activity, startVisit runs at once.
     */
    private fun checkWifiThenStartVisit(patient: PatientClickEvent) {
        if (!isConnectedToWifi()) {
            activity?.let {
                AlertDialog.Builder(it).setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(App.hashMap[resources.getString(R.string.forabettervideocallquality)]!!)
                        .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, which ->
                            dialog.dismiss()
                            startVisit(patient)
                        }
                        .create()
                        .show()
                // Returning here keeps startVisit from also running right away; the dialog button
                // runs it instead.
                return
            }
        }
        startVisit(patient)
    }

    /**
     * If both permissions are granted, it opens WarningActivity. Otherwise it sets CheckPermission
     * to 0 and opens AccessPermissionActivity. Both screens get the patient id, isWarning true and
     * the full name. This flow sets CheckPermission to 0, while startSymptomsActivity sets it to
     * 1.
     */
    private fun startVisit(patient: PatientClickEvent) {
        val p = patient.patient
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            val intentWarning = Intent(context, WarningActivity::class.java)
            intentWarning.putExtra("id", p.id)
            intentWarning.putExtra("isWarning", true)
            intentWarning.putExtra("name", p.firstName + " " + p.lastName)
            startActivity(intentWarning)
        } else {
            App.Companion.CheckPermission = 0
            val newIntent = Intent(context, AccessPermissionActivity::class.java)
            newIntent.putExtra("id", p.id)
            newIntent.putExtra("isWarning", true)
            newIntent.putExtra("name", p.firstName + " " + p.lastName)
            startActivity(newIntent)
        }
    }

    /**
     * Cancelable info dialog with one OK button that dismisses it.
     */
    fun showMessage(message: String) {
        AlertDialog.Builder(activity).setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, which ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    /**
     * Live-support dialog used by the supportHours menu item. Its only button, labelled with the
     * cancel text, cancels the dialog.
     */
    internal fun showAlert(message: String) {

        AlertDialog.Builder(context).setTitle(App.hashMap[resources.getString(R.string.anytimeLiveSupport)]!!)
                .setMessage(message)
                .setPositiveButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, which ->
                    dialog.cancel()
                }
                .create().show()
    }

    /**
     * Below API 23 it checks that the legacy active NetworkInfo is connected and of Wi-Fi type.
     * From API 23 it checks the active network for the Wi-Fi transport. No activity, no
     * ConnectivityManager or no active network gives false.
     */
    private fun isConnectedToWifi(): Boolean {
        activity?.apply {
            val connManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

            if (connManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val networkInfo = connManager.activeNetworkInfo
                    if (networkInfo != null) {
                        return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
                    }
                } else {
                    val network: Network? = connManager.getActiveNetwork()
                    network?.let {
                        return connManager.getNetworkCapabilities(network)?.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI)!!
                    }

                }
            }
        }

        return false
    }


    /**
     * Lifts the touch block and disposes every request added to disposable, so their callbacks no
     * longer run after the fragment is destroyed.
     */
    override fun onDestroy() {
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop, so the three onMessageEvent handlers get
        // events only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
