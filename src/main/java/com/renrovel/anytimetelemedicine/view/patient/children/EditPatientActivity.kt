/*
 * Shows a form for a child patient and saves it as a new patient or as an edit of an existing one.
 * onCreate picks the patient to show from the intent, then finds the views, sets the translated
 * texts, fills the fields and loads the relationship list from the server. save() checks the
 * fields in a fixed order and shows the first problem found. Otherwise it copies the fields into
 * patient and sends either an edit or a create, depending on whether the patient already has an
 * id. The layout switches between the registration step footer and the close-and-save footer, and
 * showProgress hides whichever footer the mode uses while a request runs.
 */
package com.renrovel.anytimetelemedicine.view.patient.children

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.Relationship
import com.renrovel.anytimetelemedicine.util.isName
import com.renrovel.anytimetelemedicine.util.validateDateLowerOrEqualThanToday
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextDateOfBirthRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextFristNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextLastNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundGenderSpinnerRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinnerRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper
import com.renrovel.anytimetelemedicine.utilities.EditTextDatePicker
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.viewmodel.EditPatientViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adds a child, or edits one: the "EXTRA_PATIENT" patient, or in an instant invite the patient
 * the practice already created ("getUserParentByUserIdentityIdResponse"). Started from the
 * children list ("PATIENT") it closes after saving; as the last registration step ("REG_MODE")
 * it goes on to the home screen.
 */
class EditPatientActivity : AppCompatActivity() {
    private lateinit var editPatientViewModel: EditPatientViewModel
    /**
     * A blank patient has id 0, which makes the screen add a patient; a non-zero id from the
     * intent makes it edit one.
     */
    private var patient = Patient()
    private var isRegMode = false
    /**
     * Holds the server's relationships in order. Spinner position p maps to relationships[p - 1],
     * because position 0 is the prompt.
     */
    private var relationships: List<Relationship> = emptyList()
    /**
     * The API's date form, e.g. "2015-03-09T00:00:00"; the display form below is "03/09/2015".
     */
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    private val displayDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    private lateinit var firstName: CustomCompoundEditTextFristNameRequired
    private lateinit var lastName: CustomCompoundEditTextLastNameRequired
    private lateinit var dateOfBirth: CustomCompoundEditTextDateOfBirthRequired
    private lateinit var gender: CustomCompoundGenderSpinnerRequired
    private lateinit var relationship: CustomCompoundSpinnerRequired
    private lateinit var otherRelationship: CustomCompoundOptionalEditText
    private lateinit var allergies: CustomCompoundOptionalEditText
    private lateinit var medications: CustomCompoundOptionalEditText
    private lateinit var otherMedical: CustomCompoundOptionalEditText
    private lateinit var indeterminateBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_patient)
        editPatientViewModel = ViewModelProvider(viewModelStore, App.injectsEditPatientsViewModelFactory())
            .get(EditPatientViewModel::class.java)
        isRegMode = intent.getBooleanExtra("REG_MODE", false)
        // A patient passed in directly wins; the instant-invite response is read only when there
        // is none.
        val extraPatient = intent.getSerializableExtra("EXTRA_PATIENT") as? Patient
        if (extraPatient != null) {
            patient = extraPatient
        } else if (intent.getBooleanExtra("isInstanInvite", false)) {
            // Gson gives null for a missing string, which leaves the blank patient. Otherwise
            // every null value in the response becomes 0 or "" where the patient needs a value.
            Gson().fromJson(intent.getStringExtra("getUserParentByUserIdentityIdResponse"), GetUserParentByUserIdentityIdResponse::class.java)
                ?.patient?.let {
                    patient = Patient(
                        id = it.id ?: 0, firstName = it.firstName ?: "", lastName = it.lastName ?: "",
                        dateOfBirth = it.dateOfBirth ?: "", gender = it.gender ?: 0, allergies = it.allergies,
                        otherMedical = it.otherMedical, relationshipId = it.relationshipId,
                        relationshipName = it.relationshipName, otherRelationship = it.otherRelationship
                    )
                }
        }

        // findViews must come first, since the later steps use its views. setTexts installs the
        // gender list that fillFields then selects from.
        findViews()
        setTexts()
        fillFields()
        getRelationships()

        // Both buttons save, and only one of them is shown in each mode.
        findViewById<ImageButton>(R.id.registrationFab).setOnClickListener { save() }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.bSave).setOnClickListener { save() }
        findViewById<ImageView>(R.id.bClose).setOnClickListener { finish() }
    }

    private fun findViews() {
        firstName = findViewById(R.id.compoundFirstName)
        lastName = findViewById(R.id.compoundLastName)
        dateOfBirth = findViewById(R.id.compoundDob)
        gender = findViewById(R.id.compoundGender)
        relationship = findViewById(R.id.compoundRelationship)
        otherRelationship = findViewById(R.id.compoundOtherRelationship)
        allergies = findViewById(R.id.compoundAllergies)
        medications = findViewById(R.id.currentMedications)
        otherMedical = findViewById(R.id.compoundOtherMedical)
        indeterminateBar = findViewById(R.id.registrationIndeterminateBar)
        if (isRegMode) {
            // In registration, the stepper marks this form as step 4.
            findViewById<CustomCompoundStepper>(R.id.stepper).currentActiveStep = 4
        } else {
            // Outside registration: close and save buttons instead of the step footer.
            findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
            findViewById<CustomCompoundStepper>(R.id.stepper).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.footer).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
        }
    }

    /**
     * Looks up the translated text stored under the resource string's value; it is null when the
     * key is absent.
     */
    private fun text(id: Int) = App.hashMap[resources.getString(id)]

    private fun setTexts() {
        findViewById<TextView>(R.id.txtTitle).text = if (isRegMode) {
            text(R.string.registration)?.uppercase()
        } else {
            // The title reads edit for a patient with an id and add for a blank one.
            text(if (patient.id != 0) R.string.edit else R.string.addPatient)
        }
        findViewById<TextView>(R.id.txtTitleSection).text = text(R.string.patientInformation)?.uppercase()
        firstName.textViewTitle.text = text(R.string.firstName)
        lastName.textViewTitle.text = text(R.string.lastName)
        dateOfBirth.textViewTitle.text = text(R.string.dateOfBirth)
        gender.textViewTitle.text = text(R.string.gender)
        relationship.textViewTitle.text = text(R.string.myrelationshiptothischild)
        otherRelationship.textViewTitle.text = text(R.string.otherrelatioinship)
        allergies.textViewTitle.text = text(R.string.allergies)
        medications.textViewTitle.text = text(R.string.currentMeds)
        otherMedical.textViewTitle.text = text(R.string.otherMedical)
        findViewById<Button>(R.id.bSave).text = text(R.string.save)
        // The list order gives position 0 the prompt, 1 male and 2 female, the same numbers stored
        // in patient.gender.
        gender.spinner.adapter = ArrayAdapter(
            this, R.layout.new_simple_spinner_dropdown_item,
            listOf(text(R.string.pleaseSelectaGender), text(R.string.male), text(R.string.female))
        )
    }

    /**
     * Gender is 1 for male and 2 for female, 0 while none is chosen; the date of birth is shown
     * as MM/dd/yyyy and sent in the API's date format.
     */
    private fun fillFields() {
        firstName.editText.setText(patient.firstName)
        lastName.editText.setText(patient.lastName)
        val datePicker = EditTextDatePicker(this, dateOfBirth.editText)
        // Only the first 10 characters, the date part, are read: "2015-03-09T00:00:00" shows as
        // "03/09/2015". A shorter value leaves the field empty.
        if (patient.dateOfBirth.length >= 10) {
            val display = displayDateFormat.format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(patient.dateOfBirth.take(10))!!)
            dateOfBirth.editText.setText(display)
            datePicker.setDate(display)
        }
        // Any stored value outside 0..2 is clamped, so 5 selects female and -1 selects the prompt.
        gender.spinner.setSelection(patient.gender.coerceIn(0, 2))
        otherRelationship.editText.setText(patient.otherRelationship)
        allergies.editText.setText(patient.allergies)
        medications.editText.setText(patient.medications)
        otherMedical.editText.setText(patient.otherMedical)
    }

    private fun getRelationships() {
        indeterminateBar.visibility = View.VISIBLE
        editPatientViewModel.getDisposable().add(
            editPatientViewModel.getRelationships(App.LanguageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    indeterminateBar.visibility = View.GONE
                    // The list is stored before the spinner is filled, so the listener and
                    // selectedRelationship can read it as soon as it is shown.
                    relationships = list
                    relationship.spinner.adapter = ArrayAdapter(
                        this, R.layout.new_simple_spinner_dropdown_item,
                        listOf(text(R.string.selectarelationship)) + list.map { it.value }
                    )
                    // The other-relationship field shows only when the chosen relationship says it
                    // needs one; the prompt counts as none.
                    relationship.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            otherRelationship.visibility =
                                if (selectedRelationship()?.otherRequired == true) View.VISIBLE else View.GONE
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                    // Finds the patient's relationship through Relationship's equals. When it is
                    // not found, indexOf gives -1, which becomes 0, the prompt; otherwise the +1
                    // skips the prompt.
                    relationship.spinner.setSelection(list.indexOf(Relationship(patient.relationshipId ?: 0)) + 1)
                }, { error ->
                    indeterminateBar.visibility = View.GONE
                    Timber.w(error)
                    showMessage(text(R.string.somethingwentwrong))
                })
        )
    }

    /**
     * The prompt at position 0 gives index -1 and so null. Before the list loads, the lookup finds
     * nothing and also gives null.
     */
    private fun selectedRelationship(): Relationship? =
        relationships.getOrNull(relationship.spinner.selectedItemPosition - 1)

    private fun save() {
        val first = firstName.editText.text.toString().trim()
        val last = lastName.editText.text.toString().trim()
        val dob = dateOfBirth.editText.text.toString().trim()
        val chosenRelationship = selectedRelationship()
        val other = otherRelationship.editText.text.toString().trim()
        // The checks run in order and the first failing one is the only message the user sees.
        val error = when {
            !isName(first) -> R.string.enterValidFirst
            !isName(last) -> R.string.enterValidLast
            !validateDateLowerOrEqualThanToday(dob) -> R.string.invalidDate
            gender.spinner.selectedItemPosition == 0 -> R.string.pleaseSelectaGender
            chosenRelationship == null -> R.string.selectarelationship
            // Other text is required only when the chosen relationship asks for it.
            chosenRelationship.otherRequired && other.isEmpty() -> R.string.thisfieldisrequired
            else -> null
        }
        if (error != null) {
            showMessage(text(error))
            return
        }
        patient.firstName = first
        patient.lastName = last
        // The date was already checked above, so "03/09/2015" is sent as "2015-03-09T00:00:00".
        patient.dateOfBirth = apiDateFormat.format(displayDateFormat.parse(dob)!!)
        // The spinner position is stored directly, since positions 1 and 2 match the gender codes.
        patient.gender = gender.spinner.selectedItemPosition
        patient.relationshipId = chosenRelationship!!.patientRelationshipId
        patient.relationshipName = chosenRelationship.value
        // Other text is cleared when the relationship does not need it, so text left from an
        // earlier choice is not sent.
        patient.otherRelationship = if (chosenRelationship.otherRequired) other else ""
        patient.allergies = allergies.editText.text.toString().trim()
        patient.medications = medications.editText.text.toString().trim()
        patient.otherMedical = otherMedical.editText.text.toString().trim()

        showProgress(true)
        // An existing id sends an edit; otherwise a create is sent. ignoreElements drops the
        // create's result, so one subscriber handles completion for both.
        val request = if (patient.id != 0) {
            editPatientViewModel.editPatient(patient)
        } else {
            editPatientViewModel.savePatient(patient).ignoreElements()
        }
        editPatientViewModel.getDisposable().add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showProgress(false)
                    // Registration continues to the patient home screen; outside registration the
                    // screen just closes back to the list.
                    if (isRegMode) startActivity(Intent(this, PatientActivity::class.java))
                    finish()
                }, { throwable ->
                    Timber.w(throwable)
                    // On failure, the form and the values already copied into patient stay in
                    // place, so pressing save again sends them again.
                    showProgress(false)
                    showMessage(text(R.string.somethingwentwrong))
                })
        )
    }

    /**
     * While a request runs the progress shows and the buttons of the mode are hidden.
     */
    private fun showProgress(show: Boolean) {
        indeterminateBar.visibility = if (show) View.VISIBLE else View.GONE
        // The footer hidden is the one this mode shows: the step footer in registration, the
        // scroll footer otherwise.
        findViewById<ConstraintLayout>(if (isRegMode) R.id.footer else R.id.scrollFooter).visibility =
            if (show) View.GONE else View.VISIBLE
    }

    private fun showMessage(message: String?) {
        // Shows the message in a dialog with a translated title and OK button; a null message
        // shows an empty body.
        AlertDialog.Builder(this)
            .setTitle(text(R.string.info))
            .setMessage(message)
            .setPositiveButton(text(R.string.okayNew)) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }
}
