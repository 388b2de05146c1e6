/*
 * Collects a parent or guardian's name, phone or email, address, state and zip, validates them,
 * saves them through ParentInfoViewModel and opens the next screen. onCreate reads intent extras
 * that pick the mode (registration, edit or instant invite), wires the views and starts an Rx load
 * of the state list. The spinner, zip watcher and prefilled values are set up only when that list
 * arrives. On save, getValues copies the fields into the shared userParent, validateData checks
 * them, and saveData picks a chain of view-model calls. Those calls run on an IO thread and handle
 * their results on the main thread.
 */
package com.renrovel.anytimetelemedicine.view.patient.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.GetStateResponse
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmail
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.isName
import com.renrovel.anytimetelemedicine.util.isValidPhone
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextCellNumber
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextFristNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextLastNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinnerRequired1
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.children.EditPatientActivity
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.regex.Pattern

import timber.log.Timber

/**
 * Screen state is held in mutable properties rather than saved state, so a recreated activity
 * rebuilds everything from its intent extras and App globals.
 */
class ParentInfoActivity : AppCompatActivity() {
    lateinit var etFirstName: EditText
    lateinit var etLastName: EditText
    lateinit var etCell: EditText
    lateinit var etEmail: EditText
    /**
     * Wrapper views for the cell and email inputs; onCreate shows exactly one of them, depending
     * on mode and on flag.
     */
    lateinit var etCellNew: CustomCompoundEditTextCellNumber
    lateinit var etEmailNew: CustomCompoundOptionalEditText
    lateinit var etStreet: EditText
    lateinit var etCity: EditText
    lateinit var etZip: EditText
    lateinit var spinnerState: Spinner
    lateinit var txtTitle: TextView
    var isEditMode = false
    var isInstanInvite = false
    var userIdentityId: String? = null
    var parentInfoViewModel: ParentInfoViewModel? = null
    /**
     * Set only by checkValidation. It is true when the identifier it checked was a 10-character
     * phone number, which means the email field is asked for instead of the cell field, and
     * validateData checks email instead of phone.
     */
    var flag = false
    var userParent = UserParent()
    var disposable = CompositeDisposable()
    /**
     * Becomes null when the intent has no such extra: Gson returns null for an empty JSON string,
     * so the prefill block in the state callback is skipped.
     */
    private var getUserParentByUserIdentityIdResponse: GetUserParentByUserIdentityIdResponse? = GetUserParentByUserIdentityIdResponse()
    private var gson = Gson()
    lateinit var handler: Handler
    private var dialog: AlertDialog? = null
    /**
     * Server state list. Spinner position p (p > 0) maps to stateResponse[p - 1] because the
     * adapter list has a placeholder at index 0.
     */
    var stateResponse = listOf(GetStateResponse())
    /**
     * The entry for the last non-placeholder spinner selection. Its isInternational() picks the
     * zip length rule and input type.
     */
    var stateResponseOne = GetStateResponse()
    /**
     * Adapter list for the spinner: the localized "choose state" placeholder first, then one name
     * per stateResponse entry in the same order.
     */
    var state = ArrayList<String>()
    /**
     * Once set true by a prefill it is never reset, so from then on state selections keep the zip
     * text instead of clearing it.
     */
    var flagZip = false
    /**
     * Stays false until a real state is chosen, so the zip watcher does not apply a length limit
     * before stateResponseOne holds a selected entry.
     */
    var flagZip1 = false

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_info2)
        handler = Handler()
        // A missing or non-String extra becomes an empty string, which Gson parses to null.
        val json = (intent?.extras?.get("getUserParentByUserIdentityIdResponse") as? String) ?: ""
        getUserParentByUserIdentityIdResponse = gson.fromJson(json, GetUserParentByUserIdentityIdResponse::class.java)

        // The pBar spinner is hidden only when the caller passes App.NoProgress as true.
        if (intent.getBooleanExtra(App.NoProgress, false)) findViewById<ProgressBar>(R.id.pBar).visibility =
            View.GONE else findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE

        parentInfoViewModel = ViewModelProvider(
            viewModelStore,
            App.injectParentInfoViewModelFactory()
        ).get(
            ParentInfoViewModel::class.java)

        // Marks this screen as step 1 on the registration stepper; edit mode later hides the
        // stepper.
        findViewById<CustomCompoundStepper>(R.id.stepper).currentActiveStep = 1
        isEditMode = intent.getBooleanExtra("is_edit_mode", false)
        isInstanInvite = intent.getBooleanExtra("isInstanInvite", false)
        if(intent.getStringExtra("userIdentityId")!=null)
            // Left null if absent; saveDataToApiInstatInvite dereferences it with !!, so the
            // instant-invite flow needs this extra.
            userIdentityId = intent.getStringExtra("userIdentityId")

        // etCell and etEmail are the inner EditTexts of the same wrappers stored in etCellNew and
        // etEmailNew.
        etFirstName = findViewById<CustomCompoundEditTextFristNameRequired>(R.id.compoundFirstName).editText
        etLastName = findViewById<CustomCompoundEditTextLastNameRequired>(R.id.compoundLastName).editText
        etCell = findViewById<CustomCompoundEditTextCellNumber>(R.id.compoundCell).editText
        etEmail = findViewById<CustomCompoundOptionalEditText>(R.id.compoundEmail).editText
        etCellNew = findViewById(R.id.compoundCell)
        etEmailNew = findViewById(R.id.compoundEmail)
        txtTitle = findViewById(R.id.txtTitle)
        etStreet = findViewById<CustomCompoundOptionalEditText>(R.id.compoundStreet).editText
        etCity = findViewById<CustomCompoundOptionalEditText>(R.id.compoundCity).editText
        spinnerState = findViewById<CustomCompoundSpinnerRequired1>(R.id.compoundState).spinner
        etZip = findViewById<CustomCompoundEditTextRequired>(R.id.compoundZip).editText

        // The "next" IME action on city hides the keyboard and opens the state dropdown through
        // performClick. The listener returns true for every action, so no default editor handling
        // runs.
        etCity.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard()
                v.clearFocus()
                spinnerState.requestFocus()
                spinnerState.performClick()
            }
            return@OnEditorActionListener true
        })

        // None of the three overrides call super, so only this hand-written formatting applies,
        // not the base class's formatter.
        etCell.addTextChangedListener(object: PhoneNumberFormattingTextWatcher(){

            private var cursorComplement: Int = 0
            private var backspacingFlag = false
            private var editedFlag = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Records how many characters sit after the cursor, so the cursor can be placed
                // the same distance from the end after reformatting.
                cursorComplement = s.length - etCell.selectionStart
                // A change that removes more characters than it adds is a deletion; deletions are
                // never reformatted, so backspace can remove the inserted punctuation.
                backspacingFlag = count > after
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // setText below fires this method again. editedFlag makes that nested call only reset
            // the flag instead of reformatting again. Example: typing the 7th digit of "5551234"
            // gives "(555) 123-4"; the nested call sees editedFlag true and clears it.
            override fun afterTextChanged(s: Editable) {
                val string = s.toString()
                val phone = string.replace("[^\\d]".toRegex(), "")

                if (!editedFlag){

                    // Six or more digits get "(xxx) xxx-" plus the rest, so "555123" becomes
                    // "(555) 123-". Three to five digits get "(xxx) " plus the rest, so "5551"
                    // becomes "(555) 1".
                    if (phone.length >= 6 && !backspacingFlag){
                        editedFlag = true
                        val ans = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6)
                        etCell.setText(ans)
                        etCell.setSelection(etCell.text.length - cursorComplement)
                    }else if (phone.length>= 3&&!backspacingFlag){
                        editedFlag = true
                        val ans = "(" + phone.substring(0, 3) + ") " + phone.substring(3)
                        etCell.setText(ans)
                        etCell.setSelection(etCell.text.length - cursorComplement)
                    }
                }else{
                    editedFlag = false
                }
            }

        })

        // observeOn(mainThread) posts the result to the main looper, so this callback runs after
        // onCreate returns. Values it writes overwrite any field text set synchronously further
        // down in onCreate.
        disposable.add(parentInfoViewModel!!.getState1()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                stateResponse = it
                // The placeholder must go first, because onItemSelected treats position 0 as "no
                // state" and offsets the others by one.
                state.add(App.hashMap[resources.getString(R.string.chooseState)]!!)
                for(tp in it){
                    state.add(tp.state!!)
                }

                // The spinner and zip watcher are set up only here, because both depend on the
                // loaded state list.
                populateSpinner()
                setupFields()
                if (intent.hasExtra("user_parent")) {
                    // An edit caller passes the parent as a Serializable; populateData then fills
                    // the fields and selects its state in the now-populated spinner.
                    userParent = intent.getSerializableExtra("user_parent") as UserParent
                    populateData()
                } else findViewById<Button>(R.id.bSave).visibility = View.GONE

                getUserParentByUserIdentityIdResponse?.let {
                    etFirstName.setText(it.firstName)
                    etLastName.setText(it.lastName)
                    etZip.setText(it.zip)
                    // The regex accepts ten digits with optional parentheses and separators. For
                    // example "555.123.4567" becomes "(555) 123-4567". A phone that does not match
                    // is set unchanged.
                    it.loginPhone?.let { phone ->
                        val p =
                            Pattern.compile("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")
                        etCell.setText(p.matcher(phone).replaceFirst("($1) $2-$3"))
                    }
                    etStreet.setText(it.address)
                    etCity.setText(it.city)
                    // Set before setSelection, so the selection callback keeps the zip that was
                    // just filled in.
                    flagZip = true
                    val spinnerPosition = state.indexOf(it.state)
                    spinnerState.setSelection(spinnerPosition)
                }
            },{
                // On failure the spinner stays empty and the user only sees the generic error
                // dialog.
                Timber.e(it)
                showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
            })
        )


        // The floating button and the bSave button both run the same saveData path.
        findViewById<ImageButton>(R.id.registrationFab).setOnClickListener { saveData() }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.bSave).setOnClickListener {
            saveData()
        }

        if(isInstanInvite){
            findViewById<Button>(R.id.bSave).visibility = View.GONE
        }

        // Edit mode switches to the in-scroll footer layout. Its close button only finishes,
        // instead of asking to abandon registration.
        if (isEditMode) {
            setNotRegistrationMode()

            userParent.phone?.let { phone ->
                val p =
                    Pattern.compile("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")
                etCell.setText(p.matcher(phone).replaceFirst("($1) $2-$3"))
            }
        } else {
            findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
            // In registration, close asks for confirmation, then starts LoginActivity and
            // finishAffinity finishes this activity and the ones below it in the task.
            findViewById<ImageView>(R.id.bClose).setOnClickListener {
                AlertDialog.Builder(this@ParentInfoActivity)
                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                    .setMessage(App.hashMap[resources.getString(R.string.cancelVisitConfirm)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { _, _ ->
                        startActivity(Intent(this@ParentInfoActivity, LoginActivity::class.java))
                        finishAffinity()
                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.no)]) { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }

            txtTitle.text = App.hashMap[resources.getString(R.string.registration)].toString().toUpperCase()
            findViewById<OpenSansTextView>(R.id.txtTitleSection).text = App.hashMap[resources.getString(R.string.parentorGuardian)]
        }

        // Registration mode decides which contact field to ask for. If the login identifier
        // App.isNumber passes checkValidation as a phone, it is prefilled and stored, the cell
        // field is hidden, and email is asked instead. Otherwise the cell field is shown and
        // cleared.
        if(!isEditMode) {
            if (App.isNumber != null) {
                // Called for its side effect on flag; the Boolean result is not used here.
                checkValidation(App.isNumber!!)
                if (flag) {
                    App.isNumber?.let { phone ->
                        val p =
                            Pattern.compile("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")
                        etCell.setText(p.matcher(phone).replaceFirst("($1) $2-$3"))
                    }
                    userParent.phone = App.isNumber
                    etCellNew.visibility = View.GONE
                    etEmailNew.visibility = View.VISIBLE
                } else {
                    etCellNew.visibility = View.VISIBLE
                    etEmailNew.visibility = View.GONE
                    etCell.setText("")
                }
            } else {
                // In this branch checkValidation has not run, so flag still holds whatever value
                // the property had before.
                if(flag){
                    etCellNew.visibility = View.GONE
                    etEmailNew.visibility = View.VISIBLE
                }else {
                    etCellNew.visibility = View.VISIBLE
                    etEmailNew.visibility = View.GONE
                }
            }
        }else{
            etCellNew.visibility = View.VISIBLE
            etEmailNew.visibility = View.GONE
        }

        // Field titles come from the localized App.hashMap, keyed by the resource string, and are
        // upper-cased.
        if(App.hashMap!=null) {
            findViewById<CustomCompoundEditTextFristNameRequired>(R.id.compoundFirstName).textViewTitle.text = App.hashMap[resources.getString(R.string.firstNamenew)].toString().toUpperCase()
            findViewById<CustomCompoundEditTextLastNameRequired>(R.id.compoundLastName).textViewTitle.text = App.hashMap[resources.getString(R.string.lastNamenew)].toString().toUpperCase()
            findViewById<CustomCompoundEditTextCellNumber>(R.id.compoundCell).textViewTitle.text = App.hashMap[resources.getString(R.string.cellNumber)].toString().toUpperCase()
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundEmail).textViewTitle.text = App.hashMap[resources.getString(R.string.newUserEmail)].toString().toUpperCase()
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundStreet).textViewTitle.text = App.hashMap[resources.getString(R.string.streetAddress)].toString().toUpperCase()
            findViewById<CustomCompoundOptionalEditText>(R.id.compoundCity).textViewTitle.text = App.hashMap[resources.getString(R.string.city)].toString().toUpperCase()
            findViewById<CustomCompoundSpinnerRequired1>(R.id.compoundState).textViewTitle.text = App.hashMap[resources.getString(R.string.state)].toString().toUpperCase()
            findViewById<CustomCompoundEditTextRequired>(R.id.compoundZip).textViewTitle.text = App.hashMap[resources.getString(R.string.zipCode)].toString().toUpperCase()
            findViewById<Button>(R.id.bSave).text = App.hashMap[resources.getString(R.string.save)]
        }
    }

    /**
     * Member extension helpers for hiding the soft keyboard. The Fragment and Activity forms both
     * end in the Context form, which uses the window token of the given view.
     */
    fun Fragment.hideKeyboard() {
        view?.let { activity?.hideKeyboard(it) }
    }

    fun Activity.hideKeyboard() {
        // Only acts when a view has focus, since the token comes from currentFocus.
        if (currentFocus == null) View(this) else currentFocus?.let { hideKeyboard(it) }
    }

    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * An input containing "@" is checked only as an email and leaves flag alone. Otherwise it must
     * be exactly 10 characters and match Patterns.PHONE, and flag is set to that match. For
     * example "5551234567" returns true and sets flag; "5551234" returns false before flag is
     * touched.
     */
    private fun checkValidation(email: String): Boolean {
        return if (email.contains("@")) {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        } else {
            if (email.length != 10) {
                return false
            }
            flag = Patterns.PHONE.matcher(email).matches()
            Patterns.PHONE.matcher(email).matches()
        }
    }

    /**
     * An empty email counts as valid because the field is optional. A non-empty one must contain
     * "@" and match Patterns.EMAIL_ADDRESS.
     */
    private fun validationEmail(email: String): Boolean {
        return if (email.isNotEmpty())
            if (email.contains("@"))
                Patterns.EMAIL_ADDRESS.matcher(email).matches()
            else false
        else true
    }

    /**
     * Edit-mode layout: hides the bottom footer, stepper and section title, shows the in-scroll
     * footer, and makes close simply finish.
     */
    private fun setNotRegistrationMode() {
        findViewById<ConstraintLayout>(R.id.footer).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.scrollFooter).visibility = View.VISIBLE
        txtTitle.text = App.hashMap[resources.getString(R.string.parentorGuardian)].toString().toUpperCase()
        findViewById<OpenSansTextView>(R.id.txtTitleSection).visibility = View.GONE
        findViewById<CustomCompoundStepper>(R.id.stepper).visibility = View.GONE
        findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.bClose).setOnClickListener {
            finish()
        }
    }

    private fun populateData() {
        etFirstName.setText(userParent.firstName)
        etLastName.setText(userParent.lastName)
        etZip.setText(userParent.zip)
        userParent.phone?.let { phone ->
            val p =
                Pattern.compile("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")
            etCell.setText(p.matcher(phone).replaceFirst("($1) $2-$3"))
        }
        etStreet.setText(userParent.address)
        etCity.setText(userParent.city)
        flagZip = true
        // Selects the saved state by its display name in the adapter list, which already includes
        // the placeholder at index 0.
        val spinnerPosition = state.indexOf(userParent.state)
        spinnerState.setSelection(spinnerPosition)

    }

    /**
     * Mode decides the save path. Instant invite goes first, then edit mode. Registration sends a
     * non-empty valid email through updateEmail, or otherwise saves the profile if
     * App.userIdentityId is set. If neither holds in registration, nothing is sent.
     */
    private fun saveData() {
        getValues()
        if (!validateData()) return
        if(isInstanInvite){
            saveDataToApiInstatInvite()
        }
        else if (isEditMode)
            saveDataToApi()
        else {
            // checkValidation also sets flag when this text has no "@" and is 10 characters long.
            if(etEmail.text.toString().isNotEmpty() && checkValidation(etEmail.text.toString())){
                updateEmail()
            }
            else if (App.userIdentityId != null) {
                getUserParentPracticesByUserParentId()
            }
        }
    }

    /**
     * A single UpdateEmail instance reused on each call; updateEmail overwrites all three of its
     * fields before sending.
     */
    var updateEmail = UpdateEmail()


    /**
     * Sends the email for the current App.userIdentityId with practice id 0. On success it opens
     * RegClinicianActivity with userParent, leaving the progress state in place.
     */
    private fun updateEmail() {
        updateEmail.setUserId(App.userIdentityId)
        updateEmail.setEmail(etEmail.text.toString())
        updateEmail.setPracticeId(0)
        hideFooter(true)
        disposable.add(parentInfoViewModel!!.updateEmail(updateEmail)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val intent = Intent(this, RegClinicianActivity::class.java)
                intent.putExtra("user_parent", userParent as Serializable)
                startActivity(intent)
            }, {
                // An error whose message contains this Gson parse-failure text is shown as "email
                // already registered". Any other error gets the generic message. Both restore the
                // footer.
                if(it.message!!.contains("java.lang.IllegalStateException: Expected BEGIN_OBJECT but was BEGIN_ARRAY at line 1 column 2 path $",true)){
                    AlertDialog.Builder(this@ParentInfoActivity)
                        .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(App.hashMap[resources.getString(R.string.thisemaileisalreadyregistered)]!!)
                        .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }else{
                    showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                }
                hideFooter(false)
            }))
    }

    /**
     * Saves the profile first, then replaces userParent with the server's copy before fetching
     * practices, so the next screen receives the saved version.
     */
    private fun getUserParentPracticesByUserParentId() {
        hideFooter(true)
        disposable.add(parentInfoViewModel!!.updateUser(userParent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                userParent = it
                disposable.add(parentInfoViewModel!!.getUserParentPracticesByUserParentId(App.userIdentityId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // No practices leads to clinician selection. Otherwise only the first
                        // practice's isInsuranceNeeded picks between insurance entry (finishing
                        // this screen) and patient entry in registration mode.
                        if (it.isNotEmpty()) {
                            if (it[0].isInsuranceNeeded!!) {
                                val intent = Intent(this, NewInsuranceActivity::class.java)
                                intent.putExtra("user_parent", userParent as Serializable)
                                startActivity(intent)
                                finish()
                            } else {
                                val intent = Intent(this, EditPatientActivity::class.java)
                                intent.putExtra("REG_MODE", true)
                                startActivity(intent)
                            }
                        } else {
                            val intent = Intent(this, RegClinicianActivity::class.java)
                            intent.putExtra("user_parent", userParent as Serializable)
                            startActivity(intent)
                        }
                        hideFooter(false)
                    }, { error ->
                        showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                        hideFooter(false)
                    })
                )
            }, { error ->
                findViewById<ConstraintLayout>(R.id.footer).visibility = View.VISIBLE
                // Restores the footer inline, the same as hideFooter(false) does.
                findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
            })
        )
    }

    /**
     * Edit-mode save. On success it hides the progress bar, shows a "data saved" snackbar on the
     * footer, and finishes 1500 ms later through handler, so the snackbar is visible before the
     * screen closes.
     */
    private fun saveDataToApi() {
        hideFooter(true)
        Timber.i("Update User Parent Profile:" + Gson().toJson(userParent))
        disposable.add(parentInfoViewModel!!.updateUser(userParent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ e ->
                Timber.i("Response " + Gson().toJson(e))
                findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                val snackbar = Snackbar
                    .make(findViewById<ConstraintLayout>(R.id.footer), App.hashMap[resources.getString(R.string.dataSaved)]!!, Snackbar.LENGTH_LONG)
                snackbar.show()
                handler.postDelayed({
                    finish()
                }, 1500)
            }, {

                // The same Gson parse-failure text as in updateEmail is shown here as "phone
                // already registered".
                if(it.message!!.contains("java.lang.IllegalStateException: Expected BEGIN_OBJECT but was BEGIN_ARRAY at line 1 column 2 path $",true)){
                    AlertDialog.Builder(this@ParentInfoActivity)
                        .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(App.hashMap[resources.getString(R.string.thisphoneisalreadyregistered)]!!)
                        .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }else{
                    showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                    hideFooter(true)
                }
            })
        )
    }

    /**
     * Instant-invite save. It stamps the intent's userIdentityId on the parent, saves it, then
     * looks up the practice by the promo code in the invite response. That response's promoCode
     * must be non-null.
     */
    private fun saveDataToApiInstatInvite() {
        hideFooter(true)
        userParent.userIdentityId = userIdentityId!!
        Timber.i("onAppBackgrounded" + Gson().toJson(userParent))
        disposable.add(parentInfoViewModel!!.updateUser(userParent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ e ->
                disposable.add(parentInfoViewModel!!.getPracticeByPromoCode(getUserParentByUserIdentityIdResponse!!.promoCode!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                        // Both branches forward the invite JSON, the invite flag and the identity
                        // id, so the next screen can continue the same invite flow.
                        if (it.getIsInsuranceNeeded()!!) {
                            val intent = Intent(this, NewInsuranceActivity::class.java)
                            intent.putExtra("user_parent", userParent as Serializable)
                            intent.putExtra("getUserParentByUserIdentityIdResponse", Gson().toJson(getUserParentByUserIdentityIdResponse))
                            intent.putExtra("isInstanInvite",isInstanInvite)
                            intent.putExtra("userIdentityId",userIdentityId.toString())
                            startActivity(intent)
                        } else {
                            val intent = Intent(this, EditPatientActivity::class.java)
                            intent.putExtra("REG_MODE", true)
                            intent.putExtra("getUserParentByUserIdentityIdResponse", Gson().toJson(getUserParentByUserIdentityIdResponse))
                            intent.putExtra("isInstanInvite",isInstanInvite)
                            intent.putExtra("userIdentityId",userIdentityId.toString())
                            startActivity(intent)
                        }
                    }, {
                        showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                        hideFooter(false)
                    }))
            }, {
                showMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                hideFooter(false)
            })
        )
    }

    /**
     * true swaps the footer for the indeterminate progress bar while a request runs; false
     * restores the footer.
     */
    private fun hideFooter(hide: Boolean) {
        if (hide) {
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.footer).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.footer).visibility = View.VISIBLE
        }
    }

    /**
     * Only tracks the dialog created by showMessage; the other AlertDialogs in this class are
     * built inline and are not held here.
     */
    fun dismissDialog() {
        if (dialog != null && dialog?.isShowing!!) {
            dialog?.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        dismissDialog()
    }

    /**
     * The lateinit EditTexts are assigned early in onCreate, so they are initialized whenever
     * setContentView succeeded.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
        etFirstName.clearFocus()
        etLastName.clearFocus()
        etCell.clearFocus()
        etStreet.clearFocus()
        etCity.clearFocus()
        etZip.clearFocus()
    }

    /**
     * Checks run in screen order and stop at the first failure, which shows a message and, for
     * text fields, focuses that field. The name fields must pass isName, and the
     * firstName/lastName !! are backed by getValues always assigning them.
     */
    private fun validateData(): Boolean {
        getValues()
        if (!isName(userParent.firstName!!)) {
            showMessage(App.hashMap[resources.getString(R.string.enterValidFirst)]!!)
            etFirstName.requestFocus()
            return false
        }
        if (!isName(userParent.lastName!!)) {
            showMessage(App.hashMap[resources.getString(R.string.enterValidLast)]!!)
            etLastName.requestFocus()
            return false
        }
        // When flag is false, the phone may be empty, but a non-empty phone must pass
        // isValidPhone. When flag is true, the optional email is checked instead.
        if (!flag) {
            if (userParent.phone!!.isNotEmpty() && !isValidPhone(userParent.phone!!)) {
                showMessage(App.hashMap[resources.getString(R.string.enterValidPhone)]!!)
                etCell.requestFocus()
                return false
            }
        }else{
            if((!validationEmail(etEmail.text.toString()))){
                // This message is looked up by a literal key rather than through a string
                // resource.
                showMessage(App.hashMap["enterValidEmail"]!!)
                return false
            }
        }

        // Both checks reject the placeholder. userParent.state holds the placeholder text when
        // position 0 is selected, so the position check is what catches it.
        if (userParent.state.isNullOrEmpty()) {
            showMessage(App.hashMap[resources.getString(R.string.pleaseselectyourState)]!!)
            return false
        }
        if (spinnerState.selectedItemPosition == 0) {
            showMessage(App.hashMap[resources.getString(R.string.pleaseselectyourState)]!!)
            return false
        }
        // stateResponseOne is the last real selection. Its international flag allows up to 50
        // trimmed characters; otherwise the zip must be exactly 5 characters, e.g. "1234" and
        // "123456" both fail.
        if (stateResponseOne.isInternational()!!) {
            if (userParent.zip!!.trim().length < 0 || userParent.zip!!.trim().length > 50) {
                showMessage(App.hashMap[resources.getString(R.string.entervalidZipCode)]!!)
                etZip.requestFocus()
                return false
            }
        } else {
            if (userParent.zip!!.trim().length < 5 || userParent.zip!!.trim().length > 5) {
                showMessage(App.hashMap[resources.getString(R.string.entervalidZipCode)]!!)
                etZip.requestFocus()
                return false
            }
        }
        return true
    }

    /**
     * Keeps the created dialog in the dialog field so onPause and onDestroy can dismiss it.
     */
    private fun showMessage(value: String) {
        dialog = AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(value)
            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog!!.show()
    }

    private fun getValues() {
        userParent.firstName = etFirstName.text.trim().toString()
        userParent.lastName = etLastName.text.trim().toString()
        // Reduces the formatted display to bare digits, e.g. "(555) 123-4567" becomes
        // "5551234567", which is the form checkValidation and isValidPhone see.
        userParent.phone = etCell.text.trim().toString().replace("\\s".toRegex(), "")
            .replace("(", "").replace(")","").replace("-","")
        userParent.address = etStreet.text.trim().toString()
        userParent.zip = etZip.text.trim().toString()
        userParent.city = etCity.text.trim().toString()
    }

    /**
     * Caps zip length as the user types: 50 characters for an international state, 5 otherwise.
     */
    private fun setupFields() {
        etZip.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (flagZip1) {
                        if (stateResponseOne.isInternational()!!) {
                            if (s.length > 50) {
                                // setText re-enters onTextChanged, but the text is then within the
                                // limit, so it does not loop. The cursor is moved to the end of
                                // the cut text.
                                etZip.setText(it.subSequence(0,50))
                                etZip.setSelection(etZip.text.length)
                            }
                        } else {
                            if (s.length > 5) {
                                etZip.setText(it.subSequence(0,5))
                                etZip.setSelection(etZip.text.length)
                            }
                        }
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Uses applicationContext for the adapter and the same layout for the closed spinner and its
     * dropdown rows.
     */
    private fun populateSpinner() {
        val adapter = ArrayAdapter<String>(
            applicationContext, R.layout.new_simple_spinner_dropdown_item, state
        )
        adapter.setDropDownViewResource(R.layout.new_simple_spinner_dropdown_item)
        spinnerState.adapter = adapter
        spinnerState
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterPed: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                // Before any prefill, every selection clears the zip, because the length rule and
                // input type may change with the state.
                if(!flagZip) {
                    etZip.setText("")
                }
                if (pos == 0) {
                    // CustomCompoundSpinnerRequired1.textView is reached through the class, not
                    // this instance; it is shown while the placeholder is selected and hidden for
                    // a real state.
                    CustomCompoundSpinnerRequired1.textView.visibility = View.VISIBLE

                } else {
                    flagZip1 = true
                    // Position 1 maps to stateResponse[0], position 3 to stateResponse[2], and so
                    // on.
                    stateResponseOne = stateResponse[pos - 1]
                    if (stateResponseOne.isInternational()!!) {
                        // International states get a text keyboard for zip; all others get a
                        // numeric one.
                        etZip.inputType = InputType.TYPE_CLASS_TEXT
                    } else {
                        etZip.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                    CustomCompoundSpinnerRequired1.textView.visibility = View.GONE
                }
                // Stores the displayed name, including the placeholder at position 0, which
                // validateData rejects.
                userParent.state = adapterPed?.getItemAtPosition(pos) as? String
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
    }

}
