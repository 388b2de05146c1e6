/*
 * Runs the clinician step of patient registration, and also edits the clinician later when opened
 * in edit mode. onCreate sets the static labels at once but defers all wiring until the parent's
 * provider list loads. The user then picks a practice from a code search (practiceAdapter's
 * selectedPractice) or types physician details. saveData calls validateData, which writes the
 * choice into userParent, then either moves to the next registration screen or sends userParent
 * through ParentInfoViewModel.updateUser. Every Rx subscription goes into one CompositeDisposable,
 * which onDestroy disposes.
 */
package com.renrovel.anytimetelemedicine.view.patient.registration

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.OnTouchListener
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.SearchPractice
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.PracticeSearchAdapter
import com.renrovel.anytimetelemedicine.view.patient.children.EditPatientActivity
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.renrovel.anytimetelemedicine.viewmodel.ProviderListViewModel
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Relies on the companion's editSearchPractice being assigned in onCreate before
 * setupEtSearchPractice and yesPracticeChecked use it.
 */
class RegClinicianActivity : AppCompatActivity() {

    /**
     * Collects the provider load, practice searches and user updates so onDestroy can dispose them
     * all at once.
     */
    private val disposable = CompositeDisposable()
    /**
     * Built straight from App's factory rather than through ViewModelProvider, unlike
     * parentInfoViewModel.
     */
    private val providerListViewModel: ProviderListViewModel =
        App.injectProviderListViewModelFactory()
    /**
     * Starts empty and is replaced by the "user_parent" extra when present; validateData writes
     * the clinician choice into it before it is saved or passed on.
     */
    private var userParent: UserParent = UserParent()
    /**
     * Only used to delay finish() for 1500 ms after a successful edit-mode save, so the Snackbar
     * can be seen.
     */
    private var handler: Handler = Handler()
    /**
     * Holds the parent's existing providers and is given to PracticeSearchAdapter with them.
     */
    private lateinit var myPractices: MutableList<ProviderDisplayModel>
    private lateinit var parentInfoViewModel: ParentInfoViewModel
    private lateinit var spinnerClinicianState: Spinner
    lateinit var practiceAdapter: PracticeSearchAdapter

    /**
     * Stays false until the provider load succeeds and reads "is_edit_mode". It chooses between
     * saving through the API and moving on to the next registration screen.
     */
    var isEditMode: Boolean = false
    lateinit var txtTitle: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reg_clinician)
        txtTitle = findViewById(R.id.txtTitle)
        // The App.NoProgress extra hides the top progress bar; without it the bar is shown.
        if (intent.getBooleanExtra(App.NoProgress, false))
            findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE else findViewById<ProgressBar>(
            R.id.pBar
        ).visibility = View.VISIBLE
        editSearchPractice = findViewById(R.id.editSearchPractice)
        // Marks this screen as step 2 in the registration stepper.
        findViewById<CustomCompoundStepper>(R.id.stepper).currentActiveStep = 2
        App.FlagSearch = 1
        parentInfoViewModel =
            ViewModelProvider(viewModelStore, App.injectParentInfoViewModelFactory())
                .get(ParentInfoViewModel::class.java)
        // Labels come from App.hashMap, keyed by the resource string, so the shown text is
        // whatever the map holds for that key.
        findViewById<TextView>(R.id.searchPracticeTitle).text =
            App.hashMap.get(resources.getString(R.string.practiceCodeLabel))
        findViewById<TextView>(R.id.searchPracticeTitle).visibility = View.VISIBLE
        // Nearly all view wiring waits for the parent's provider list to load, because
        // practiceAdapter and spinnerClinicianState are lateinit and first assigned inside this
        // success callback. If the call fails, the error handler shows the error message and the
        // screen stays unwired.
        disposable.add(
            providerListViewModel
                .getUserParentProviders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { providers ->
                        for (provider in providers)
                            // Every provider the parent already has is flagged existingProvider
                            // before the list reaches the adapter.
                            provider.existingProvider = true
                        myPractices = providers as MutableList<ProviderDisplayModel>
                        val list = ArrayList<ProviderDisplayModel>()
                        // The adapter starts with an empty search result; it only fills when the
                        // search field's watcher calls replaceData.
                        practiceAdapter = PracticeSearchAdapter(list, this, parentInfoViewModel, myPractices)
                        // On every full data refresh in registration mode, a chosen practice locks
                        // the search field and both answer layouts. This keeps the user from
                        // changing the selection afterwards; edit mode skips the lock.
                        practiceAdapter.registerAdapterDataObserver(object:
                            RecyclerView.AdapterDataObserver() {
                            override fun onChanged() {
                                if (!isEditMode)
                                if (practiceAdapter.selectedPractice != null) {
                                    editSearchPractice.isEnabled = false
                                    findViewById<ConstraintLayout>(R.id.constraintYesPractice).isEnabled = false
                                    findViewById<ConstraintLayout>(R.id.constraintNoPractice).isEnabled = false
                                }
                            }
                        })
                        spinnerClinicianState = findViewById(R.id.parentInfoSpinnerPediatricianState)
                        // Runs for every touch event delivered to the spinner and returns
                        // performClick's result as whether the event was consumed.
                        spinnerClinicianState.setOnTouchListener(
                            OnTouchListener { v, event ->
                                spinnerClinicianState.performClick()
                            })
                        // The extra is optional; without it userParent stays the empty default.
                        if (intent.hasExtra("user_parent")) {
                            userParent = intent.getSerializableExtra("user_parent") as UserParent
                        }
                        isEditMode = intent.getBooleanExtra("is_edit_mode", false)
                        // These setup calls must come after practiceAdapter and
                        // spinnerClinicianState are assigned above, since they read both lateinit
                        // fields.
                        setupEtSearchPractice()
                        setupRadioListeners()
                        setupClinicianStateSpinner()
                        setupRecyclerView()
                        // Both answer layouts and the physician fields start hidden and only
                        // appear once a radio button is checked or populateData runs.
                        findViewById<ConstraintLayout>(R.id.constraintYesPractice).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.constraintNoPractice).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.viewPhysicianFields).visibility =
                            View.GONE
                        findViewById<ImageButton>(R.id.registrationFab).setOnClickListener {
                            saveData()
                        }
                        findViewById<Button>(R.id.bSave).setOnClickListener { saveData() }
                        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
                            previousStep()
                        }
                        // Edit mode swaps to the save/close chrome and fills the form from
                        // userParent. Registration mode instead offers a close button that asks
                        // before skipping.
                        if (isEditMode) {
                            setNotRegistrationMode()
                            populateData()
                        } else {
                            findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.bClose).setOnClickListener {
                                // Confirming the skip opens PatientActivity and finishes this
                                // screen, leaving this step unsaved.
                                AlertDialog.Builder(this)
                                    .setTitle(App.hashMap.get(resources.getString(R.string.info)))
                                    .setMessage(
                                        App.hashMap.get(resources.getString(R.string.areyousureyouwanttoskipthisstep))
                                    )
                                    .setPositiveButton(App.hashMap.get(resources.getString(R.string.yes))) { _, _ ->
                                        startActivity(
                                            Intent(
                                                this,
                                                PatientActivity::class.java
                                            )
                                        )
                                        finish()
                                    }
                                    .setNegativeButton(App.hashMap.get(resources.getString(R.string.no))) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .create()
                                    .show()
                            }
                            // In registration mode userParent is sent to updateUser right after
                            // loading. With allowProgression false, neither success nor failure
                            // changes the UI, and hideFooter is not called because isEditMode is
                            // false.
                            saveDataToApi(false)
                        }
                    },
                    { showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!) })
        )


        // Title and section header are uppercased with the device's default locale.
        val s = App.hashMap.get(resources.getString(R.string.registration)).toString().uppercase(Locale.getDefault())

        txtTitle.text = s
        findViewById<OpenSansTextView>(R.id.txtTitleSection).text =
            App.hashMap.get(resources.getString(R.string.clinician)).toString().uppercase(Locale.getDefault())
        findViewById<RobotoTextview>(R.id.txtDoYouHavePractice).text =
            App.hashMap.get(resources.getString(R.string.practiceCodeQuery))
        findViewById<RadioButton>(R.id.radioYesPractice).text =
            App.hashMap.get(resources.getString(R.string.yes)).toString().uppercase(Locale.getDefault())
        findViewById<RadioButton>(R.id.radioNoPractice).text =
            App.hashMap.get(resources.getString(R.string.no)).toString().uppercase(Locale.getDefault())
        findViewById<TextView>(R.id.parentInfoTxtPediatrician).text =
            App.hashMap.get(resources.getString(R.string.donothaveapracticecode))

        findViewById<TextView>(R.id.parentInfoTxtPediatrician1).text =
            App.hashMap.get(resources.getString(R.string.wouldliketoseealistofavailable))

        findViewById<EditText>(R.id.editSearchPractice).hint =
            App.hashMap.get(resources.getString(R.string.searchbyPracticeCode))
    }

    /**
     * Turns the registration layout into a stand-alone edit screen. It hides the stepper, back
     * button, floating button and bottom footer, and shows the in-scroll footer. Its close button
     * just finishes, with no confirmation.
     */
    private fun setNotRegistrationMode() {
        txtTitle.text =
            App.hashMap.get(resources.getString(R.string.practicenew))!!
        findViewById<OpenSansTextView>(R.id.txtTitleSection).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.footer).visibility = View.GONE
        findViewById<ImageButton>(R.id.backButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.registrationFab).visibility = View.GONE
        findViewById<CustomCompoundStepper>(R.id.stepper).visibility = View.GONE
        findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.bClose).setOnClickListener { finish() }
    }


    /**
     * Goes back to ParentInfoActivity with the current userParent, which holds whatever
     * validateData last wrote, and closes this screen.
     */
    private fun previousStep() {
        startActivity(
            Intent(this, ParentInfoActivity::class.java)
                .putExtra("user_parent", userParent)
        )
        finish()
    }

    /**
     * Validation runs first and has already copied the choice into userParent when it returns
     * true.
     */
    private fun saveData() {
        if (!validateData()) return

        if (isEditMode) {
            // Call api update
            saveDataToApi(true)
        } else {
            // isInsurance is a companion field, so its value is shared by every instance of this
            // activity and defaults to true.
            if (isInsurance)
            {
                // The insurance path passes userParent on and finishes this screen.
                val intent = Intent(this, NewInsuranceActivity::class.java)
                intent.putExtra("user_parent", userParent)
                startActivity(
                    intent
                )

                finish()
            } else {
                // The patient path passes only REG_MODE and does not finish, so this screen stays
                // on the back stack.
                val intent = Intent(this, EditPatientActivity::class.java)
                intent.putExtra("REG_MODE", true)
                startActivity(intent)
            }
        }
    }

    /**
     * Sends userParent through updateUser. allowProgression decides whether the outcome is shown:
     * true shows a Snackbar and finishes after 1500 ms on success, or restores the footers on
     * failure. false leaves the screen as it is.
     */
    private fun saveDataToApi(allowProgression: Boolean) {
        // Edit mode swaps the footers for the progress bar before the request; failure with
        // allowProgression restores them.
        if (isEditMode) hideFooter(true)

        disposable.add(
            parentInfoViewModel
                .updateUser(userParent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { _ ->
                        // update success
                        if (allowProgression) {
                            // On success only the progress bar is hidden; the footers stay hidden
                            // because the screen finishes shortly after.
                            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                            Snackbar.make(
                                findViewById<ConstraintLayout>(R.id.footer),
                                App.hashMap.get(resources.getString(R.string.dataSaved))!!,
                                Snackbar.LENGTH_LONG
                            ).show()
                            handler.postDelayed({
                                finish()
                            }, 1500)
                        }
                    },
                    { _ ->
                        // Update failure
                        if (allowProgression) hideFooter(false)
                    }
                )
        )
    }

    /**
     * Toggles between the indeterminate progress bar and both footers, so exactly one of the two
     * is visible.
     */
    private fun hideFooter(hide: Boolean) {
        if (hide) {
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.footer).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.footer).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.VISIBLE
        }
    }

    /**
     * Returns false and shows a message at the first missing answer. It returns true only after
     * writing the chosen practice or physician into userParent.
     */
    private fun validateData(): Boolean {
        // These five fields are cleared first so only the chosen branch's values survive. For
        // example, after picking a practice, physicianName, practiceName and practiceCity stay "".
        // practiceState is not cleared here; the spinner listener sets it.
        userParent.practiceId = 0
        userParent.primaryPhysician = ""
        userParent.physicianName = ""
        userParent.practiceName = ""
        userParent.practiceCity = ""

        // A RadioGroup reports -1 when no button is checked.
        if (findViewById<RadioGroup>(R.id.practiceRadioGroup).checkedRadioButtonId == -1) {
            showMessage(App.hashMap.get(resources.getString(R.string.cliniciansection)) as String)
            return false
        }

        if (findViewById<RadioGroup>(R.id.practiceRadioGroup).checkedRadioButtonId ==
            R.id.radioYesPractice
        ) {
            if (practiceAdapter.selectedPractice == null) {
                showMessage(
                    App.hashMap.get(getString(R.string.select_your_practice)) as String?
                        ?: ""
                )
                return false
            } else {
                // A picked practice sets practiceId from its providerId and primaryPhysician from
                // its clinicianUserId.
                practiceAdapter.selectedPractice?.let {
                    userParent.practiceId = it.providerId
                    userParent.primaryPhysician = it.clinicianUserId
                }
            }
        } else if (findViewById<RadioGroup>(R.id.practiceRadioGroup).checkedRadioButtonId ==
            R.id.radioNoPractice
        ) {
            // With no practice code, the physician question must also be answered. Answering "no"
            // returns true with all five fields cleared and practiceId 0.
            if (findViewById<RadioGroup>(R.id.radioGroupPhysician).checkedRadioButtonId == -1) {
                showMessage(App.hashMap.get(resources.getString(R.string.cliniciansection)) as String)
                return false
            } else if (findViewById<RadioGroup>(R.id.radioGroupPhysician).checkedRadioButtonId
                == R.id.radioYesPediatrician
            ) {
                // The three fields are checked in order name, practice name, city, and only the
                // first blank one is reported.
                if (findViewById<EditText>(R.id.parentInfoEditPediatricianName)
                        .text.isBlank()
                ) {
                    showMessage(App.hashMap.get(resources.getString(R.string.enteryourprimaryclinician)) as String)
                    findViewById<EditText>(R.id.parentInfoEditPediatricianName).requestFocus()
                    return false
                } else if (findViewById<EditText>(R.id.parentInfoEditPracticeName)
                        .text.isBlank()
                ) {
                    showMessage(App.hashMap.get(resources.getString(R.string.enteryourclinician)) as String)
                    findViewById<EditText>(R.id.parentInfoEditPracticeName).requestFocus()
                    return false
                } else if (findViewById<EditText>(R.id.parentInfoEditPediatricianCity)
                        .text.isBlank()) {
                    showMessage(App.hashMap.get(resources.getString(R.string.enteryourclinician)) as String)
                    findViewById<TextView>(R.id.parentInfoTxtPediatricianCity).requestFocus()
                    return false
                } else {
                    // Values are stored trimmed, so " Smith " is saved as "Smith".
                    userParent.physicianName = findViewById<EditText>(
                        R.id.parentInfoEditPediatricianName
                    ).text.toString().trim()
                    userParent.practiceName = findViewById<EditText>(
                        R.id.parentInfoEditPracticeName
                    ).text.toString().trim()
                    userParent.practiceCity = findViewById<EditText>(
                        R.id.parentInfoEditPediatricianCity
                    ).text.toString().trim()
                }
            }
        }

        return true
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.searchPracticeRecycler).adapter =
            practiceAdapter
        findViewById<RecyclerView>(R.id.searchPracticeRecycler).layoutManager =
            LinearLayoutManager(this)
    }

    /**
     * Fills the state spinner from the state_names array. It copies the selected entry's text into
     * userParent.practiceState on every selection, including the first one the spinner reports
     * once its adapter is set.
     */
    private fun setupClinicianStateSpinner() {
        // Create an ArrayAdapter using the string array and a spinner item layout
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.state_names,
            R.layout.new_simple_spinner_dropdown_item
        )

        // Apply the adapter to the spinner
        spinnerClinicianState.adapter = adapter

        // Reads selectedItem rather than position, so practiceState holds the state's display
        // name.
        spinnerClinicianState.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    userParent.practiceState = spinnerClinicianState.selectedItem.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // do nothing
                }
            }
    }

    /**
     * Both groups only change visibility through these listeners. The practice listener opens the
     * search or the physician section; the physician listener shows or hides the name, practice
     * and city fields.
     */
    private fun setupRadioListeners() {
        // Add listeners to radio groups
        findViewById<RadioGroup>(R.id.practiceRadioGroup).setOnCheckedChangeListener { _, checkId ->
            if (checkId == R.id.radioYesPractice)
                yesPracticeChecked()
            else if (checkId == R.id.radioNoPractice)
                noPracticeChecked()
        }

        // The default "no" is checked before the physician listener is registered, so
        // noPediatricianChecked does not run here; the fields are hidden later in onCreate
        // instead.
        findViewById<RadioButton>(R.id.radioNoPediatrician)
            .isChecked = true

        findViewById<RadioGroup>(R.id.radioGroupPhysician).setOnCheckedChangeListener { _, checkId ->
            if (checkId == R.id.radioYesPediatrician)
                yesPediatricianChecked()
            else if (checkId == R.id.radioNoPediatrician)
                noPediatricianChecked()
        }
    }

    private fun noPediatricianChecked() {
        findViewById<ConstraintLayout>(R.id.viewPhysicianFields).visibility = View.GONE
    }

    private fun yesPediatricianChecked() {
        findViewById<ConstraintLayout>(R.id.viewPhysicianFields).visibility = View.VISIBLE
    }

    /**
     * Answering "no" to the practice code question shows the physician question in place of the
     * search.
     */
    private fun noPracticeChecked() {
        // Hide the searchPractice layout and show the pediatrician info
        findViewById<ConstraintLayout>(R.id.constraintYesPractice)
            .visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.constraintNoPractice)
            .visibility = View.VISIBLE
    }

    /**
     * Answering "yes" shows the search, focuses the code field and asks for the soft keyboard.
     */
    private fun yesPracticeChecked() {
        // Hide the pediatrician layout and show the searchPractice recyclerView
        findViewById<ConstraintLayout>(R.id.constraintYesPractice)
            .visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintNoPractice)
            .visibility = View.GONE
        editSearchPractice.requestFocus()
        val imgr: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imgr.showSoftInput(
            editSearchPractice,
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    /**
     * Only acts when practiceId is 0. Then "no practice" is checked, and the physician answer
     * follows practiceName: empty or null means "no"; otherwise the saved name, practice, city and
     * state are filled in. A nonzero practiceId leaves both radio groups as they are.
     */
    private fun populateData() {
        if (userParent.practiceId == 0) {
            findViewById<RadioGroup>(R.id.practiceRadioGroup)
                .check(R.id.radioNoPractice)
            noPracticeChecked()
            // practiceName alone decides the physician answer; physicianName is not checked.
            if (userParent.practiceName == null || userParent.practiceName == "") {
                findViewById<RadioGroup>(R.id.radioGroupPhysician)
                    .check(R.id.radioNoPediatrician)
                noPediatricianChecked()
            } else {
                findViewById<RadioGroup>(R.id.radioGroupPhysician)
                    .check(R.id.radioYesPediatrician)
                yesPediatricianChecked()
                // Populate EditText fields
                findViewById<EditText>(R.id.parentInfoEditPediatricianName)
                    .setText(userParent.physicianName)
                findViewById<EditText>(R.id.parentInfoEditPracticeName)
                    .setText(userParent.practiceName)
                findViewById<EditText>(R.id.parentInfoEditPediatricianCity)
                    .setText(userParent.practiceCity)
                spinnerClinicianState.setSelection(getIndex(spinnerClinicianState, userParent.practiceState!!))
            }
        }
    }

    /**
     * Case-insensitive match of each entry's text against myString. For example, "texas" finds
     * "Texas" at its index. With no match it returns 0, selecting the first entry.
     */
    private fun getIndex(spinner: Spinner, myString: String): Int {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                return i
            }
        }

        return 0
    }

    /**
     * Every text change either clears the results (blank text) or starts a new practice code
     * search. Results from each search replace the adapter's data when they arrive.
     */
    private fun setupEtSearchPractice() {
        editSearchPractice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank or whitespace-only code empties the list and shows the practice code
                // hint again without calling the API.
                if (s != null && s.isBlank()) {
                    findViewById<TextView>(R.id.searchPracticeTitle).text =
                        App.hashMap.get(resources.getString(R.string.practiceCodeLabel))
                    findViewById<TextView>(R.id.searchPracticeTitle).visibility = View.VISIBLE
                    // Clear recycler (empty data set)
                    val list = ArrayList<ProviderDisplayModel>()
                    practiceAdapter.replaceData(list)
                } else {
                    // The request carries the current time in UTC, formatted year-month-day, 'T',
                    // hour:minute, then a literal Z.
                    val timeZone = TimeZone.getTimeZone("UTC")
                    val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
                    simpleDateFormat.timeZone = timeZone
                    // Uses the typed text as the code and App.LanguageId, with the final flag
                    // fixed to true.
                    val searchPractice =
                        SearchPractice(s.toString(),
                            simpleDateFormat.format(Date()),
                            App.LanguageId,
                            true)
                    disposable.add(
                        parentInfoViewModel
                            .getPracticeByCode(searchPractice)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { list ->
                                    practiceAdapter.replaceData(list)
                                    // Found practices hide the title and scroll the page down
                                    // toward the results; an empty list shows the not-found text
                                    // instead.
                                    if (list.isNotEmpty()) {
                                        findViewById<TextView>(R.id.searchPracticeTitle).text =
                                            ""
                                        findViewById<TextView>(R.id.searchPracticeTitle).visibility =
                                            View.GONE
                                        findViewById<ScrollView>(R.id.scrollView)
                                            .smoothScrollTo(
                                                0,
                                                findViewById<ScrollView>(R.id.scrollView).bottom
                                            )
                                    } else {
                                        findViewById<TextView>(R.id.searchPracticeTitle).text =
                                            App.hashMap.get(resources.getString(R.string.practiceNotFound))
                                        findViewById<TextView>(R.id.searchPracticeTitle).visibility =
                                            View.VISIBLE
                                    }
                                },
                                {}
                            )
                    )
                }
            }
        })
    }

    /**
     * Shows value in an info dialog with a single OK button that dismisses it; the dialog is only
     * built when applicationContext is non-null.
     */
    private fun showMessage(value: String) {
        if (applicationContext != null) {
            AlertDialog.Builder(this)
                .setTitle(App.hashMap.get(resources.getString(R.string.info)))
                .setMessage(value)
                .setPositiveButton(App.hashMap.get(resources.getString(R.string.okayNew))) { dialog, which ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    /**
     * Both fields are static, so they outlive a single activity instance and are shared by every
     * instance.
     */
    companion object {
        var isInsurance: Boolean = true

        lateinit var editSearchPractice: EditText
    }

    /**
     * Disposing before super.onDestroy stops pending loads, searches and updates from touching
     * this screen's views after it is destroyed.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }
}
