/*
 * Collects a parent's profile, clinician and insurance details on one form, checks them, and, once
 * the user accepts a terms dialog, sends them through the view model and opens the patient screen.
 * onCreate first wires the two radio groups that switch between the practice-search section and
 * the manual clinician section. It then loads the parent's existing providers, and only when that
 * load ends does it set up the search adapter, search box, save button, spinners and insurance
 * switch. Every value ends up in the shared userParent object: spinner listeners write state
 * fields as selections change, and each check writes its own section before the save request. All
 * Rx subscriptions go into one CompositeDisposable, which is disposed in onDestroy.
 */
package com.renrovel.anytimetelemedicine.view.patient

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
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
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.isName
import com.renrovel.anytimetelemedicine.util.isValidPhone
import com.renrovel.anytimetelemedicine.util.validateDateLowerOrEqualThanToday
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

import timber.log.Timber

/**
 * Acts as its own listener for the residence state spinner through onItemSelected below; the
 * pediatrician state spinner uses a separate anonymous listener.
 */
class ParentInfoActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Created in onCreate before the provider load starts, so the search adapter and the search
     * watcher can both be given it.
     */
    lateinit var parentInfoViewModel: ParentInfoViewModel

    /**
     * Assigned only inside the provider-load callback. The save button's listener is set in that
     * same callback, so validatePediatricianFields cannot reach this field before it exists.
     */
    lateinit var practiceAdapter: PracticeSearchAdapter

    /**
     * The one payload for the save request. Spinner callbacks write state fields into it as
     * selections change, and the validation and fetch steps fill in the other sections before
     * updateUser sends it.
     */
    private var userParent: UserParent = UserParent()

    /**
     * Created empty after the providers load; only its practiceId is ever set, once on each save.
     */
    private lateinit var user: User

    /**
     * The parent's existing providers, each flagged existingProvider = true before the list
     * reaches the adapter.
     */
    private lateinit var myPractices: MutableList<ProviderDisplayModel>

    private lateinit var radioGroupHavePractociCode: RadioGroup

    /**
     * Holds every subscription this screen makes, including one for each search keystroke, so
     * onDestroy can drop them all together.
     */
    var disposable = CompositeDisposable()

    /**
     * Copied into user.practiceId on each save attempt that passes all three checks.
     */
    private var defaultPracticeId: String = "5"

    /**
     * Resolved from App when the activity is constructed, before onCreate runs, and used only for
     * the first provider load.
     */
    private val providerListViewModel = App.injectProviderListViewModelFactory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_info)

        setSupportActionBar(findViewById(R.id.toolbar))

        val factory = App.injectParentInfoViewModelFactory()

        // Kept in a field because validatePediatricianFields reads its checked id to decide which
        // clinician section to check.
        radioGroupHavePractociCode = findViewById(R.id.radioGroupPracticeCode)

        // Yes shows the practice-code search and hides the no-code section, and No does the
        // reverse, so after either choice only one of the two sections is visible.
        radioGroupHavePractociCode.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioYesPractice -> {
                    findViewById<ConstraintLayout>(R.id.viewSearchPractice).visibility =
                        View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.viewDontYouHavePracticeCode).visibility =
                        View.GONE
                }
                R.id.radioNoPractice -> {
                    findViewById<ConstraintLayout>(R.id.viewDontYouHavePracticeCode).visibility =
                        View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.viewSearchPractice).visibility =
                        View.GONE
                }
            }
        }

        // Shows the manual clinician fields only for Yes; validatePediatricianFields checks those
        // fields only under the same choice.
        findViewById<RadioGroup>(R.id.radioGroupPhysician).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioYesPediatrician -> findViewById<ConstraintLayout>(R.id.viewPhysicianFields).visibility = View.VISIBLE
                R.id.radioNoPediatrician -> findViewById<ConstraintLayout>(R.id.viewPhysicianFields).visibility = View.GONE
            }
        }

        // Scoped to this activity's viewModelStore, so the same instance survives configuration
        // changes of this screen.
        parentInfoViewModel =
            ViewModelProvider(viewModelStore, factory as ViewModelProvider.Factory).get(
                ParentInfoViewModel::class.java
            )

        // Everything that depends on practiceAdapter, user and myPractices is wired up only after
        // the parent's existing providers load. If this call fails, a warning is logged and the
        // screen is wired up with an empty provider list.
        disposable.add(
            providerListViewModel.getUserParentProviders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn {
                    Timber.w(it)
                    ArrayList()
                }
                .subscribe({
                    // Marks each loaded provider as existing before the list is stored and handed
                    // to the adapter.
                    for (provider in it) {
                        provider.existingProvider = true
                    }

                    myPractices = it as MutableList<ProviderDisplayModel>

                    // Starts with an empty result list that later search responses replace; the
                    // existing providers are passed in separately.
                    practiceAdapter = PracticeSearchAdapter(
                        ArrayList(),
                        this,
                        parentInfoViewModel,
                        myPractices
                    )

                    user = User()

                    // The save button only becomes active here, once the adapter and user have
                    // been created.
                    findViewById<FloatingActionButton>(R.id.parentInfoFabButton).setOnClickListener {
                        saveUserInformation()
                    }

                    supportActionBar?.setDisplayHomeAsUpEnabled(true)

                    populateSpinner()

                    findViewById<EditText>(R.id.editSearchPractice).addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {}

                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // Blank input sends no request and leaves the earlier results and
                            // title as they were.
                            if (s.toString().isNotBlank()) {

                                // Each request carries the current UTC time to the minute, with a
                                // literal Z appended, in the shape yyyy-MM-ddTHH:mmZ.
                                val tz = TimeZone.getTimeZone("UTC")
                                val df =
                                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
                                df.timeZone = tz // give a timezone reference for formatting
                                val nowAsISO = df.format(Date())

                                val searchPracticeItem =
                                    SearchPractice(s.toString(), nowAsISO, App.LanguageId, false)
                                // Each non-blank change adds its own request to disposable, so
                                // several can be in flight at once, and whichever response arrives
                                // last sets the adapter data.
                                disposable.add(
                                    parentInfoViewModel.getPracticeByCode(searchPracticeItem)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .retry(2)
                                        .subscribe({
                                            practiceAdapter.replaceData(it)

                                            // The title is cleared when a search returns no
                                            // matches.
                                            findViewById<TextView>(R.id.searchPracticeTitle).text =
                                                if (it.isNotEmpty()) "Select your practice" else ""
                                        }, {
                                            // search errors are ignored
                                        })
                                )
                            }
                        }
                    })

                    // The adapter is attached here and the layout manager in the next statement;
                    // the list needs both before it can show search results.
                    findViewById<RecyclerView>(R.id.searchPracticeRecycler).apply {
                        adapter = practiceAdapter
                    }

                    findViewById<RecyclerView>(R.id.searchPracticeRecycler).layoutManager =
                        LinearLayoutManager(this)

                    // Attaches the slash-inserting watcher to the subscriber date field.
                    configTextWatcherInsuranceDao()

                    // Checking the switch empties and disables the five subscriber fields.
                    // Unchecking it enables them again, still empty, and validateInsuranceData
                    // then requires them once more.
                    findViewById<Switch>(R.id.switchInsurance).setOnClickListener {
                        if (findViewById<Switch>(R.id.switchInsurance).isChecked) {
                            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberName).setText("")
                            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).setText("")
                            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberCompany).setText(
                                ""
                            )
                            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberId).setText("")
                            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberGroup).setText(
                                ""
                            )
                        }

                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberName).isEnabled =
                            !findViewById<Switch>(R.id.switchInsurance).isChecked
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).isEnabled =
                            !findViewById<Switch>(R.id.switchInsurance).isChecked
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberCompany).isEnabled =
                            !findViewById<Switch>(R.id.switchInsurance).isChecked
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberId).isEnabled =
                            !findViewById<Switch>(R.id.switchInsurance).isChecked
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberGroup).isEnabled =
                            !findViewById<Switch>(R.id.switchInsurance).isChecked
                    }
                }, {
                    // Reached only if the wiring above throws, since load errors were already
                    // turned into an empty list upstream.
                    Timber.w(it)
                })
        )
    }

    /**
     * Fills both state spinners from string-array resources. The residence spinner reports to
     * onItemSelected, which treats position 0 as no choice; the pediatrician spinner stores
     * whatever item is selected in practiceState, position 0 included.
     */
    private fun populateSpinner() {
        //state
        val adapter = ArrayAdapter.createFromResource(
            this, R.array.state_registration,
            R.layout.new_simple_spinner_dropdown_item
        )
        findViewById<Spinner>(R.id.parentInfoSpinnerState).adapter = adapter

        findViewById<Spinner>(R.id.parentInfoSpinnerState).onItemSelectedListener = this

        // pediatrician's state

        val adapterPediatrician = ArrayAdapter.createFromResource(
            this, R.array.state_names,
            R.layout.new_simple_spinner_dropdown_item
        )
        findViewById<Spinner>(R.id.parentInfoSpinnerPediatricianState).adapter = adapterPediatrician

        findViewById<Spinner>(R.id.parentInfoSpinnerPediatricianState).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // as? String leaves practiceState null, instead of throwing, when the item is not
                // a String.
                userParent.practiceState = p0?.getItemAtPosition(p2) as? String
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
    }

    // Inserts the date separators while the subscriber's date of birth is typed
    private fun configTextWatcherInsuranceDao() {
        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // A slash is added only when the text reaches two or five characters through
                // typing, where before == 0. Typing 1 and 2 gives 12, then 12/; typing 0 and 4
                // next gives 12/04/. A deletion has before greater than zero, so no slash is added
                // back.
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val textCurrent = s.toString()

                    if (textCurrent.length == 2 && before == 0) {
                        // setText fires this watcher again, but with length 3 or 6 and before
                        // equal to the old length, so neither branch matches a second time.
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).setText(
                            s.toString().plus("/")
                        )
                        // setText moves the cursor to the start, so it is put back at the end to
                        // keep the next digits in order.
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).setSelection(
                            findViewById<EditText>(
                                R.id.parentInfoEditInsuranceSubscriberDao
                            ).text.toString().length
                        )
                    }

                    if (textCurrent.length == 5 && before == 0) {
                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).setText(
                            s.toString().plus("/")
                        )

                        findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).setSelection(
                            findViewById<EditText>(
                                R.id.parentInfoEditInsuranceSubscriberDao
                            ).text.toString().length
                        )
                    }
                }
            })
    }

    /**
     * Runs the three checks in order and stops at the first failure, which has already shown its
     * own dialog. The request is sent only after the user taps accept in a dialog that back and
     * outside taps cannot dismiss.
     */
    private fun saveUserInformation() {
        if (!validateParentFields()) return
        if (!validatePediatricianFields()) return
        if (!validateInsuranceData()) return

        // Reads the subscriber fields only after validation; when the no-insurance switch is on
        // they were cleared, so empty strings are stored.
        fetchInsuranceData()

        user.practiceId = defaultPracticeId

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.termsOfServiceHeaderLg)])
            .setMessage(getString(R.string.term_of_service))
            .setCancelable(false)
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.accept)]!!
            ) { dialog, _ ->
                dialog.dismiss()
                // The only path to the network call; cancel leaves the form as it is for more
                // edits.
                saveUserToApi()
            }
            .setNegativeButton(
                App.hashMap[resources.getString(R.string.cancel)]!!
            ) { dialog, _ ->
                dialog.dismiss()
            }

        alertDialog.create().show()
    }

    /**
     * Hides the save button while the request is in flight, so it cannot be started twice, and
     * shows the progress bar in its place.
     */
    private fun saveUserToApi() {
        findViewById<ProgressBar>(R.id.parentInfoIndeterminateBar).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.parentInfoFabButton).visibility = View.GONE

        disposable.add(
            parentInfoViewModel.updateUser(userParent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userParent ->
                    parentInfoViewModel.saveUserData(userParent)
                    // NEW_TASK with CLEAR_TASK makes PatientActivity the root of a fresh task and
                    // removes this screen and anything below it; finish ends this one as well.
                    val intent = Intent(this, PatientActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }, {
                    // On failure the button comes back, so the user can try again with the same
                    // userParent.
                    findViewById<ProgressBar>(R.id.parentInfoIndeterminateBar).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.parentInfoFabButton).visibility = View.VISIBLE
                    showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)] as String)
                })
        )
    }

    /**
     * Copies the six parent fields into userParent before checking them, so the payload keeps what
     * was typed even when a check fails. Checks run in a fixed order; the first failure shows its
     * message, focuses its field (except State) and returns false.
     */
    private fun validateParentFields(): Boolean {
        val firstName = findViewById<EditText>(R.id.parentInfoEditFirstName).text.toString().trim()
        val lastName = findViewById<EditText>(R.id.parentInfoEditLastName).text.toString().trim()
        // Parentheses and spaces are removed before checking and storing, so (555) 123 4567
        // becomes 5551234567; dashes are kept.
        val cellPhone =
            findViewById<EditText>(R.id.parentInfoEditCell).text.toString().trim().replace("(", "")
                .replace(")", "").replace(" ", "")
        val city = findViewById<EditText>(R.id.parentInfoEditCity).text.toString().trim()
        val address = findViewById<EditText>(R.id.parentInfoEditAddress).text.toString().trim()
        val zipcode = findViewById<EditText>(R.id.parentInfoEditZip).text.toString().trim()

        userParent.firstName = firstName
        userParent.lastName = lastName
        userParent.phone = cellPhone
        userParent.city = city
        userParent.zip = zipcode
        userParent.address = address

        if (!isName(firstName)) {
            showMessage("Please enter a valid First Name")
            findViewById<EditText>(R.id.parentInfoEditFirstName).requestFocus()
            return false
        }

        if (!isName(lastName)) {
            showMessage("Please enter a valid Last Name")
            findViewById<EditText>(R.id.parentInfoEditLastName).requestFocus()
            return false
        }

        if (!isValidPhone(cellPhone)) {
            showMessage("Please enter a valid Phone Number")
            findViewById<EditText>(R.id.parentInfoEditCell).requestFocus()
            return false
        }

        if (address.isBlank()) {
            showMessage("Please enter a valid Address")
            findViewById<EditText>(R.id.parentInfoEditAddress).requestFocus()
            return false
        }

        // state is set only by onItemSelected, and position 0 stores an empty string, which fails
        // here.
        if (userParent.state.isNullOrEmpty()) {
            showMessage("Please select your State")
            return false
        }

        if (!isName(city)) {
            showMessage("Please enter a valid City Name")
            findViewById<EditText>(R.id.parentInfoEditCity).requestFocus()
            return false
        }

        // Requires exactly five characters after trimming; their content is not checked here.
        if (zipcode.trim().length < 5 || zipcode.trim().length > 5) {
            showMessage("Please enter a valid Zip Code")
            findViewById<EditText>(R.id.parentInfoEditZip).requestFocus()
            return false
        }

        return true
    }

    /**
     * Requires a choice in the practice-code group. With Yes, the practice picked in the search
     * list supplies practiceId and primaryPhysician. With No, the physician group must also be
     * answered; only Yes there requires and stores the name, practice name and city, while No
     * passes with no clinician data.
     */
    private fun validatePediatricianFields(): Boolean {
        if (radioGroupHavePractociCode.checkedRadioButtonId == -1) {
            showMessage(App.hashMap[resources.getString(R.string.cliniciansection)] as String)
            return false
        }

        if (radioGroupHavePractociCode.checkedRadioButtonId == R.id.radioYesPractice) {
            if (practiceAdapter.selectedPractice == null) {
                showMessage("Please select your practice")
                return false
            }

            userParent.practiceId = practiceAdapter.selectedPractice?.providerId
            userParent.primaryPhysician = practiceAdapter.selectedPractice?.clinicianUserId
        } else if (radioGroupHavePractociCode.checkedRadioButtonId == R.id.radioNoPractice) {
            if (findViewById<RadioGroup>(R.id.radioGroupPhysician).checkedRadioButtonId == -1) {
                showMessage(App.hashMap[resources.getString(R.string.cliniciansection)] as String)
                return false
            } else if (findViewById<RadioGroup>(R.id.radioGroupPhysician).checkedRadioButtonId == R.id.radioYesPediatrician) {
                val pediatricianName =
                    findViewById<EditText>(R.id.parentInfoEditPediatricianName).text
                val practiceName =
                    findViewById<EditText>(R.id.parentInfoEditPracticeName).text
                val pediatricianCity =
                    findViewById<EditText>(R.id.parentInfoEditPediatricianCity).text

                if (pediatricianName.trim().isBlank()) {
                    showMessage(
                        App.hashMap[resources.getString(R.string.enteryourprimaryclinician)] as String
                    )
                    findViewById<EditText>(R.id.parentInfoEditPediatricianName).requestFocus()
                    return false
                }
                if (practiceName.trim().isBlank()) {
                    showMessage("Please enter your clinician's practice name")
                    findViewById<EditText>(R.id.parentInfoEditPracticeName).requestFocus()
                    return false
                }

                if (pediatricianCity.trim().isBlank()) {
                    showMessage(App.hashMap[resources.getString(R.string.enteryourclinician)] as String)
                    findViewById<TextView>(R.id.parentInfoTxtPediatricianCity).requestFocus()
                    return false
                }

                userParent.physicianName =
                    findViewById<EditText>(R.id.parentInfoEditPediatricianName).text.toString().trim()
                userParent.practiceName =
                    findViewById<EditText>(R.id.parentInfoEditPracticeName).text.toString().trim()
                userParent.practiceCity =
                    findViewById<EditText>(R.id.parentInfoEditPediatricianCity).text.toString().trim()
            }
        }
        return true
    }

    /**
     * Passes at once when the switch is on. Otherwise name, date of birth, company and id are
     * required in that order, and the group number is never checked and may stay empty. The date
     * must also pass validateDateLowerOrEqualThanToday, which gets the text as typed, slashes
     * included.
     */
    private fun validateInsuranceData(): Boolean {
        if (findViewById<Switch>(R.id.switchInsurance).isChecked) return true

        if (findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberName).text.isBlank()) {
            showMessage("Please enter a valid subscriber name")
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberName).requestFocus()
            return false
        }

        if (findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).text.isBlank() || !validateDateLowerOrEqualThanToday(
                findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).text.toString()
            )
        ) {
            showMessage("Please enter a valid subscriber date of birth")
            findViewById<TextView>(R.id.parentInfoInsuranceSubscriberDao).requestFocus()
            return false
        }

        if (findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberCompany).text.isBlank()) {
            showMessage("Please enter a valid subscriber company name")
            findViewById<TextView>(R.id.parentInfoInsuranceSubscriberCompany).requestFocus()
            return false
        }

        if (findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberId).text.isBlank()) {
            showMessage("Please enter a valid subscriber id")
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberId).requestFocus()
            return false
        }
        return true
    }

    /**
     * Copies all five subscriber fields, trimmed, into userParent; the group number is copied even
     * though no check covers it.
     */
    private fun fetchInsuranceData() {
        userParent.subscriberName =
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberName).text.toString().trim()
        userParent.subscriberDateOfBirth =
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberDao).text.toString().trim()
        userParent.subscriberInsuranceName =
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberCompany).text.toString().trim()
        userParent.subscriberIdNumber =
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberId).text.toString().trim()
        userParent.subscriberGroupNumber =
            findViewById<EditText>(R.id.parentInfoEditInsuranceSubscriberGroup).text.toString().trim()
    }

    /**
     * Shows text in an info dialog that only has a dismiss button. Title and button labels come
     * from App.hashMap, keyed by string resources, and !! throws if a key is missing.
     */
    private fun showMessage(value: String) {
        val alertDlg: AlertDialog.Builder = AlertDialog.Builder(this)
            .setTitle(
                App.hashMap[resources.getString(R.string.info)]!!
            )
            .setMessage(
                value
            )
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.okayNew)]!!
            ) { dialog, _ -> dialog.dismiss() }

        alertDlg.create().show()

    }

    /**
     * Handles only the residence state spinner. Position 0 stores an empty string, which
     * validateParentFields rejects; any other position stores that item's text.
     */
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        if (p2 == 0) {
            userParent.state = ""
        } else {
            userParent.state = p0?.getItemAtPosition(p2).toString()
        }
    }

    /**
     * Disposing stops pending loads, searches and the save request, so their callbacks cannot
     * touch views after destruction; a disposed container also refuses new subscriptions.
     */
    override fun onDestroy() {
        disposable.clear()
        disposable.dispose()

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Sets the app-wide App.isLogged flag to false before the default back handling finishes
        // this screen.
        App.isLogged = false

        super.onBackPressed()
    }

    /**
     * No selection leaves userParent.state unchanged.
     */
    override fun onNothingSelected(p0: AdapterView<*>?) {

    }
}
