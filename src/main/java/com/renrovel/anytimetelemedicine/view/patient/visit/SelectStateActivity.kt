/*
 * Lets a parent pick a state and a practice for a patient's walk-in visit, then creates or updates
 * that visit and opens WarningActivity. The state list loads first and fills a spinner that starts
 * with a prompt entry. The parent's saved practice state is then preselected, and practices for
 * the selected state are loaded into PracticeStateAdapter. The continue button is enabled only
 * once a practice is known, either picked in the adapter (signalled through its publishSubject) or
 * returned by the search as the current practice. Every Rx subscription stored in one
 * CompositeDisposable is released in onDestroy, and label texts come from App.hashMap lookups.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.GetStateResponse
import com.renrovel.anytimetelemedicine.repository.model.PracticeVisit
import com.renrovel.anytimetelemedicine.repository.model.SearchByState
import com.renrovel.anytimetelemedicine.repository.model.UserDevice
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.AlertHelper
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinner
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SelectStateViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.Locale
import timber.log.Timber

class SelectStateActivity : AppCompatActivity() {
    private lateinit var spinnerState: Spinner
    /**
     * Non-null only when an existing Visit arrived in the intent, or after createNewVisit gets one
     * from the server; the continue button uses it to choose between creating and updating.
     */
    var newVisit: Visit? = null
    var parentInfoViewModel: ParentInfoViewModel? = null
    var patientId: Int = 0
    private lateinit var practiceSearchAdapter: PracticeStateAdapter
    private lateinit var selectStateViewModel: SelectStateViewModel
    private var selectedPractice: PracticeVisit? = null
    private lateinit var txtTitle: TextView
    /**
     * Starts as a one-element list holding a default GetStateResponse, and is replaced by the
     * loaded list before any state name is read from it.
     */
    var stateResponse: List<GetStateResponse> = listOf(GetStateResponse())
    /**
     * Spinner entries: index 0 is the prompt text and each later index holds one state name in
     * server order, so entry i (for i > 0) is stateResponse[i - 1].state.
     */
    var state: ArrayList<String> = ArrayList()
    private var disposable = CompositeDisposable()
    var patientName: String = ""
    /**
     * Stays empty until the saved parent state or a spinner choice sets it; searchPracticeByState
     * does nothing while it is empty.
     */
    private var selectedState: String = ""

    /**
     * Request code used only to recognise this screen's permission request when the result comes
     * back.
     */
    private val PERMISSIONS_REQUEST_ALL = 1988
    /**
     * Handles the result of checkAndRequestPermissions. An empty grant array, which the platform
     * delivers when the request is interrupted, leads to onPermissionsDenied, and that dialog
     * closes the screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
            if (grantResults.isNotEmpty()) {
                var shouldReturn = true

                // A single denial stops the scan, so super is called only when every requested
                // permission was granted.
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        shouldReturn = false
                        break
                    }
                }
                if (shouldReturn) return super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                )
            } else {
                onPermissionsDenied()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Collects each permission not yet granted and returns true when none are missing. Otherwise
     * it asks for all of them in one request and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions(): Boolean {

        val listPermissionsNeeded = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        )
            listPermissionsNeeded.add(Manifest.permission.CAMERA)

        // On API 33 and above, image access is checked as READ_MEDIA_IMAGES; below that it is
        // checked as READ_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(
                this,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            listPermissionsNeeded.add(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)

        // On API 33 and above, this check tests READ_MEDIA_IMAGES just as the one above does;
        // below that it tests WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(
                this,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            listPermissionsNeeded.add(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        )
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        )
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO)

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
     * Wires the views and reads the patient from the intent. It starts the state-list load, whose
     * success handler runs the spinner setup, the parent lookup and the permission request in that
     * order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_state)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // The Spinner sits inside the custom compound view, which also provides the title TextView
        // set further down.
        spinnerState = findViewById<CustomCompoundSpinner>(R.id.compoundSpinner).spinner

        // Every touch is turned into performClick, and its return value tells the framework
        // whether the touch was consumed.
        spinnerState.setOnTouchListener { _, _ ->
            spinnerState.performClick()
        }
        txtTitle = findViewById(R.id.txtTitle)

        // The intent carries either a whole Visit, which leads to the update path, or a separate
        // id and name, which lead to the create path; a missing id leaves patientId at 0.
        val itemVisit = intent?.extras?.get("visit") as? Visit
        if (itemVisit == null) {
            patientId = intent?.extras?.get("id") as? Int ?: 0
            patientName = intent?.extras?.get("name") as? String ?: ""
        } else {
            newVisit = itemVisit
            patientId = itemVisit.patientId
            patientName = itemVisit.patientName
        }

        parentInfoViewModel = ViewModelProvider(
            this.viewModelStore,
            App.injectParentInfoViewModelFactory()
        )[ParentInfoViewModel::class.java]

        selectStateViewModel = ViewModelProvider(
            this.viewModelStore,
            App.injectSelectStateViewModelFactory()
        )[SelectStateViewModel::class.java]

        // The adapter starts empty and searchPracticeByState fills it; each publishSubject
        // emission re-checks whether a practice is now selected.
        practiceSearchAdapter = PracticeStateAdapter(ArrayList())
        findViewById<RecyclerView>(R.id.practiceRecycler).adapter = practiceSearchAdapter
        disposable.add(practiceSearchAdapter.publishSubject.subscribe {
            checkDataAndEnableNextButton()
        })
        findViewById<RecyclerView>(R.id.practiceRecycler).layoutManager =
            LinearLayoutManager(this)

        // Dimmed and disabled until a practice is known; checkDataAndEnableNextButton or the
        // search result turns it on.
        findViewById<Button>(R.id.btnCall).alpha = 0.5f
        findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<Button>(R.id.btnCall).setOnClickListener {
            // Disabled at once so a second tap cannot start a second request while the first is
            // running; the failure handlers enable it again.
            findViewById<Button>(R.id.btnCall).isEnabled = false
            if (newVisit == null)
                createNewVisit()
            else {
                updateVisit()
            }
        }
        findViewById<Button>(R.id.btnCall1).setOnClickListener {
            finish()
            // Closes the screen and sets the app-wide isNoPractice flag.
            App.isNoPractice = true
        }

        disposable.add(
            parentInfoViewModel!!.getState1()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        if (it != null) {
                            stateResponse = it
                            try {
                                // If App.hashMap or the key is missing, the !! throws and the
                                // catch uses the English prompt instead, so index 0 always holds a
                                // prompt.
                                state.add(App.hashMap!!["ChooseState"]!!)
                            } catch (e: Exception) {
                                state.add("Choose State")
                            }
                            stateResponse.forEach { getState ->
                                state.add(getState.state!!)
                            }

                            // The spinner must hold the full state list before
                            // getCurrentUserParent looks up the saved state's index in it.
                            setupStateSpinner()

                            getCurrentUserParent()

                            checkAndRequestPermissions()
                        }
                    }, {
                        Timber.e(it)
                        // Logs the failure and shows a localized error message; this lookup also
                        // relies on App.hashMap being present.
                        AlertHelper.showMessageWithOkDismissButton(this, App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                    }
                )
        )

        // Localized labels are applied only when App.hashMap exists; a missing key leaves a button
        // or text view with an empty string.
        if (App.hashMap != null) {
            val hashMap = App.hashMap
            findViewById<RobotoTextview>(R.id.txtCancel).text =
                hashMap!![getString(R.string.cancelVisit)].toString().uppercase(Locale.getDefault())
            findViewById<Button>(R.id.btnCall).text =
                hashMap[getString(R.string.continuewithSelection)] as? String ?: ""
            findViewById<Button>(R.id.btnCall1).text =
                hashMap[getString(R.string.dontseeyourPractice)] as? String ?: ""
            txtTitle.text =
                hashMap[getString(R.string.virtualWalkInVisit)] as? String ?: ""
            findViewById<CustomCompoundSpinner>(R.id.compoundSpinner).textViewTitle.text =
                hashMap[getString(R.string.whatState)] as? String ?: ""
            findViewById<TextView>(R.id.userMessage).text =
                hashMap[getString(R.string.practicesandyourlocation)] as? String ?: ""
            findViewById<TextView>(R.id.text).text =
                hashMap[getString(R.string.pleaseselectanoption)] as? String ?: ""
            findViewById<TextView>(R.id.txtIfYou).text =
                hashMap[getString(R.string.scheduledappointment)] as? String ?: ""
        }

    }

    /**
     * Back is always intercepted: with App.hashMap present, a non-cancellable dialog asks for
     * confirmation and Yes finishes the screen; without it, nothing happens.
     */
    override fun onBackPressed() {
        val hashMap = App.hashMap
        if (hashMap != null) {
            AlertDialog.Builder(this)
                .setTitle("Info")
                .setMessage(hashMap[getString(R.string.areyousureyouwanttocancelthisvisit)])
                .setCancelable(false)
                .setNegativeButton(hashMap[getString(R.string.no)]) { dialog, _ ->
                    dialog.dismiss()
                }.setPositiveButton(hashMap[getString(R.string.yes)]) { dialog, _ ->
                    finish()
                    dialog.dismiss()
                }.create().show()
        }
    }

    /**
     * A non-cancellable dialog whose only button closes the screen, so the visit cannot go on
     * without the permissions.
     */
    private fun onPermissionsDenied() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap!![getString(R.string.info)]!!)
            .setMessage(App.hashMap!![getString(R.string.thevisitprocesscannot)])
            .setCancelable(false)
            .setPositiveButton(App.hashMap!![getString(R.string.okayTamp)]) { dialog, _ ->
                finish()
                dialog.dismiss()
            }.create().show()
    }

    private fun startNextIntent() {
        val intent = Intent(this, WarningActivity::class.java)
        // The visit goes under the key "VISIT", and finish() removes this screen so Back from the
        // next screen does not come back here.
        intent.putExtra("VISIT", newVisit as Serializable?)
        startActivity(intent)
        finish()
    }

    /**
     * Runs in three steps: fetch the Firebase messaging token, create the visit with it, then
     * register the device on the returned visit's channel and call updateVisit. If the token task
     * fails, it returns without doing anything further.
     */
    private fun createNewVisit() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) return@OnCompleteListener
                val token = task.result ?: ""
                val newVisit = Visit()
                newVisit.parentDeviceId = token
                newVisit.parentDeviceType =
                    "android-2.31.0-${Build.VERSION.SDK_INT}"
                newVisit.patientId = patientId
                newVisit.localDateTime = getLocalDateTimeInUtc()
                // Requires selectedPractice to be set; the continue button is enabled only after
                // that.
                newVisit.practiceId = selectedPractice?.practiceId!!
                newVisit.isNurseTriageVisit = selectedPractice?.isNurseTriageVisit!!

                disposable.add(
                    selectStateViewModel.createVisit(newVisit)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe({ visit: Visit ->
                            this.newVisit = visit
                            // Built from the server's copy of the visit, so it uses the channel id
                            // assigned on creation together with the device id and type sent
                            // above.
                            val req = UserDevice()
                            req.channelId = visit.userChannelId
                            req.deviceId = visit.parentDeviceId
                            req.deviceType = visit.parentDeviceType
                            // The device is registered on the visit's channel before the visit is
                            // updated. If registration fails, the error is logged and the
                            // button is enabled again.
                            selectStateViewModel.addDeviceToChannel(req)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .retry(2)
                                .subscribe({
                                    updateVisit()
                                }, {
                                    findViewById<Button>(R.id.btnCall).isEnabled = true
                                    Timber.e(it)
                                })

                        }, {
                            findViewById<Button>(R.id.btnCall).isEnabled = true
                            Timber.e(it)
                        })
                )
            }
            )
    }

    /**
     * Fills the visit with the selected practice's id, name and nurse-triage flag and with
     * selectedState, saves it, and on success moves to WarningActivity. practiceId and
     * practiceName fall back to 0 and "", but the nurse-triage line requires a selected practice.
     */
    private fun updateVisit() {
        findViewById<Button>(R.id.btnCall).alpha = 0.5f
        findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        if (newVisit == null) return
        newVisit?.statusId = 97
        newVisit?.practiceId = selectedPractice?.practiceId ?: 0
        newVisit?.practiceName = selectedPractice?.practiceName ?: ""
        newVisit?.currentState = selectedState
        newVisit?.isNurseTriageVisit = selectedPractice!!.isNurseTriageVisit
        disposable.add(
            selectStateViewModel.updateVisit(newVisit!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe(
                    { visit ->
                        newVisit = visit
                        findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                            View.GONE
                        startNextIntent()
                    },
                    {
                        findViewById<Button>(R.id.btnCall).isEnabled = true
                    }
                )
        )
    }

    /**
     * Mirrors the adapter's choice: a selected practice is copied and enables the button, and no
     * selection only disables the button, leaving selectedPractice as it was.
     */
    private fun checkDataAndEnableNextButton() {
        if (practiceSearchAdapter.selectedPractice != null) {
            selectedPractice = practiceSearchAdapter.selectedPractice
            findViewById<Button>(R.id.btnCall).alpha = 1f
            findViewById<Button>(R.id.btnCall).isEnabled = true
        } else {
            findViewById<Button>(R.id.btnCall).alpha = 0.5f
            findViewById<Button>(R.id.btnCall).isEnabled = false
        }
    }

    /**
     * Loads the current parent. Their saved practice state preselects the spinner and starts a
     * search. On an error it returns early, before txtCancel gets its click listener.
     */
    private fun getCurrentUserParent() {
        disposable.add(
            selectStateViewModel.currentUserParent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { parent: UserParent?, throwable: Throwable? ->
                    if (throwable != null) {
                        return@subscribe
                    }
                    if (parent != null) {
                        if (parent.practiceState != null) {
                            selectedState = parent.practiceState.toString()
                            // The spinner index matches the position in state, so with state =
                            // ["Choose State", "A", "B"] and a saved "B", the index is 2.
                            val resettedIndex: Int = state.indexOf(selectedState)
                            spinnerState.setSelection(resettedIndex)
                        }
                        searchPracticeByState()
                    }
                    findViewById<RobotoTextview>(R.id.txtCancel).setOnClickListener {
                        onBackPressed()
                    }
                }
        )
    }

    /**
     * Clears the previous result, disables continue and shows progress. It then asks for practices
     * available in selectedState at the current UTC time for the saved language preferences.
     */
    private fun searchPracticeByState() {
        if (selectedState.isEmpty()) return
        selectedPractice = null
        practiceSearchAdapter.replaceData(ArrayList())
        findViewById<Button>(R.id.btnCall).alpha = 0.5f
        findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        val prefs = Prefs(this)
        val req = SearchByState(
            selectedState,
            getLocalDateTimeInUtc(),
            prefs.languages,
        )
        disposable.add(
            selectStateViewModel.getAvailablePracticeByState(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                        View.GONE
                    // A current practice from the server is used directly: it enables continue,
                    // and the list stays empty.
                    if (response.currentPractice != null) {
                        selectedPractice = response.currentPractice
                        findViewById<Button>(R.id.btnCall).alpha = 1f
                        findViewById<Button>(R.id.btnCall).isEnabled = true
                    } else {
                        if (response.practiceByState != null) {
                            practiceSearchAdapter.replaceData(response.practiceByState!!.toList())
                        }
                        // Without a current practice, continue depends on an adapter selection,
                        // which a freshly replaced list has not yet made.
                        checkDataAndEnableNextButton()
                    }
                }, {
                    // Errors are only logged here; the progress bar and the disabled button are
                    // left as they were.
                    Timber.e(it)
                })
        )
    }

    // Setup the spinner and its listener
    private fun setupStateSpinner() {
        // The same layout serves both the closed spinner and its dropdown rows, and the adapter is
        // backed by the state list filled in onCreate.
        val stateAdapter = ArrayAdapter(
            applicationContext,
            R.layout.new_simple_spinner_dropdown_item,
            state
        )
        stateAdapter.setDropDownViewResource(R.layout.new_simple_spinner_dropdown_item)
        spinnerState.adapter = stateAdapter

        spinnerState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Each selection stores the chosen entry's text as selectedState and starts a new
                // practice search.
                selectedState = parent?.adapter?.getItem(position) as String
                searchPracticeByState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button goes through the same back confirmation.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposes every subscription added to disposable, so pending callbacks do not touch the
        // views of a destroyed activity.
        disposable.dispose()
        disposable.clear()
        super.onDestroy()
    }

}
