/*
 * Shows a patient's scheduled appointments and a paged list of completed visits in two lists, and
 * starts a visit when a PostStartAppointment event arrives on the EventBus. On resume or on an
 * UpdateHistory event, the history list is reset and getAllAppointment fetches history page 0 and
 * then the appointments. After that, the scroll listener raises pageNumber and fetches the next
 * page while loadMore allows it. Starting a visit runs createVisit, then updateVisit, then
 * startSymptomsActivity, each chained through the view model's Rx streams on the io scheduler and
 * observed on the main thread. Every subscription goes into one CompositeDisposable, and the
 * scroll listener and the response handlers share the isLoading, loadMore and pageNumber flags.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.PaginationScrollListener
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Appointment
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.repository.model.Visit1
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.view.patient.NotifyChangeIcon
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.PostStartAppointment
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.ScheduledVisitsAdapter
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.VisitHistoryAdapter
import com.renrovel.anytimetelemedicine.view.patient.visit.PermissionActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.SymptomsActivity
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

class HistoryFragment : Fragment() {
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var indeterminateBar: ProgressBar
    private lateinit var visitHistoryAdapter: VisitHistoryAdapter
    private lateinit var scheduledRecycler: RecyclerView
    private lateinit var visitHistoryRecycler: RecyclerView

    /**
     * Formats times for the user. onCreate sets its zone to the device default, so appointment
     * times parsed as UTC appear as local time.
     */
    private val displayDateFormatter = SimpleDateFormat("MMM d, yyyy h:mm a")
    private val scheduledAdapter = ScheduledVisitsAdapter()

    /**
     * Holds every Rx subscription made here. onDestroyView clears it, so pending callbacks stop
     * before they can touch views that are gone.
     */
    private val disposable = CompositeDisposable()

    private lateinit var txtScheduledTitle: TextView
    private lateinit var txtTitleHistory: TextView

    /**
     * Set by loadMoreItems and cleared by any history response or error. The scroll listener reads
     * it through isLoading() so a new page is not requested while one is pending.
     */
    internal var isLoading = false
    /**
     * Turned off when each history request starts and turned on again only by a response with at
     * least 10 visits. While it is false, isLastPage() reports true and loadMoreItems posts
     * nothing.
     */
    private var loadMore = true
    /**
     * Zero-based page passed to getAllCompletedVisits. It is reset to 0 on resume and on
     * UpdateHistory, and raised by one before each scroll-triggered load.
     */
    internal var pageNumber = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val historyViewModelFactory = App.injectHistoryViewModelFactory()

        displayDateFormatter.timeZone = TimeZone.getDefault()

        // The provider is built on the fragment's own viewModelStore, so the view model is scoped
        // to this fragment, not the activity.
        historyViewModel = ViewModelProvider(viewModelStore, historyViewModelFactory)
            .get(HistoryViewModel::class.java)

        // Created in onCreate, so the adapter outlives view recreation. Its contents are cleared
        // on every onResume instead.
        visitHistoryAdapter = VisitHistoryAdapter(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_history, container, false)

        txtScheduledTitle = rootView.findViewById(R.id.txtScheduledTitle)
        txtTitleHistory = rootView.findViewById(R.id.txtTitleHistory)
        indeterminateBar = rootView.findViewById(R.id.indeterminateBar)
        scheduledRecycler = rootView.findViewById(R.id.scheduledRecycler)
        visitHistoryRecycler = rootView.findViewById(R.id.visitHistoryRecycler)

        scheduledRecycler.layoutManager = LinearLayoutManager(activity)
        scheduledRecycler.adapter = scheduledAdapter
        visitHistoryRecycler.adapter = visitHistoryAdapter
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        visitHistoryRecycler.layoutManager = linearLayoutManager
        visitHistoryRecycler.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int = 0

            // isLoading is set before the delayed post, so scroll callbacks during the 1000 ms
            // wait do not queue a second page.
            override fun loadMoreItems() {
                this@HistoryFragment.isLoading = true
                if (loadMore) {
                    // The no-argument Handler uses the current thread's looper, here the main
                    // thread. For example, page 0 returns 10 visits, loadMore stays true, the user
                    // scrolls to the end, and after one second page 1 is requested.
                    val handler = Handler()
                    handler.postDelayed({
                        pageNumber++
                        getAllVisitHistory()
                    }, 1000)
                }
            }

            // The last page is reached once a response has turned loadMore off.
            override fun isLastPage(): Boolean = !loadMore

            override fun isLoading(): Boolean = this@HistoryFragment.isLoading
        })


        // Titles are looked up in App.hashMap by the resource string as key. A missing key leaves
        // the text null.
        txtScheduledTitle.text = App.hashMap[getString(R.string.myAppointments)]
        txtTitleHistory.text = App.hashMap[getString(R.string.myVisitHistory)]
        return rootView
    }

    /**
     * The history request runs first and shows the spinner, then the appointment request starts.
     * Both share indeterminateBar, so whichever finishes first hides it.
     */
    private fun getAllAppointment() {
        getAllVisitHistory()
        indeterminateBar.visibility = View.VISIBLE

        // retry(2) resubscribes up to two more times after an error before the error handler runs.
        disposable.add(
            historyViewModel.getAppointments()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ getAllAppointmentsResponse ->

                    indeterminateBar.visibility = View.GONE

                    // Only the adapter update and the NotifyChangeIcon post, which says whether
                    // any appointment exists, wait for the fragment to be attached. The badge
                    // update below runs regardless.
                    if (isAdded) {
                        scheduledAdapter.addData(getAllAppointmentsResponse)
                        EventBus.getDefault().post(NotifyChangeIcon(getAllAppointmentsResponse.size > 0))
                    }

                    // The badge is a static view on PatientActivity. Three appointments show "3";
                    // zero hides the badge.
                    val badgeTextView =
                        PatientActivity.badge.findViewById<TextView>(R.id.badge_text_view)
                    badgeTextView.text = getAllAppointmentsResponse.size.toString()
                    if (getAllAppointmentsResponse.size > 0) {
                        badgeTextView.visibility = View.VISIBLE
                    } else {
                        badgeTextView.visibility = View.GONE
                    }


                }, {
                    indeterminateBar.visibility = View.GONE
                    showErrorMessage()
                })
        )
    }

    internal fun getAllVisitHistory() {

        // Clearing loadMore here makes isLastPage() true while the request is in flight.
        loadMore = false
        indeterminateBar.visibility = View.VISIBLE

        disposable.add(
            historyViewModel.getAllCompletedVisits(pageNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(1)
                .subscribe({ response ->

                    isLoading = false
                    indeterminateBar.visibility = View.GONE
                    // An empty page stops paging and leaves the adapter untouched.
                    if (response.visits.isEmpty()) {
                        loadMore = false
                    } else {
                        // Pages hold 10 items. A page of 10 keeps paging on, while a page of 7
                        // marks it as the last.
                        loadMore = response.visits.size >= 10
                        if (isAdded) {
                            // Pages are appended. Only onResume and UpdateHistory clear the list.
                            visitHistoryAdapter.addData(response.visits)

                        }

                    }
                }, {
                    isLoading = false
                    indeterminateBar.visibility = View.GONE
                    showErrorMessage()
                })
        )

    }

    /**
     * Resetting here means every return to this screen, including from the visit screens, reloads
     * both lists from page 0.
     */
    override fun onResume() {
        super.onResume()
        pageNumber = 0
        isLoading = false
        visitHistoryAdapter.clear()
        getAllAppointment()
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to onStart/onStop, so both subscribers below receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(updateHistory: UpdateHistory) {
        pageNumber = 0
        visitHistoryAdapter.clear()
        getAllAppointment()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(startAppointment: PostStartAppointment) {

        val appointment = startAppointment.appointment

        // appointmentTime must match this UTC pattern with a literal Z. A string that does not
        // match makes parse throw, and nothing here catches it.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val appointmentDate = fmt.parse(appointment.appointmentTime)
        val appointmentDateLabel = displayDateFormatter.format(appointmentDate)
        // The visit starts now only if the appointment is at most 30 minutes away. At 10:00, a
        // 10:25 appointment is before 10:30, so createVisit runs; an 11:00 appointment shows the
        // dialog instead.
        val currentTime = DateTime().plusMinutes(30)

        if (appointmentDate.compareTo(currentTime.toDate()) <= 0) {
            createVisit(appointment)
        } else {

            // Subtracting 30 minutes from the appointment gives the earliest start time shown in
            // the dialog, next to the appointment time.
            val threeMinuteBeforeTime = DateTime(appointmentDate).minusMinutes(30)
            val threeMinuteBeforeTimeLabel =
                displayDateFormatter.format(threeMinuteBeforeTime.toDate())

            // Every lookup here uses !!, so a key missing from App.hashMap throws instead of
            // showing the dialog.
            activity?.let { activity ->

                AlertDialog.Builder(activity).setTitle(App.hashMap[getString(R.string.info)]!!)
                    .setMessage(
                        "${App.hashMap[getString(R.string.weLookForward)]!!} $appointmentDateLabel ${App.hashMap[getString(R.string.pleaseNote)]!!} $threeMinuteBeforeTimeLabel ${
                            App.hashMap[getString(R.string.and)]!!.toString().toLowerCase()
                        } $appointmentDateLabel ${App.hashMap[getString(R.string.clickStartVisit)]!!}"
                    )
                    .create()
                    .show()
            }
        }
    }

    /**
     * Both branches fill the same fields. The isAddedByNurseTriage branch builds a Visit1, adds
     * ntPracticeId and posts it through create1. The other builds a Visit and uses create. Either
     * result goes to updateVisit.
     */
    private fun createVisit(appointment: Appointment) {
        indeterminateBar.visibility = View.VISIBLE
        if (appointment.isAddedByNurseTriage) {
            val visit = Visit1()
            visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
            // A null id becomes 0.
            visit.patientId = appointment.patientId?.toInt() ?: 0
            visit.practiceId = appointment.practiceId?.toInt() ?: 0
            visit.appointmentId = appointment.id?.toInt() ?: 0
            // A conversion failure gives 0, but a null visitReasonId stays null.
            visit.primaryComplaintId = try {
                appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
                0
            }
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            if (appointment.isAddedByNurseTriage) visit.ntPracticeId = appointment.ntPracticeId
            visit.localDateTime = getLocalDateTimeInUtc()
            disposable.add(
                historyViewModel.create1(visit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ visitResource ->
                        indeterminateBar.visibility = View.GONE
                        updateVisit(visitResource)
                    }, {
                        indeterminateBar.visibility = View.GONE
                        showErrorMessage()
                    })
            )
        } else {
            val visit = Visit()
            visit.parentDeviceType = "android-2.31.0-" + Build.VERSION.SDK_INT
            visit.patientId = appointment.patientId?.toInt() ?: 0
            visit.practiceId = appointment.practiceId?.toInt() ?: 0
            visit.appointmentId = appointment.id?.toInt() ?: 0
            visit.primaryComplaintId = try {
                appointment.visitReasonId?.toInt()
            } catch (e: Exception) {
                0
            }
            visit.isNurseTriageVisit = appointment.isNurseTriageVisit
            visit.createdBy = appointment.createdBy
            visit.localDateTime = getLocalDateTimeInUtc()
            disposable.add(
                historyViewModel.create(visit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ visitResource ->
                        indeterminateBar.visibility = View.GONE
                        updateVisit(visitResource)
                    }, {
                        indeterminateBar.visibility = View.GONE
                        showErrorMessage()
                    })
            )
        }

    }

    /**
     * Sets statusId to 97 on the visit the server returned and sends it back. Only a successful
     * update leads on to the next screen.
     */
    private fun updateVisit(visit: Visit) {
        indeterminateBar.visibility = View.VISIBLE
        visit.statusId = 97
        disposable.add(
            historyViewModel.update(visit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({
                    startSymptomsActivity(it)
                    indeterminateBar.visibility = View.GONE
                }, {
                    indeterminateBar.visibility = View.GONE
                    showErrorMessage()
                })
        )
    }

    /**
     * Does nothing when detached. If camera or record-audio permission is missing, the visit goes
     * to PermissionActivity; otherwise it goes straight to SymptomsActivity, both under the
     * "VISIT" extra as Serializable.
     */
    private fun startSymptomsActivity(visit: Visit) {
        activity?.let {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                App.CheckPermission = 1
                var i = Intent(it, PermissionActivity::class.java)
                i.putExtra("VISIT", visit as Serializable)
                startActivity(i)
            } else {
                val intent = Intent(it, SymptomsActivity::class.java)
                intent.putExtra("VISIT", visit as Serializable)
                startActivity(intent)
            }
        }
    }

    /**
     * Shared by every error handler here. It shows a generic dialog whose button only dismisses
     * it, and does nothing when the fragment has no activity.
     */
    private fun showErrorMessage() {
        activity?.let {
            AlertDialog.Builder(it).setTitle(App.hashMap[getString(R.string.info)])
                .setMessage(App.hashMap[getString(R.string.somethingwentwrong)])
                .setPositiveButton(App.hashMap[getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }
}
