/*
 * Collects the chief complaint for a visit before the visit moves on. On creation the screen reads
 * the Visit and an external-billing flag from the intent extras, asks for camera and microphone
 * access, loads complaints into a spinner and fetches the practice's visit cost, with both loads
 * running in parallel. The btnCall button stays hidden and disabled while complaints load or a
 * request is running. A tap with both permissions granted writes the chosen complaint into the
 * visit, saves it through SymptomsViewModel and hands the returned visit to VisitInfoActivity.
 * Backing out asks for confirmation and cancels the visit through CurrentCardViewModel, and every
 * Rx subscription is held in one CompositeDisposable that onDestroy disposes.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.PermissiosnReceivedOnActivity
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinner
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Also serves as the spinner's item listener, so each selection change lands in selectedComplaint.
 */
class SymptomsActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Obtained from App when the activity is constructed, unlike currentCardViewModel, which goes
     * through ViewModelProvider and this activity's viewModelStore.
     */
    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    private lateinit var currentCardViewModel: CurrentCardViewModel
    private lateinit var spinnerChiefComplaint: Spinner
    /**
     * Copied into the visit when btnCall is tapped; if it is still null at that point, both
     * complaint fields of the visit become null.
     */
    private var selectedComplaint: Complaint? = null
    /**
     * Backs the spinner adapter, and onItemSelected indexes into it by position, so it is assigned
     * before the adapter is attached.
     */
    private var complaintList: List<Complaint>? = null
    private lateinit var progressBar: ProgressBar
    private val disposable = CompositeDisposable()
    /**
     * Read from the "VISIT" extra and null if that extra is absent or not a Visit; the update,
     * cancel and preselection flows dereference it with !!, so it must be present.
     */
    private var visit: Visit? = null
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult, which uses it to
     * recognise its own answers.
     */
    private val PERMISSIONS_REQUEST_ALL = 1988
    /**
     * Forwarded to VisitInfoActivity as the EXTERNAL_BILLING extra.
     */
    private var externalBilling: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_symptoms)
        setSupportActionBar(findViewById(R.id.toolbar))
        currentCardViewModel =
                ViewModelProvider(viewModelStore, App.injectCurrentCardViewModelFactory()).get(CurrentCardViewModel::class.java)
        // The compound view wraps a Spinner, and the adapter and listener are attached to that
        // inner spinner.
        spinnerChiefComplaint =
                findViewById<CustomCompoundSpinner>(R.id.compoundComplaintSpinner).spinner
        // Each touch event calls performClick, and its result is returned as the consumed flag, so
        // a touch opens the dropdown directly.
        spinnerChiefComplaint.setOnTouchListener { v: View?, event: MotionEvent? ->
            spinnerChiefComplaint.performClick() }
        // Only the presence of the key is checked, so an extra holding false still sets
        // externalBilling to true.
        val isExternal = intent?.extras?.containsKey("EXTERNAL_BILLING")
        if (isExternal!!) {
            externalBilling = true
        }
        visit = intent?.extras?.getSerializable("VISIT") as? Visit
        // Asks up front for whichever of camera and audio is missing; the answer arrives in
        // onRequestPermissionsResult, and the btnCall click checks again without prompting.
        checkAndRequestPermissions()
        progressBar = findViewById(R.id.indeterminateBar)
        progressBar.visibility = View.VISIBLE
        // Set before the adapter arrives asynchronously, so the first selection callback after
        // loading already reaches onItemSelected.
        spinnerChiefComplaint.onItemSelectedListener = this
        setSupportActionBar(findViewById(R.id.toolbar))
        // Home and up are hidden, so the visible Cancel label and the back key are the ways out,
        // and both lead to the confirmation in onBackPressed.
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val txtPractice: RobotoTextview = findViewById(R.id.txtPractice)
        txtPractice.text = visit?.practiceName
        getVisitCost()
        populateComplaintsSpinner()
        val txtCancel: RobotoTextview = findViewById(R.id.txtCancel)
        txtCancel.setOnClickListener {
            onBackPressed()
        }
        // Hidden until populateComplaintsSpinner finishes, so no complaint can be submitted before
        // the list exists.
        findViewById<Button>(R.id.btnCall).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnCall).isEnabled = false
        findViewById<Button>(R.id.btnCall).setOnClickListener {
            // Uses the check that does not prompt; if either permission is still missing, the
            // settings dialog is shown instead of updating the visit.
            if (checkAndRequestPermissions1()) {
                progressBar.visibility = View.VISIBLE
                findViewById<Button>(R.id.btnCall).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btnCall).isEnabled = false
                // The id is narrowed from Long to Int, so a complaint id of 42L is stored as 42.
                visit?.primaryComplaintId = selectedComplaint?.primaryComplaintId?.toInt()
                visit?.primaryComplaintName = selectedComplaint?.value
                // Both buttons are disabled before this call so a double tap cannot send two
                // updates. On error the failure is logged and the button is shown again.
                disposable.add(symptomsViewModel.updateVisit(visit!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The visit emitted by updateVisit is passed on, not the local copy.
                        val intent = Intent(this, VisitInfoActivity::class.java)
                        intent.putExtra("VISIT", it)
                        if (externalBilling) {
                            intent.putExtra("EXTERNAL_BILLING", true)
                        }
                        startActivity(intent)
                        // Finishing here means going back from VisitInfoActivity does not return
                        // to this screen.
                        finish()
                    }, {
                        Timber.d(it)
                        findViewById<Button>(R.id.btnCall).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btnCall).isEnabled = true
                        progressBar.visibility = View.GONE
                    })
                )
            } else {
                onPermissionsDenied()
            }
        }
        var txtCancela = findViewById<RobotoTextview>(R.id.txtCancel)
        // Labels are looked up in App.hashMap using the resource string as the key; these two are
        // upper-cased.
        txtCancela.setText(App.hashMap?.get(resources.getString(R.string.cancelVisit)).toString().uppercase())
        var txtPractic = findViewById<RobotoTextview>(R.id.textViewPractice)
        txtPractic.setText(App.hashMap?.get(resources.getString(R.string.practiceNew)).toString().uppercase())

        var txtTitl = findViewById<OpenSansTextView>(R.id.txtTitle)
        // The cast to CharSequence? lets a missing entry become null, and setting null text leaves
        // the view empty.
        txtTitl.text = (App.hashMap?.get(resources.getString(R.string.visitDetails)) as CharSequence?)

        var textVieTitl = findViewById<CustomCompoundSpinner>(R.id.compoundComplaintSpinner)
        textVieTitl.textViewTitle.text = (App.hashMap?.get(resources.getString(R.string.cHIEFCOMPLAINT)) as CharSequence?)

        var btnCal =  findViewById<Button>(R.id.btnCall)
        btnCal.text = (App.hashMap?.get(resources.getString(R.string.continueNew)) as CharSequence?)
    }


    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // The first non-granted result stops the loop and shows the settings dialog; only when
        // every result is granted is the superclass called.
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
            if (grantResults.isNotEmpty()) {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied()
                        return
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied()
                        return
                    }
                }
                onPermissionsDenied()
            }
        } else if (requestCode == PERMISSIONS_REQUEST_ALL) {
            EventBus.getDefault().post(PermissiosnReceivedOnActivity())
        } else {
            // Any other request code also shows the denial dialog.
            onPermissionsDenied()
        }
    }

    /**
     * Non-cancelable dialog whose positive button opens this app's details page in system settings
     * so permissions can be granted there; the negative button only dismisses it.
     */
    private fun onPermissionsDenied() {
        val builder = AlertDialog
                .Builder(this)
                .setTitle(App.hashMap?.get(resources.getString(R.string.info)) as CharSequence?)
                .setMessage(App.hashMap?.get(resources.getString(R.string.permissionisnotenabled)) as CharSequence?)
                .setCancelable(false)
                .setPositiveButton(App.hashMap?.get(resources.getString(R.string.okayTamp)) as CharSequence?) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    val openSettingsIntent = Intent()
                    openSettingsIntent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                    openSettingsIntent.data =
                            Uri.fromParts("package", this.packageName, null)
                    startActivity(openSettingsIntent)
                }
                .setNegativeButton(App.hashMap?.get(resources.getString(R.string.cancel)) as CharSequence?) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()
        builder.show()
    }

    /**
     * Returns true when camera and audio are both granted; otherwise requests only the missing
     * ones and returns false. onCreate ignores the return value.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val neededPermissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            neededPermissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            neededPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        // For example, with camera granted and audio denied, the request array holds only
        // RECORD_AUDIO.
        if (neededPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    neededPermissions.toTypedArray(),
                    PERMISSIONS_REQUEST_ALL
            )
            return false
        }
        return true
    }

    // Same check as checkAndRequestPermissions, but without requesting anything
    private fun checkAndRequestPermissions1(): Boolean {
        val neededPermissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            neededPermissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            neededPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        return neededPermissions.isEmpty()
    }

    /**
     * Fetches the cost for the visit's practiceId, or for 0 when there is no visit. Because retry
     * sits downstream of subscribeOn, each retry resubscribes the whole chain, giving up to three
     * attempts in total.
     */
    private fun getVisitCost() {
        disposable.add(
                symptomsViewModel.getVisitCostByPracticeId(visit?.practiceId ?: 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe(
                                { visitCost ->
                                    findViewById<RobotoTextview>(R.id.txtVisitCost).text =
                                        App.hashMap?.get(resources.getString(R.string.patientresponsibility)) as CharSequence?
                                },
                                {
                                }
                        )
        )
    }

    /**
     * Shows the progress bar and hides btnCall until the complaint list or an error arrives, then
     * loads complaints from the local database through the view model.
     */
    private fun populateComplaintsSpinner() {
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnCall).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnCall).isEnabled = false
        disposable.add(
                symptomsViewModel.getComplaintsFromDb()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { complaintList ->
                                    findViewById<Button>(R.id.btnCall).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.btnCall).isEnabled = true
                                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                                            View.GONE
                                    // Stored before the adapter is attached so that
                                    // onItemSelected, fired by the adapter, can index into it.
                                    this.complaintList = complaintList
                                    val adapter = ArrayAdapter(
                                            this,
                                            R.layout.new_simple_spinner_dropdown_item,
                                            complaintList
                                    )
                                    spinnerChiefComplaint.adapter = adapter
                                    // For a visit that already has an appointment and a complaint,
                                    // the stored id is compared as a Long with each list entry,
                                    // and the spinner moves to every match, so the last match
                                    // wins. For example, an id of 7 selects the entry whose
                                    // primaryComplaintId is 7L. If nothing matches, no explicit
                                    // selection is made.
                                    if (visit!!.appointmentId != null && visit!!.primaryComplaintId != null) {
                                        val complaint = Complaint(
                                                0,
                                                visit!!.primaryComplaintId!!.toLong(),
                                                0
                                        )
                                        println("========= complaint s : ${visit!!.primaryComplaintId!!.toLong()}")
                                        println("========= complaint : ${complaint}")

                                        for(s in complaintList.indices)
                                        {
                                            if  (complaintList[s].primaryComplaintId ==  visit!!.primaryComplaintId!!.toLong()){
                                                println("========= complaint id : ${complaintList[s].primaryComplaintId} - ${visit!!.primaryComplaintId}")
                                                println("========= complaint sele : ${s}")
                                                spinnerChiefComplaint.setSelection(s)
                                            }
                                        }
                                    } else {
                                        // Otherwise the first complaint is selected immediately,
                                        // so selectedComplaint is set even before onItemSelected
                                        // fires; this step needs a non-empty list.
                                        selectedComplaint = complaintList[0]
                                        spinnerChiefComplaint.setSelection(0)
                                    }
                                },
                                {
                                    // On failure btnCall is shown and enabled again and an info
                                    // dialog is displayed, so the screen stays usable.
                                    findViewById<Button>(R.id.btnCall).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.btnCall).isEnabled = true
                                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                                            View.GONE
                                    val builder = AlertDialog
                                            .Builder(this)
                                            .setTitle(App.hashMap?.get(resources.getString(R.string.info)) as CharSequence?)
                                            .setMessage(App.hashMap?.get(resources.getString(R.string.somethingwentwrong)) as CharSequence)
                                            .setPositiveButton(App.hashMap?.get(resources.getString(R.string.okayTamp)) as CharSequence) { dialogInterface, _ ->
                                                dialogInterface.cancel()
                                            }
                                            .create()
                                    builder.show()
                                }
                        )
        )
    }
    /**
     * The spinner position maps directly to an index in complaintList.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, i: Int, l: Long) {
        this.selectedComplaint = complaintList?.get(i)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
        // With nothing selected, the first complaint is used.
        this.selectedComplaint = complaintList?.get(0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home item goes through the same cancel confirmation as the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Adds an isRunning marker to the saved state before the superclass stores the rest.
        outState.putString("isRunning", "symptons")
        super.onSaveInstanceState(outState)
    }

    /**
     * Back does not leave right away; a non-cancelable dialog asks first. "No" keeps the screen.
     * "Yes" disables btnCall, cancels the visit, and finishes only after that succeeds.
     */
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(App.hashMap?.get(resources.getString(R.string.info)) as CharSequence)
                .setMessage(App.hashMap?.get(resources.getString(R.string.areyousureyouwanttocancelthisvisit)) as CharSequence?)
                .setCancelable(false)
                .setNegativeButton(App.hashMap?.get(resources.getString(R.string.no)) as CharSequence?) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .setPositiveButton(App.hashMap?.get(resources.getString(R.string.yes)) as CharSequence?) { dialogInterface, _ ->
                    findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnCall).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.btnCall).isEnabled = false
                    dialogInterface.dismiss()
                    disposable.add(
                            currentCardViewModel.cancelVisit(visit!!)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        this@SymptomsActivity.finish()
                                    }, {
                                        // If cancellation fails, the screen stays open, btnCall is
                                        // restored and an info dialog is shown.
                                        findViewById<Button>(R.id.btnCall).visibility = View.VISIBLE
                                        findViewById<Button>(R.id.btnCall).isEnabled = true
                                        findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
                                                View.GONE
                                        val builder = AlertDialog
                                                .Builder(this)
                                                .setTitle(App.hashMap?.get(resources.getString(R.string.info)) as CharSequence)
                                                .setMessage(App.hashMap?.get("Somethingwentwrong") as CharSequence)
                                                .setPositiveButton(App.hashMap?.get(resources.getString(R.string.okayTamp)) as CharSequence) { dialogInterface, _ ->
                                                    dialogInterface.cancel()
                                                }
                                                .create()
                                        builder.show()
                                    })
                    )
                }
                .create()
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing after super.onDestroy stops pending update, cost, complaint and cancel
        // callbacks from touching views once the activity is gone.
        disposable.dispose()
    }
}
