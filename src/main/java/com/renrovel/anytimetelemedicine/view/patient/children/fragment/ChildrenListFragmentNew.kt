/*
 * Shows the signed-in user's patients as a paged list, today's appointments above it, and a help
 * menu, and starts visits from appointment or patient events. onCreate builds the
 * CompositeDisposable and HistoryViewModel that every later call depends on. onResume then loads
 * appointments at once and the first patient page 2000 ms later. Scrolling pages through loadNext
 * using the shared isLoading, loadMore and pageNumber fields. The three EventBus handlers receive
 * events only between onStart and onStop. The visit flows set FLAG_NOT_TOUCHABLE on the window
 * while requests run, and it is cleared on failure, in onResume and in onDestroy.
 */
package com.renrovel.anytimetelemedicine.view.patient.children.fragment

import android.Manifest.permission
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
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

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

import timber.log.Timber

class ChildrenListFragmentNew : Fragment() {

    private var columnCount = 1
    /**
     * Taken from App rather than a ViewModelProvider, so it is not scoped to this fragment; it
     * supplies the current visit, patient pages and the active-appointment check.
     */
    private val patientListViewModel = App.injectPatientListViewModel()
    /**
     * Holds the patients shown so far. getChildrenList replaces it when its page is not empty, and
     * loadNext appends to it; each load builds a new adapter over it.
     */
    private var patientList = mutableListOf<Patient>()
    /**
     * Created once per fragment instance, so it outlives view recreation; getAllAppointment feeds
     * it each time it finds appointments for today.
     */
    private val scheduledAdapter: TodayScheduledVisitsAdapter = TodayScheduledVisitsAdapter()
    /**
     * Created in setViewModel during onCreate and disposed in onDestroy; every subscription is
     * added here, and the safe calls skip the add if it is still null.
     */
    private var disposable: CompositeDisposable? = null

    private lateinit var historyViewModel: HistoryViewModel
    /**
     * Used only for text in the start-appointment dialog; setViewModel sets its zone to the device
     * default so UTC appointment times show as local time.
     */
    private var displayDateFormatter = SimpleDateFormat(
        "MMM d, yyyy " +
                "h:mm a"
    )
    /**
     * Read by PaginationScrollListener through isLoading(). It is set in loadMoreItems and reset
     * by getChildrenList and by loadNext on success or failure.
     */
    var isLoading = false
    /**
     * Becomes false once a page returns fewer than 20 patients or none; isLastPage reports its
     * negation.
     */
    var loadMore = true
    /**
     * Zero-based page index sent to getPatients. It is incremented before each loadNext and
     * decremented when that request fails.
     */
    var pageNumber = 0
    /**
     * Limits callingMethod's re-fetches of appointments. It is reset in onResume, so each resume
     * allows the same number of re-fetches.
     */
    private var appointmentCount = 0

    lateinit var bAddNewChild: Button
    /**
     * Its height is compared with half of llMainViewHeight in callingMethod to size the today
     * section.
     */
    lateinit var clrel: ConstraintLayout
    lateinit var rlNextAppointment: RelativeLayout
    lateinit var txtTitle: TextView
    lateinit var viewAppointments: TextView
    /**
     * Bound to the same view id as bAddNewChild, so both fields refer to one button; this one only
     * gets its label.
     */
    lateinit var buttonAddNewChild: Button
    lateinit var llMainViewHeight: LinearLayout
    lateinit var llLine: LinearLayout
    lateinit var recyclerView: RecyclerView
    lateinit var scheduledRecycler: RecyclerView
    lateinit var popup: ImageView
    /**
     * The today's-appointments section; it is hidden when no appointment falls on today.
     */
    lateinit var llToDays: RelativeLayout
    lateinit var txtScheduledTitle: TextView


    /**
     * Runs before onCreateView and onResume, which is why the disposable and historyViewModel are
     * ready when getAllAppointment first runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnCount = 1
        setViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Removes any touch block left by a visit flow that opened another activity, so the screen
        // responds again on return.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Lets callingMethod re-fetch again during this resume.
        appointmentCount = 0
        getAllAppointment()

        //call the patient list API after 2sec
        Handler().postDelayed(Runnable {
            // Runs on the main looper 2000 ms after each resume and restarts from page 0 every
            // time.
            getChildrenList()
        }, 2000)

        // When App.isNoPractice is set, the provider list takes this fragment's container under
        // the same tag and the bottom navigation selection is moved to match. The flag is then
        // cleared so the swap happens once. The appointment load and the delayed patient load were
        // already started above.
        if (App.isNoPractice) {
            val myFragment: Fragment = ProviderListFragment()
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.frag_container, myFragment, "CHILDREN")
                .commit()
            PatientActivity.navigation1.setSelectedItemId(R.id.nav_providers)
            App.isNoPractice = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_children_list_new, container, false)
        // Must run before any view field is touched; every lateinit view below is assigned there.
        findViews(view)
        scheduledRecycler.layoutManager = LinearLayoutManager(activity)
        scheduledRecycler.adapter = scheduledAdapter

        // This same manager is handed to the pagination listener, which reads scroll positions
        // from it, so it must be the one attached to recyclerView.
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.itemAnimator = DefaultItemAnimator()

        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(manager) {
            // Marks loading before the delay so repeated scroll callbacks within the 1000 ms wait
            // are reported as loading. isLoading is reset after a non-empty page is appended in
            // loadNext(), when a page request fails, and when the list is reloaded.
            override fun loadMoreItems() {
                isLoading = true
                // When loadMore is false, isLoading stays true here until getChildrenList resets
                // it, and no request is made.
                if (loadMore) {
                    val handler = Handler()
                    handler.postDelayed({
                        // Incremented before loadNext so that loadNext asks for the next page;
                        // after page 0, the first qualifying scroll requests page 1.
                        pageNumber += 1
                        loadNext()
                    }, 1000)
                }
            }

            override fun isLastPage(): Boolean {
                return !loadMore
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun getTotalPageCount(): Int {
                return 0
            }
        })
        // Listeners need the views that findViews assigned above.
        onClick()

        // Hides the keyboard. When nothing has focus, a new View stands in so there is still a
        // window token source to pass.
        val imm: InputMethodManager? =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val f = activity?.currentFocus ?: View(activity)
        imm?.hideSoftInputFromWindow(f.windowToken, 0)

        // Labels are looked up in App.hashMap by the resource string's value, so a missing key
        // leaves that label as null text.
        txtScheduledTitle.text = App.hashMap[resources.getString(R.string.todaysAppointment)]
        txtTitle.text = App.hashMap[resources.getString(R.string.myPatients)]
        buttonAddNewChild.text = App.hashMap[resources.getString(R.string.addPatients)]
        viewAppointments.text = App.hashMap[resources.getString(R.string.viewFutureAppointments)]
        return view
    }

    /**
     * Wires the add-patient button, the help popup and the next-appointment row.
     */
    private fun onClick() {
        //onclick of Add Patient Button
        bAddNewChild.setOnClickListener {
            startCreatePatient()
        }

        // A new PopupMenu is built on each tap, and its item titles are replaced from App.hashMap
        // after it is shown.
        popup.setOnClickListener {
            val view = it
            val popup = PopupMenu(requireActivity().applicationContext, view)
            popup.inflate(R.menu.help_desk_menu)
            popup.show()
            popup.menu.findItem(R.id.helpDesk).title = App.hashMap[resources.getString
                (R.string.helpDesk)]
            popup.menu.findItem(R.id.supportHours).title = App.hashMap[resources.getString
                (R.string
                    .supportPhone)]
            popup.menu.findItem(R.id.submitTicket).title =  App.hashMap[resources.getString
                (R.string
                    .submitSupportTicket)]

            // Returns true for every item, so each click counts as handled, including ids not
            // listed.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Opens the help page in whatever app handles ACTION_VIEW for that URI.
                    R.id.helpDesk -> {
                        val intent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://help.support.example/help/patients")
                            )
                        startActivity(intent)
                    }

                    // Joins three App.hashMap strings with spaces; each `as String` cast throws if
                    // its key is absent.
                    R.id.supportHours ->
                        showAlert(
                            App.hashMap[resources.getString(R.string.pleaseCall)] as String +
                                    " " + App.hashMap[resources.getString
                                (R.string.hoursForSupport)] as String + " " +
                                    App.hashMap[resources.getString
                                    (R.string
                                        .supportAfterHours)] as String
                        )


                    // Opens the contact page the same way as the help item.
                    R.id.submitTicket -> {
                        val intent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://help.support.example/help/contact-feedback")
                            )
                        startActivity(intent)

                    }
                }
                true
            }
        }
        // Replaces this fragment with HistoryFragment under the same "CHILDREN" tag and moves the
        // bottom navigation selection to history to keep both in step.
        rlNextAppointment.setOnClickListener {
            val historyfragment: Fragment = HistoryFragment()
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.frag_container,
                    historyfragment,
                    "CHILDREN"
                )
                .commit()
            PatientActivity.navigation1.setSelectedItemId(R.id.nav_history)
        }

    }

    private fun findViews(view: View) {
        bAddNewChild = view.findViewById(R.id.buttonAddNewChild)
        recyclerView = view.findViewById(R.id.list)
        txtScheduledTitle = view.findViewById(R.id.txtScheduledTitle)
        llToDays = view.findViewById(R.id.llToDays)
        clrel = view.findViewById(R.id.clrel)
        rlNextAppointment = view.findViewById(R.id.rlNextAppointment)
        txtTitle = view.findViewById(R.id.txtTitle)
        viewAppointments = view.findViewById(R.id.viewAppointments)
        buttonAddNewChild = view.findViewById(R.id.buttonAddNewChild)
        llMainViewHeight = view.findViewById(R.id.llMainViewHeight)
        llLine = view.findViewById(R.id.llLine)
        scheduledRecycler = view.findViewById(R.id.scheduledRecycler)
        popup = view.findViewById(R.id.ivInfo)
    }


    /**
     * Creates the disposable, fixes the display formatter's zone and builds historyViewModel.
     */
    private fun setViewModel() {

        disposable = CompositeDisposable()
        val viewModel = App.injectHistoryViewModelFactory()
        displayDateFormatter.timeZone = TimeZone.getDefault()
        // Uses this fragment's own viewModelStore, so the HistoryViewModel lives as long as the
        // fragment.
        historyViewModel = ViewModelProvider(viewModelStore, viewModel).get(HistoryViewModel::class.java)

    }


    /**
     * Loads page 0 after first reading the current visit. The page request is nested inside the
     * visit callback, so the list is rendered only once both succeed. It ends by opening the
     * ongoing visit if there is one.
     */
    private fun getChildrenList() {
        // Starts paging over. Because isLoading is cleared here, a load left pending by an earlier
        // empty or final page no longer blocks scrolling.
        pageNumber = 0
        isLoading = false

        @Suppress("SameParameterValue")
        disposable?.add(
            patientListViewModel.userCurrentVisit
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visit ->

                    disposable?.add(patientListViewModel.getPatients(20, pageNumber)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ patientPage ->

                            if (patientPage.patients.isEmpty()) {
                                // With no patients, a dialog offers to create one. The `!!`
                                // lookups throw if the keys are missing from App.hashMap.
                                // patientList is left as it was in this branch.
                                val builder: AlertDialog.Builder =
                                    AlertDialog.Builder(activity)
                                builder.setTitle(App.hashMap[resources.getString(R.string.noPatient)]!!)
                                    .setMessage(App.hashMap[resources.getString(R.string.addPatientToProfileFirst)]!!)
                                    .setCancelable(true)
                                builder.setPositiveButton(App.hashMap[resources.getString(R.string.add)]!!) { _, _ ->
                                    startCreatePatient()
                                }
                                    .create().show()

                            } else {
                                // A fresh list drops patients from earlier pages before this page
                                // is added.
                                patientList = mutableListOf()
                                // A full page of 20 means another page may exist. For example, 20
                                // results keep paging on, while 13 results stop it.
                                loadMore = when {
                                    patientPage.patients.size < 20 -> {
                                        false
                                    }
                                    else -> {
                                        true
                                    }
                                }
                            }
                            patientList.addAll(patientPage.patients)

                            //passing all the patient list object to adapter to set items in the UI
                            val adapter =
                                ChildrenRecyclerViewAdapter(
                                    requireContext(),
                                    patientList
                                )
                            // A new adapter is set on every load rather than updating the old one.
                            recyclerView.adapter = adapter

                            //when user have ongoing visit, this code will kick in
                            visit?.let {

                                // check that the current visit has an id
                                if (visit.id != 0) {
                                    val intent =
                                        Intent(activity, ChatAndVisitActivity::class.java)
                                    // The token, display name and both channel ids are passed
                                    // alongside the whole serialized visit under "VISIT_ARGUMENT".
                                    intent.putExtra(WaitingActivity.USER_TOKEN, visit.parentToken)
                                    intent.putExtra(
                                        WaitingActivity.USER_DISPLAY_NAME,
                                        visit.parentName
                                    )
                                    intent.putExtra(
                                        WaitingActivity.COMM_CHANNEL_ID,
                                        visit.commChannelId
                                    )
                                    intent.putExtra(
                                        WaitingActivity.USER_CHANNEL_ID,
                                        visit.userChannelId
                                    )
                                    intent.putExtra(
                                        "VISIT_ARGUMENT",
                                        visit as Serializable
                                    )
                                    startActivity(intent)
                                    // Set after the chat screen is started, to mark that the visit
                                    // was entered directly from here.
                                    App.isDirect = true
                                }
                            }
                        }, { error ->
                            Timber.w(error)
                        }))
                }, { error ->
                    Timber.w(error)
                })
        )

    }

    /**
     * Fetches page pageNumber with the same visit-then-patients nesting as getChildrenList. It
     * appends the results and keeps the scroll position, and it does not act on the visit value.
     */
    private fun loadNext() {
        disposable?.add(
            patientListViewModel.userCurrentVisit
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visit ->

                    disposable?.add(patientListViewModel.getPatients(20, pageNumber)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ patientPage ->

                            if (patientPage.patients.isEmpty()) {
                                // An empty later page stops paging and shows a fixed English
                                // version of the add-patient prompt. isLoading stays true here,
                                // and isLastPage now reports true.
                                loadMore = false
                                val builder: AlertDialog.Builder =
                                    AlertDialog.Builder(activity)
                                builder.setTitle("No Patient")
                                    .setMessage("Please add Patient to your profile first to proceed.")
                                    .setCancelable(true)
                                builder.setPositiveButton(App.hashMap[resources.getString(R.string.add)]!!) { _, _ ->
                                    startCreatePatient()
                                }
                                    .create().show()
                            } else {
                                // Same page-size rule as in getChildrenList: fewer than 20 results
                                // ends paging.
                                loadMore = when {
                                    patientPage.patients.size < 20 -> {
                                        false
                                    }
                                    else -> {
                                        true
                                    }
                                }
                                for (item in patientPage.patients) {
                                    patientList.add(item)
                                }
                                val adapter =
                                    ChildrenRecyclerViewAdapter(
                                        requireContext(),
                                        patientList
                                    )
                                // The layout manager's state is saved before the adapter swap and
                                // restored after it, so the list keeps its scroll position instead
                                // of returning to the top.
                                val state = recyclerView.layoutManager?.onSaveInstanceState()
                                recyclerView.adapter = adapter
                                state?.let { recyclerView.layoutManager?.onRestoreInstanceState(it) }
                                // Allows the listener to ask for another page.
                                isLoading = false
                            }
                        }, { error ->
                            Timber.w(error)
                            // Undoes the increment from loadMoreItems so the next scroll retries
                            // the same page. For example, a failed page 2 sets pageNumber back to
                            // 1, and the next scroll asks for 2 again.
                            pageNumber -= 1
                            isLoading = false
                        }))
                }, { error ->
                    Timber.w(error)
                    // The same rollback applies when the current-visit request itself fails.
                    pageNumber -= 1
                    isLoading = false
                })
        )

    }

    /**
     * Starts a scheduled appointment if it begins within the next 30 minutes or has already begun.
     * Otherwise it explains when it can be started. Touches are blocked first and stay blocked
     * while the visit is created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(startAppointment: PostStartAppointment1) {
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val appointmentTime = startAppointment.appointment.appointmentTime
        val dfs =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dfs.timeZone = TimeZone.getTimeZone("UTC")
        // The appointment time must match the UTC pattern exactly for parse to succeed.
        val starAppointmentDate = dfs.parse(appointmentTime)
        val appointmentDateStr = displayDateFormatter.format(starAppointmentDate)
        // For an appointment at 10:00, at 9:40 the cutoff is 10:10, and 10:00 ≤ 10:10 creates the
        // visit. At 9:00 the cutoff is 9:30, so the dialog is shown instead.
        val now = DateTime().plusMinutes(30)
        val errorDate = now.toDate()
        if (starAppointmentDate.compareTo(errorDate) <= 0) {
            createVisit(startAppointment.appointment)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // The earliest start time shown to the user is 30 minutes before the appointment,
            // formatted in local time.
            val then = DateTime(starAppointmentDate).minusMinutes(30)
            val startDateStr = displayDateFormatter.format(then.toDate())
            val activity = activity
            if (activity != null) {
                val dialog: AlertDialog.Builder =  AlertDialog.Builder(activity)
                // The message is assembled from several App.hashMap strings with both formatted
                // times. The "and" word is lowercased with the default locale.
                dialog.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(
                    App.hashMap[resources.getString
                        (R.string.weLookForward)] as String +
                            " " + appointmentDateStr + " " + App.hashMap[resources.getString(R
                        .string
                        .pleaseNote)] as String +
                            " " + startDateStr + " " + App.hashMap[resources.getString(R
                        .string.and)]!!
                        .toString().toLowerCase() + " " + appointmentDateStr + " " + App.hashMap[resources.getString(R
                        .string
                        .clickStartVisit)] as String)
                    .create().show()
            }
        }
    }

    /**
     * Builds a visit from the appointment and posts it. Nurse-triage appointments use Visit1,
     * create1 and also carry ntPracticeId; all others use Visit and create. Both paths pass the
     * created visit to updateVisit.
     */
    private fun createVisit(appointment: Appointment) {

        if (appointment.isAddedByNurseTriage) {
            val visit = Visit1()

            // The device type is a fixed prefix followed by the SDK level; on SDK 33 it ends in
            // "33".
            visit.parentDeviceType = "android-2.31.0-" + Build
                .VERSION.SDK_INT

            // Missing ids fall back to 0.
            visit.patientId = appointment.patientId?.toInt() ?: 0
            visit.practiceId = appointment.practiceId?.toInt() ?: 0
            visit.appointmentId = appointment.id?.toInt() ?: 0

            // A null visitReasonId makes the complaint id null. A conversion that throws is
            // swallowed and leaves it at 0.
            var id: Int? = 0
            try {
                id = appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
            }
            visit.primaryComplaintId = id
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            if (appointment.isAddedByNurseTriage) {
                visit.ntPracticeId = appointment.ntPracticeId
            }
            // The local timestamp comes from getLocalDateTimeInUtc.
            visit.localDateTime = getLocalDateTimeInUtc()
            // retry(2) resubscribes up to twice, so the create request can be tried three times
            // before the error handler runs.
            disposable?.add(
                historyViewModel.create1(visit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ newVisit -> updateVisit(newVisit, appointment) }, { error ->
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // Removes the touch block before showing the generic error, so the user
                        // can act again.
                        showErrorMessage()
                    })
            )

        } else {

            val visit = Visit()

            visit.parentDeviceType = "android-2.31.0-" + Build
                .VERSION.SDK_INT

            visit.patientId = appointment.patientId?.toInt() ?: 0
            visit.practiceId = appointment.practiceId?.toInt() ?: 0
            visit.appointmentId = appointment.id?.toInt() ?: 0

            var id: Int? = 0
            try {
                id = appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
            }
            visit.primaryComplaintId = id
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            visit.localDateTime = getLocalDateTimeInUtc()
            disposable?.add(
                historyViewModel.create(visit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ newVisit -> updateVisit(newVisit, appointment) }, { error ->
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        showErrorMessage()
                    })
            )

        }

    }

    /**
     * Sets statusId to 97 on the created visit and sends it back, with up to three attempts. A
     * success moves on to the permission or symptoms screen.
     */
    private fun updateVisit(visit: Visit, appointment: Appointment) {
        visit.statusId = 97
        disposable?.add(
            historyViewModel.update(visit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ visit1 ->
                    startSymptomsActivity(visit1)
                }, { error ->
                    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    showErrorMessage()
                })
        )
    }

    /**
     * Does nothing when the fragment is detached. If either camera or microphone permission is
     * missing, it opens PermissionActivity instead of the symptoms screen.
     */
    private fun startSymptomsActivity(visit: Visit) {
        (activity)?.let {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    requireContext(),
                    permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED)
            {
                // Set to 1 here and to 0 in startVisit, so the two flows leave different values
                // for the permission screens to read.
                App.CheckPermission = 1
                val intent =
                    Intent(it, PermissionActivity::class.java)
                intent.putExtra("VISIT", visit as Serializable)
                startActivity(intent)
            } else {
                val intent =
                    Intent(it, SymptomsActivity::class.java)
                intent.putExtra("VISIT", visit as Serializable)
                startActivity(intent)
            }
        }
    }

    /**
     * Fetches all appointments, keeps those whose UTC time falls on today in the device's zone,
     * and updates the navigation badge. It is called from onResume and again from callingMethod.
     */
    private fun getAllAppointment() {
        @Suppress("SameParameterValue")
        disposable?.add(
            historyViewModel.getAppointments()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ appointments ->

                    val todayList = mutableListOf<Appointment>()
                    for (item in appointments) {
                        // A new UTC formatter is made for each item; appointmentTime must match
                        // its pattern, and the `!!` throws if parsing yields null.
                        val dfs =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        dfs.timeZone = TimeZone.getTimeZone("UTC")
                        val date = dfs.parse(item.appointmentTime)
                        if (DateUtils.isToday(date!!.time)) {
                            todayList.add(item)
                        }
                    }
                    // Today's appointments go into the adapter, and callingMethod then sizes the
                    // section. With none, the section is hidden.
                    if (todayList.size > 0) {
                        scheduledAdapter.addData(todayList)
                        callingMethod()
                    } else {
                        llToDays.visibility = View.GONE
                    }
                    // The badge shows the total number of appointments returned, not only today's,
                    // and is hidden when there are none.
                    val textView = PatientActivity.badge.findViewById<TextView>(R.id.badge_text_view)
                    textView.text = appointments.size.toString()

                    if (appointments.isNotEmpty()) {
                        textView.visibility = View.VISIBLE
                    } else {
                        textView.visibility = View.GONE
                    }
                }, { error ->
                    showErrorMessage()
                })
        )
    }


    /**
     * Caps the today section at half the main view's height. Changing layoutParams.height does not
     * change the measured height until a later layout pass, so the check after it can still see
     * the old value. Each mismatch triggers another fetch, which runs this check again.
     */
    private fun callingMethod() {
        if (clrel.height > llMainViewHeight.height / 2) {
            llToDays.layoutParams.height = llMainViewHeight.height / 2
            llToDays.visibility = View.VISIBLE
        }
        // appointmentCount goes 0 → 1 → 2, so at most two re-fetches happen per resume; after that
        // the section is only shown as it is.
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
     * Shows the generic error dialog only while attached, since the builder needs the activity.
     */
    private fun showErrorMessage() {
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(
                App.hashMap[resources.getString
                    (R.string.somethingwentwrong)]!!
            )
                .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!
                ) { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
    }

    /**
     * Uses the fragment's context for the builder and closes the dialog with its single button.
     */
    fun showAlert(message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(App.hashMap[resources.getString(R.string.anytimeLiveSupport)]!!).setMessage(
            message
        ).setPositiveButton(App.hashMap[resources.getString(R.string.cancel)]!!
        ) { dialog: DialogInterface, _ -> dialog.cancel() }
            .create().show()
    }

    /**
     * Sends the "PATIENT" flag without EXTRA_PATIENT, while the EventEditPatient handler sends
     * both.
     */
    private fun startCreatePatient() {
        val intent = Intent(activity, EditPatientActivity::class.java)
        intent.putExtra("PATIENT", true)
        startActivity(intent)
    }

    /**
     * Opens the editor for the patient carried by the event, passed serialized under
     * EXTRA_PATIENT.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(editPatient: EventEditPatient) {
        val intent = Intent(activity, EditPatientActivity::class.java)
        intent.putExtra("PATIENT", true)
        intent.putExtra("EXTRA_PATIENT", editPatient.patient as Serializable)
        startActivity(intent)
    }

    /**
     * Before starting a visit for a tapped patient, asks whether that patient already has an
     * active appointment. Touches are blocked while the request runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(patientClickEvent: PatientClickEvent) {
        requireActivity().window
            .setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        val request = ActiveAppointmentRequest()
        val date = Date()
        val dfs =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dfs.timeZone = TimeZone.getTimeZone("UTC")
        val dateStr = dfs.format(date)
        // The timestamp is the current time in UTC. The replacements map locale-specific am/pm
        // markers to AM/PM.
        request.localDateTime = dateStr.replace("a. m.", "AM").replace("p. m.", "PM")
            .replace("p.m.", "PM").replace("a.m.", "AM")
        request.patientId = patientClickEvent.patient.id
        disposable?.add(
            patientListViewModel.hasActiveAppointment(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe(
                    { responseBody ->
                        try {
                            // The body is read as text. Only "true", ignoring case, counts as an
                            // active appointment, which posts StartHistoryFragment; any other text
                            // leads to the Wi-Fi check.
                            if (java.lang.Boolean.parseBoolean(
                                    responseBody
                                        .string()
                                )
                            ) {
                                EventBus.getDefault().post(StartHistoryFragment())
                            } else {
                                // The touch block is removed before any dialog or new screen
                                // appears.
                                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                checkWifiThenStartVisit(patientClickEvent)
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                ) { throwable -> }
        )
    }

    /**
     * Off Wi-Fi, the visit starts only after the user accepts a video-quality notice. The return
     * prevents a second start. When detached, the notice is skipped and the visit starts directly.
     */
    private fun checkWifiThenStartVisit(patientClickEvent: PatientClickEvent) {
        if (!isConnectedToWifi()) {
            val activity = activity
            if (activity != null) {
                val dialog: AlertDialog.Builder = AlertDialog.Builder(activity)
                dialog.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(
                    App.hashMap[resources.getString
                        (R.string.forabettervideocallquality)]!!
                )
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!
                    ) { dialog1: DialogInterface, _: Int ->
                        dialog1.dismiss()
                        // Runs only from the OK button; closing the dialog any other way starts
                        // nothing.
                        startVisit(
                            patientClickEvent
                        )
                    }
                    .create().show()
                return
            }
        }
        startVisit(patientClickEvent)
    }

    /**
     * If either camera or microphone permission is missing, it opens AccessPermissionActivity;
     * otherwise it opens WarningActivity. Both receive the same id, isWarning and full-name
     * extras.
     */
    private fun startVisit(patientClickEvent: PatientClickEvent) {
        val patient = patientClickEvent.patient
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                requireContext(),
                permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            App.CheckPermission = 0
            val intent1 =
                Intent(context, AccessPermissionActivity::class.java)
            intent1.putExtra("id", patient.id)
            intent1.putExtra("isWarning", true)
            // The full name is the first and last names joined with a single space.
            intent1.putExtra("name", patient.firstName + " " + patient.lastName)
            startActivity(intent1)
        } else {
            val intent =
                Intent(context, WarningActivity::class.java)
            intent.putExtra("id", patient.id)
            intent.putExtra("isWarning", true)
            intent.putExtra("name", patient.firstName + " " + patient.lastName)
            startActivity(intent)
        }
    }

    @Suppress("unused")
    fun showMessage(message: String) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialog.setTitle(App.hashMap[resources.getString(R.string.info)]!!).setMessage(message)
            .setCancelable(true)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!
            ) { dialog1: DialogInterface, _: Int -> dialog1.dismiss() }
            .create().show()
    }

    /**
     * Returns true only if the active network is Wi-Fi: below API 23 it checks the NetworkInfo
     * type, and from API 23 the network's transports. A detached fragment, a missing service or no
     * active network gives false.
     */
    private fun isConnectedToWifi(): Boolean {
        activity?.let {
            val connectivityManager =
                it.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.let { manager ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val networkInfo = manager.activeNetworkInfo
                    if (networkInfo != null) {
                        return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
                    }
                } else {
                    val network = manager.activeNetwork
                    if (network != null) {
                        val networkCapabilities = manager.getNetworkCapabilities(network)
                        return networkCapabilities != null && networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI
                        )
                    }
                }
            }
        }
        return false
    }

    /**
     * Clears the touch block and disposes every pending request, so their callbacks no longer run
     * against this fragment.
     */
    override fun onDestroy() {
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so the three event handlers receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
