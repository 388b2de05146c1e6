/*
 * Runs the patient registration screen. At start it loads the language list, then the chosen
 * language's UI strings into the shared App hashMap, and labels every view from that map. It then
 * decides whether this is an instant-invite visit, from a PatientVerificationData JSON extra or a
 * userIdentityId extra, and, when it is, fetches the parent record to fill and lock the email
 * field. On submit, registerUser checks the entry and the password pair, then takes one of two
 * server paths. For an invited user it sets a first password. Otherwise it checks email
 * availability and then calls registrationCalling to create the account. Both paths store the
 * session in Prefs and App before clearing the task and opening the next screen, and a separate
 * OTP dialog lets a user enter an invite code instead.
 */
package com.renrovel.anytimetelemedicine.view.patient

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.App.Companion.hashMap
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguageTypeValuesByLanguageId
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages
import com.renrovel.anytimetelemedicine.repository.model.GetUserParentByUserIdentityIdResponse
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponse
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTime
import com.renrovel.anytimetelemedicine.repository.model.UpdatePasswordFirstTimeResponse
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserEmailAvailableRequest
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextPassword
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WarningActivity
import com.renrovel.anytimetelemedicine.viewmodel.RegistrationViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.gson.Gson
import com.mukesh.OtpView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.HttpException

import timber.log.Timber

/**
 * Nearly all user-facing text is looked up in App's shared hashMap by keys read from string
 * resources, so the map must hold those keys before any label, message or dialog is shown; several
 * lookups use !! and throw when a key is missing.
 */
class RegistrationActivity : AppCompatActivity() {
    /**
     * Set by checkValidation to the phone-pattern result when a 10-character, @-free entry is
     * checked; it is left unchanged when an email is checked.
     */
    var flag = false
    lateinit var txtLink: TextView
    lateinit var prefs: Prefs
    /**
     * Identity of an invited user; any non-null value makes onCreate switch to the instant-invite
     * path and is sent with the first-password update.
     */
    var userIdentityId: String? = null
    /**
     * Holds the trimmed email-or-phone entry from the last successful check and is copied into
     * App.isNumber before ParentInfoActivity is opened.
     */
    var phone_number: String = ""
    lateinit var txtTitle : TextView
    lateinit var spLanguage : Spinner
    lateinit var editEmail: EditText
    lateinit var editPassword: EditText
    lateinit var txtPasswordRequirement: TextView
    lateinit var txtTitleSection: TextView
    private lateinit var txtText1: TextView
    private lateinit var txtText2: TextView
    private lateinit var inviteCodeEntry: TextView
    lateinit var editRepeatPassword: EditText
    private lateinit var btnCall: Button
    private lateinit var otpView: OtpView
    private lateinit var iv_close: ImageView
    /**
     * Replaced in onCreate by whatever the PatientVerificationData extra parses to.
     */
    private var patientVerification: PatientVerificationResponse? = PatientVerificationResponse()
    private var gson = Gson()
    /**
     * When true, registerUser updates the password of an existing invited user instead of creating
     * a new account.
     */
    var isInstanInvite = false
    /**
     * Starts as an empty object and is replaced by getUserDetails; registerUser serialises
     * whichever object is current into the ParentInfoActivity intent, so a submit before that call
     * returns sends the empty one.
     */
    var getUserParentByUserIdentityIdResponse: GetUserParentByUserIdentityIdResponse? = GetUserParentByUserIdentityIdResponse()
    private lateinit var registrationViewModel: RegistrationViewModel
    /**
     * Only the two language requests are added here; the other subscriptions in this screen are
     * not tracked by it.
     */
    val disposeBag = CompositeDisposable()
    /**
     * Taken from App at construction, before onCreate, and serves the language requests and the
     * invite-code check.
     */
    private val userListViewModel: UserListViewModel =
        App.injectUserListViewModel()

    /**
     * The order of steps matters here. Views are bound before fetchApiLanguage so its callbacks
     * can label them. The invite state is then settled from both extras before getUserDetails is
     * called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        prefs = Prefs(this)


        // Registration calls (parent lookup, first password, email availability, sign-up) go
        // through this view model; language and invite-code calls go through userListViewModel.
        registrationViewModel = ViewModelProvider(viewModelStore, App.injectRegistrationViewModelFactory())[RegistrationViewModel::class.java]


        // The compound widgets wrap a plain EditText; the fields keep only the inner EditText, and
        // the titles are set through the wrappers later.
        editEmail = findViewById<CustomCompoundEditText>(R.id.compoundEmail).editText
        editPassword = findViewById<CustomCompoundEditTextPassword>(R.id.compoundPassword).editText
        txtLink = findViewById<TextView>(R.id.txtLink)
        txtTitle = findViewById<TextView>(R.id.txtTitle)
        spLanguage = findViewById<Spinner>(R.id.spLanguage)
        txtTitleSection = findViewById<TextView>(R.id.txtTitleSection)
        editRepeatPassword= findViewById<CustomCompoundEditTextPassword>(R.id.compoundRepeatPassword).editText
        txtPasswordRequirement= findViewById<TextView>(R.id.txtPasswordRequirement)

        // The email field gets only the email variation flag with no input class, while both
        // password fields combine TYPE_CLASS_TEXT with the password variation so their text is
        // masked.
        editEmail.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        editPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        editRepeatPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        //API CALLING TO GET LANGUAGE HASHMAP
        fetchApiLanguage()
        // A missing extra, or one that is not a String, falls back to the empty default rather
        // than failing the cast.
        val data = intent?.extras?.get("PatientVerificationData") as? String ?: ""
        // Gson turns the JSON string back into the response object; the null check below guards
        // the case where parsing yields no object.
        patientVerification = gson.fromJson(data, PatientVerificationResponse::class.java)

        // When an object is present, its isFirstInstantInviteVisit and, in the true case, its
        // userIdentityId must be non-null, because the !! operators throw otherwise.
        if (patientVerification != null){
            // A first instant-invite visit pre-fills the email from the verification data and
            // disables editing, so the account keeps the invited address.
            if (patientVerification!!.isFirstInstantInviteVisit!!){
                editEmail.setText(patientVerification!!.email)
                editEmail.isEnabled = false
                isInstanInvite = true
                userIdentityId = patientVerification!!.userIdentityId!!
            }
        }

        // A userIdentityId extra, when present, overrides the one taken from the verification
        // data.
        if(intent.getStringExtra("userIdentityId")!=null)
            userIdentityId = intent.getStringExtra("userIdentityId")
        // Either source of an identity id is enough to take the invite path, even without
        // PatientVerificationData.
        if (userIdentityId!=null) isInstanInvite=true

        // Every check and server call on submit starts in registerUser.
        findViewById<Button>(R.id.registrationFab).setOnClickListener {
            registerUser()
        }

        // The close icon asks for confirmation; only Yes finishes the activity, and No just
        // dismisses the dialog.
        findViewById<ImageView>(R.id.bClose).setOnClickListener {

            AlertDialog.Builder(this)
                .setTitle(hashMap[resources.getString(R.string.info)])
                .setMessage(hashMap[resources.getString(R.string.cancelVisitConfirm)])
                .setPositiveButton(hashMap[resources.getString(R.string.yes)]) { dialog, whichButton ->

                    finish()

                }
                .setNegativeButton(hashMap[resources.getString(R.string.no)]) { dialog, whichButton ->
                    dialog.dismiss()
                }.create().show()

        }
        // Runs only after both extras are read, so userIdentityId is final when the parent lookup
        // is sent.
        if (isInstanInvite) {
            getUserDetails()
        }

        // Opens the OTP dialog where a user can enter an invite code instead of registering with
        // email and password.
        findViewById<Button>(R.id.btnInstantInvite).setOnClickListener {
            dialogInstantInviteCode()
        }


    }

    /**
     * Applies the loaded strings and installs the live password checklist and the Terms of Use
     * link. It does nothing when hashMap is null and is called at the end of each successful
     * language load.
     */
    @SuppressLint("ResourceType")
    private fun setLanguage() {

        // The whole body is skipped when the map is null, so the labels keep whatever text they
        // had.
        if (hashMap != null) {
            // Initial checklist with all three rules in red (#F34D4D); the watcher below
            // re-renders it on every keystroke.
            txtPasswordRequirement.text = Html.fromHtml(hashMap[resources.getString(R.string.passwordShould)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.characters8)] + "</font> " + hashMap[resources.getString(R.string.inlengthwith)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>" + ", " + hashMap[resources.getString(R.string.andAtLeast)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")

            // Each keystroke rebuilds the checklist from scratch, so a rule turns green (#7CAE2C)
            // or back to red as the text changes.
            editPassword.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null) {

                        val strBuilder = StringBuilder(100)
                        strBuilder.append(hashMap[resources.getString(R.string.passwordShould)])
                        // Length above 7 means 8 or more characters. For example, "Abcdefg1" has 8
                        // characters, an uppercase A and a digit 1, so all three rules turn green,
                        // while "abc" leaves all three red.
                        if (s.length > 7) {

                            strBuilder.append("<font color=#7CAE2C> " + hashMap[resources.getString(R.string.characters8)] + "</font>")
                        } else {
                            strBuilder.append("<font color=#F34D4D> " + hashMap[resources.getString(R.string.characters8)] + "</font>")
                        }
                        strBuilder.append(hashMap[resources.getString(R.string.inlengthwith)])
                        // chars() gives the UTF-16 code units as ints, and Character.isUpperCase
                        // and isDigit accept those ints directly.
                        if (s.chars().anyMatch { ch -> Character.isUpperCase(ch) }) {
                            strBuilder.append(" <font color=#7CAE2C> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                        } else {
                            strBuilder.append(" <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                        }
                        strBuilder.append(hashMap[resources.getString(R.string.andAtLeast)])
                        if (s.chars().anyMatch { chr -> Character.isDigit(chr) }) {
                            strBuilder.append("<font color=#7CAE2C> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                        } else {
                            strBuilder.append("<font color=#F34D4D> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                        }
                        txtPasswordRequirement.text = Html.fromHtml(strBuilder.toString())
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })


            //TermsofUse

            val boldSpan = StyleSpan(Typeface.BOLD)
            // The Terms of Use sentence comes from the map under the literal key "TermsofUse", not
            // a string resource as the other lookups use.
            val termsofUse = Spannable.Factory.getInstance().newSpannable(hashMap["TermsofUse"])

            // The clickable, bold and blue spans all cover characters 65 up to 97 of the sentence,
            // so the text must be at least 97 characters long, or setSpan throws
            // IndexOutOfBoundsException. The click opens WarningActivity with IS_TOS set to true.
            termsofUse.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {

                        val startIntent = Intent(applicationContext, WarningActivity::class.java)
                        startIntent.putExtra("IS_TOS", true)
                        startActivity(startIntent)


                    }
                },
                65, 97,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // INCLUSIVE_INCLUSIVE lets the bold and colour spans grow over text inserted at either
            // edge of the range, while the clickable span uses INCLUSIVE_EXCLUSIVE and does not
            // grow at its end.
            termsofUse.setSpan(boldSpan, 65, 97, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            termsofUse.setSpan(ForegroundColorSpan(Color.BLUE), 65, 97, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            txtLink.text = termsofUse
            txtLink.movementMethod = LinkMovementMethod.getInstance()
            // toString() turns a missing key into the text "null" before uppercasing, instead of
            // throwing.
            txtTitle.text=hashMap[resources.getString(R.string.registration)].toString().uppercase()
            txtTitleSection.text=hashMap[resources.getString(R.string.loginCredentials)]
            findViewById<Button>(R.id.registrationFab).text = hashMap[resources.getString(R.string.agreeandContine)]
            findViewById<Button>(R.id.btnInstantInvite).text = hashMap[resources.getString(R.string.clickhereifinvitecode)]

            findViewById<CustomCompoundEditText>(R.id.compoundEmail).textViewTitle.text = hashMap[resources.getString(R.string.emailOrPhone)].toString().uppercase()
            findViewById<CustomCompoundEditTextPassword>(R.id.compoundPassword).textViewTitle.text = hashMap[resources.getString(R.string.password)].toString().uppercase()
            findViewById<CustomCompoundEditTextPassword>(R.id.compoundRepeatPassword).textViewTitle.text=hashMap[resources.getString(R.string.rEPEATPASSWORD)].toString().uppercase()

        }


    }
    /**
     * Builds the platform AlertDialog used for the invite-code view; setCancelable(false) means
     * back presses and outside taps do not close it, so only the close icon, the cancel button or
     * a successful code dismiss it.
     */
    private fun customDialog(context: Context, view: View): android.app.AlertDialog {
        return android.app.AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create().apply {
                // create() has already made the window, which !! relies on. A transparent
                // background lets the inflated layout draw its own shape without the default
                // dialog frame.
                window!!.setBackgroundDrawableResource(R.color.transparent)
            }
    }

    /**
     * Shows the invite-code dialog and verifies the code as soon as the OTP view is complete. On
     * success it hands the result to LoginActivity's listener and closes this screen; on failure
     * it shows a localized reason.
     */
    private fun dialogInstantInviteCode() {
        val context = this
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_instant_invite_code, null)
        val mDialog = customDialog(context, dialogView)


        inviteCodeEntry = dialogView.findViewById(R.id.inviteCodeEntry)
        txtText1 = dialogView.findViewById(R.id.txtText1)
        txtText2 = dialogView.findViewById(R.id.txtText2)
        otpView = dialogView.findViewById(R.id.otp_view)
        iv_close = dialogView.findViewById(R.id.iv_close)
        btnCall = dialogView.findViewById(R.id.btnCall)

        // Focus goes to the OTP view before the keyboard is forced open, so typed digits land in
        // it.
        otpView.requestFocus()

        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which the close,
        // cancel and success paths each do with hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        inviteCodeEntry.text = hashMap[resources.getString(R.string.inviteCodeEntry)]
        txtText1.text = hashMap[resources.getString(R.string.inviteCodeProvidedBy)]
        txtText2.text = hashMap[resources.getString(R.string.enteryoursixdigit)]
        btnCall.text = hashMap[resources.getString(R.string.cancel)]

        // Fires once the OTP view has all its digits; the code is kept in App.tempCode before the
        // request goes out.
        otpView.setOtpCompletionListener { code ->
            App.tempCode = code.toString()

            // The request body is a map with one entry, TempCode, holding the entered code.
            val input = HashMap<String, Any>()
            input["TempCode"] = code.toString()

            // retry(2) resubscribes up to two more times after an error, so the error callback
            // runs only after three failed attempts.
            userListViewModel.instantInvitePatientVerificationByTempCode(input)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ response: PatientVerificationResponseNew ->


                    mDialog.dismiss()
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        otpView.windowToken,
                        0
                    );
                    // LoginActivity.mClickListener is a static hook typed as this class's
                    // interface; when it is null the response is dropped, and the screen still
                    // finishes.
                    val selectPatient: RegistrationActivity.OnRegisterPopupItemClick? =
                        LoginActivity.mClickListener
                    if (selectPatient != null) {
                        selectPatient.OnPopupItemClick(response)
                    }
                    // Finishing here returns control to the screen that registered the listener.
                    finish()

                }) { e: Throwable? ->
                    Timber.i("Timber: %s", e)


                    // Only HTTP errors produce a dialog; any other error is just logged.
                    if (e is HttpException) {
                        if (e.code() == 400) {
                            val errorBody: ResponseBody? = e.response()?.errorBody()
                            if (errorBody != null) {
                                Timber.i("Timber: $errorBody")
                                try {
                                    // A 400 body is read once as text and parsed as a JSON object
                                    // whose name field picks the message: NotFound and CodeExpired
                                    // each have their own text, and any other name gets the
                                    // generic one.
                                    val plainMessage = errorBody.string()
                                    val obj = JSONObject(plainMessage)
                                    val name: String = obj.getString("name")
                                    // If the body is not valid JSON or has no name field, the
                                    // exception is caught and printed, and no dialog is shown.
                                    if (name.equals("NotFound")) {
                                        android.app.AlertDialog.Builder(this)
                                            .setTitle(hashMap[resources.getString(R.string.info)])
                                            .setMessage(hashMap[resources.getString(R.string.invitecodecorrected)])
                                            .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]) { dialog, whichButton ->
                                                dialog.dismiss()
                                            }
                                            .create().show()
                                    } else if (name.equals("CodeExpired")) {
                                        android.app.AlertDialog.Builder(this)
                                            .setTitle(hashMap[resources.getString(R.string.info)])
                                            .setMessage(hashMap[resources.getString(R.string.codehasexpired)])
                                            .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]) { dialog, whichButton ->
                                                dialog.dismiss()
                                            }
                                            .create().show()
                                    } else {
                                        // Any other name gets the generic "something went wrong"
                                        // text.
                                        android.app.AlertDialog.Builder(this)
                                            .setTitle(hashMap[resources.getString(R.string.info)])
                                            .setMessage(hashMap[resources.getString(R.string.somethingwentwrong)])
                                            .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]) { dialog, whichButton ->
                                                dialog.dismiss()
                                            }
                                            .create().show()
                                    }
                                    Timber.i("Timber: $name")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            // HTTP codes other than 400 all get the generic message, without
                            // reading the body.
                            android.app.AlertDialog.Builder(this)
                                .setTitle(hashMap[resources.getString(R.string.info)])
                                .setMessage(hashMap[resources.getString(R.string.somethingwentwrong)])
                                .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]) { dialog, whichButton ->
                                    dialog.dismiss()
                                }
                                .create().show()
                        }
                    }
                }

        }


        // Both the close icon and the cancel button dismiss the dialog and hide the keyboard that
        // toggleSoftInput forced open.
        iv_close.setOnClickListener {
            mDialog.dismiss()
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                otpView.getWindowToken(),
                0
            );
        }

        btnCall.setOnClickListener {
            mDialog.dismiss()
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                otpView.getWindowToken(),
                0
            );

        }
        // Listeners are attached before the dialog is shown, so the first completed code is
        // handled.
        mDialog.show()
    }


    /**
     * Loads the supported languages into the spinner and then loads the strings for the stored or
     * first language. Errors are ignored, so the spinner stays empty on failure.
     */
    private fun fetchApiLanguage() {
        disposeBag.add(
            userListViewModel.getSupportedLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ response: List<GetSupportedLanguages> ->
                    val langList = ArrayList<String>()
                    // languageName must be non-null for each entry or !! throws; the list order
                    // sets each spinner position.
                    for (value in response) {
                        langList.add(value.languageName!!)
                    }


                    // Spinner positions match indexes into response, which onItemSelected uses to
                    // find the language id.
                    val adapter = ArrayAdapter(this, R.layout.new_simple_spinner_dropdown_item, langList)
                    spLanguage.adapter = adapter
                    spLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {

                            // Each selection loads the strings for that position's id and stores
                            // the id as the current language.
                            val id = response.get(position).id!!
                            fetchApiLanguageById(id)


                        }

                        override fun onNothingSelected(p0: AdapterView<*>?) {
                        }
                    }

                    // A stored value of 0 means no language has been chosen yet, so the first
                    // language is selected and loaded.
                    if (prefs.languages==0){
                        spLanguage.setSelection(0)
                        val id = response.get(0).id!!
                        fetchApiLanguageById(id)
                    }else {
                        // A stored value is shifted down by one for the spinner position, and the
                        // stored id itself is requested. For example, a stored 3 gives position 2
                        // and requests id 3.
                        val storedId = prefs.languages
                        spLanguage.setSelection(storedId - 1)
                        fetchApiLanguageById(storedId)
                    }



                }) { e: Throwable? ->

                })
    }

    /**
     * Stores the id as the current language, fetches its strings, merges them into the shared
     * hashMap and saves the map. It then relabels the screen and reruns setLanguage for the
     * checklist and the link.
     */
    fun fetchApiLanguageById(Id: Int){

        // The id is stored before the request, so it stays stored even if the strings fail to
        // load.
        App.prefs!!.languages=Id
        App.LanguageId=Id

        disposeBag.add(
            userListViewModel.getSupportedLanguageTypeValuesByLanguageId(Id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ listLanguage: List<GetSupportedLanguageTypeValuesByLanguageId> ->
                    for (value in listLanguage) {
                        // Entries are merged by typeName: keys already in the map are overwritten
                        // and other keys stay, and a null typeName or typeValue throws.
                        hashMap[value.typeName!!] = value.typeValue!!
                    }

                    val gson = Gson()
                    // The whole merged map is saved as JSON in Prefs, so the strings are at hand
                    // on a later launch without this request.
                    val jsonHashMap : String = gson.toJson(hashMap)
                    prefs.hashMapStore = jsonHashMap

                    // These label updates repeat setLanguage's, which runs again at the end of
                    // this callback.
                    txtTitle.text=hashMap[resources.getString(R.string.registration)].toString().uppercase()

                    txtTitleSection.text=hashMap[resources.getString(R.string.loginCredentials)]
                    findViewById<Button>(R.id.registrationFab).text = hashMap[resources.getString(R.string.agreeandContine)]
                    findViewById<Button>(R.id.btnInstantInvite).text = hashMap[resources.getString(R.string.clickhereifinvitecode)]

                    findViewById<CustomCompoundEditText>(R.id.compoundEmail).textViewTitle.text = hashMap[resources.getString(R.string.emailOrPhone)].toString().uppercase()
                    findViewById<CustomCompoundEditTextPassword>(R.id.compoundPassword).textViewTitle.text = hashMap[resources.getString(R.string.password)].toString().uppercase()
                    findViewById<CustomCompoundEditTextPassword>(R.id.compoundRepeatPassword).textViewTitle.text=hashMap[resources.getString(R.string.rEPEATPASSWORD)].toString().uppercase()


                    // Same initial all-red checklist as in setLanguage.
                    txtPasswordRequirement.text = Html.fromHtml(hashMap[resources.getString(R.string.passwordShould)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.characters8)] + "</font> " + hashMap[resources.getString(R.string.inlengthwith)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>" + ", " + hashMap[resources.getString(R.string.andAtLeast)] + " <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")

                    // This watcher builds the same checklist as setLanguage's; both are added to
                    // the field, and each one re-renders the text on every keystroke.
                    editPassword.addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            if (s != null) {

                                val strB = StringBuilder(100)
                                strB.append(hashMap[resources.getString(R.string.passwordShould)])
                                if (s.length > 7) {

                                    strB.append("<font color=#7CAE2C> " + hashMap[resources.getString(R.string.characters8)] + "</font>")
                                } else {
                                    strB.append("<font color=#F34D4D> " + hashMap[resources.getString(R.string.characters8)] + "</font>")
                                }
                                strB.append(hashMap[resources.getString(R.string.inlengthwith)])
                                if (s.chars().anyMatch { ch -> Character.isUpperCase(ch) }) {
                                    strB.append(" <font color=#7CAE2C> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                                } else {
                                    strB.append(" <font color=#F34D4D> " + hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                                }
                                strB.append(", and at least")
                                if (s.chars().anyMatch { chr -> Character.isDigit(chr) }) {
                                    strB.append("<font color=#7CAE2C> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                                } else {
                                    strB.append("<font color=#F34D4D> " + hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                                }
                                txtPasswordRequirement.text = Html.fromHtml(strB.toString())
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })


                    //TermsofUse

                    val boldSpan = StyleSpan(Typeface.BOLD)
                    // Unlike setLanguage, this looks the sentence up through the termsofUse string
                    // resource key, but applies the same spans over characters 65 to 97.
                    val termsofUse = Spannable.Factory.getInstance().newSpannable(hashMap[resources.getString(R.string.termsofUse)])

                    termsofUse.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {

                                val startIntent = Intent(applicationContext, WarningActivity::class.java)
                                startIntent.putExtra("IS_TOS", true)
                                startActivity(startIntent)

                            }
                        },
                        65, 97,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    termsofUse.setSpan(boldSpan, 65, 97, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                    termsofUse.setSpan(
                        ForegroundColorSpan(Color.BLUE),
                        65,
                        97,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    txtLink.text = termsofUse
                    txtLink.movementMethod = LinkMovementMethod.getInstance()
                    // Runs after the map is filled, so setLanguage's null check passes and its
                    // labels come from the just-merged strings.
                    setLanguage()


                }) { e: Throwable? ->

                })
    }

    /**
     * Fetches the invited user's parent record by userIdentityId, keeps it for the
     * ParentInfoActivity intent, and locks the email field to its address. A progress bar shows
     * while the request runs.
     */
    private fun getUserDetails() {
        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
        // No retry here: a single failure hides the progress bar and shows the generic message.
        registrationViewModel.getUserParentByUserIdentityId(userIdentityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: GetUserParentByUserIdentityIdResponse ->

                            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                            // Kept so registerUser can pass it on as JSON when the first password
                            // is set.
                            getUserParentByUserIdentityIdResponse = response
                            editEmail.setText(response.email)
                            editEmail.isEnabled = false

                        },
                        { e: Throwable ->
                            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                            // The !! throws if the generic message key has not been loaded into
                            // the map yet.
                            val err = hashMap[resources.getString(R.string.somethingwentwrong)]!!
                            showMessage(err)

                        }
                )


    }

    private fun checkValidation(value: String): Boolean {
        // An email without spaces is accepted only when it matches the Android email address
        // pattern.
        return if (value.contains("@")) {
            if (value.contains(" ")) {
                val err = hashMap[resources.getString(R.string.valid10digitphonenumber)]!!
                showMessage(err)
                false
            } else Patterns.EMAIL_ADDRESS.matcher(value).matches()
        } else {
            // For a phone entry a space stops the check at once.
            if (value.contains(" ")) {
                val err = hashMap[resources.getString(R.string.valid10digitphonenumber)]!!
                showMessage(err)
                return false
            }
            // Only exactly 10 characters are tested against the phone pattern; for example, an
            // 11-digit number returns false without testing it.
            if (value.isNotEmpty() && value.length == 10) {
                flag = Patterns.PHONE.matcher(value).matches()
                Patterns.PHONE.matcher(value).matches()
            } else {
                false
            }

        }
    }


    /**
     * Checks the entry and the password pair in a fixed order and stops at the first failure with
     * its own message. It then sets the first password on the invite path, or checks email
     * availability before creating an account.
     */
    private fun registerUser() {
        val emailAddress = editEmail.text.toString().trim()
        // password2 holds the main password field and password the repeat field; both are trimmed,
        // so leading and trailing spaces never count toward the rules.
        val password2: String = editPassword.text.toString().trim()
        val password:String = editRepeatPassword.text.toString().trim()

        var error: String

        // Runs first; a false result shows the phone-number message.
        if (!checkValidation(emailAddress)) {
            error = hashMap[resources.getString(R.string.valid10digitphonenumber)]!!
            showMessage(error)
            return
        }

        // The password rules mirror the live checklist: not blank, at least 8 characters, at least
        // one uppercase letter, and at least one digit.
        if (password2.isBlank()) {
            error = hashMap[resources.getString(R.string.pleaseenterPassword)]!!
            showMessage(error)
            return
        }

        if (password2.length < 8) {
            error = hashMap[resources.getString(R.string.yourpassword8characters)]!!
            showMessage(error)
            return
        }

        // For example, "abcdefg1" passes the length check but stops here with the uppercase
        // message.
        if (!password2.chars().anyMatch { ch -> Character.isUpperCase(ch) }) {
            error = hashMap[resources.getString(R.string.leastoneUpperCaseletter)]!!
            showMessage(error)
            return
        }

        if (!password2.chars().anyMatch { chr -> Character.isDigit(chr) }) {
            error = hashMap[resources.getString(R.string.containaleastonenumber)]!!
            showMessage(error)
            return
        }


        // The repeat field is compared only after the main password passes every rule, so a
        // mismatch is reported last.
        if (password2 != password) {
            error = hashMap[resources.getString(R.string.repeatPassworddoesnotmatch)]!!
            showMessage(error)
            return
        }
        if (flag) {
            phone_number = emailAddress

        }
        else
        {
            phone_number = emailAddress
        }

        // An invited user already has an account, so only its first password is set, and the
        // availability check and sign-up are skipped.
        if (isInstanInvite){
            val list = UpdatePasswordFirstTime()
            list.userIdentityid = userIdentityId
            list.password = password2
            findViewById<Button>(R.id.registrationFab).visibility = View.GONE
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
            // The submit button is hidden while the call runs so it cannot be sent twice. The
            // error path shows it again, and on success the screen is replaced.
            registrationViewModel.updatePasswordFistTime(list).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: UpdatePasswordFirstTimeResponse ->
                        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                        // The session is saved before createDependencies and deletePatientsFromDb
                        // are called, so the rebuilt dependencies see the new token; the response
                        // token must be non-null or !! throws.
                        prefs.loggedIn = true
                        prefs.auth = response.token!!
                        prefs.userType = 0
                        prefs.lastLoggedEmail = emailAddress
                        App.isLogged = true
                        // App rebuilds its dependencies and clears stored patients before the next
                        // screen opens.
                        App.instance.createDependencies()
                        App.instance.deletePatientsFromDb()

                        // ParentInfoActivity receives the invite flag, the identity id and the
                        // parent record as JSON.
                        val intent = Intent(this, ParentInfoActivity::class.java)
                        App.isNumber = phone_number
                        intent.putExtra("isInstanInvite",isInstanInvite)
                        intent.putExtra("userIdentityId", userIdentityId.toString())
                        // Gson serialises whichever parent object is current, including the empty
                        // default if getUserDetails has not returned.
                        intent.putExtra("getUserParentByUserIdentityIdResponse", Gson().toJson(getUserParentByUserIdentityIdResponse))
                        // NEW_TASK together with CLEAR_TASK drops this screen and the rest of the
                        // task, so back does not return to registration.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        startActivity(intent)


                    },
                    { e: Throwable ->
                        findViewById<Button>(R.id.registrationFab).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                        val err = hashMap[resources.getString(R.string.somethingwentwrong)]!!
                        showMessage(err)
                        Timber.i(e)
                    }
                )

        }else {


            // The availability request carries the email, the password, a fixed authorization
            // value "t" and userType "0".
            val object11 = UserEmailAvailableRequest()
            object11.email = emailAddress
            object11.password = password2
            object11.authorization = "t"
            object11.userType = "0"
            findViewById<Button>(R.id.registrationFab).visibility = View.GONE
            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
            // Only a true result leads on to registrationCalling, which keeps the button hidden
            // and shows its own progress bar.
            registrationViewModel.isUserEmailAvailable(object11).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: Boolean ->
                        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                        // A false response shows the button again and tells the user the email is
                        // already taken.
                        if (response) {
                            // Account creation runs only after the address is confirmed free.
                            registrationCalling(emailAddress, password2)
                        } else {
                            findViewById<Button>(R.id.registrationFab).visibility = View.VISIBLE
                            showMessage(hashMap[resources.getString(R.string.usernamehasalreadybetaken)]!!)
                        }

                    },
                    { e: Throwable ->
                        findViewById<Button>(R.id.registrationFab).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                        // A 400 body is read as a JSON array, and its first object's description
                        // and name are used; if parsing fails, err stays generic and name stays
                        // empty.
                        if (e is HttpException) {
                            if (e.code() == 400) {
                                var err =
                                    hashMap[resources.getString(R.string.somethingwentwrong)]!!
                                var arr: JSONArray
                                var obj1: JSONObject
                                var name = ""
                                try {
                                    // The error body is read once here; a null body makes the
                                    // JSONArray constructor fail, and the catch keeps the
                                    // defaults.
                                    arr = JSONArray(
                                        e.response()?.errorBody()?.string()
                                    )
                                    obj1 = arr.getJSONObject(0)
                                    err = obj1.getString("description")
                                    name = obj1.getString("name")
                                } catch (e: Exception) {
                                }

                                // DuplicateEmail shows the server's description, and pressing OK
                                // closes the screen through showMessage's closeSession flag.
                                if (name == "DuplicateEmail") {
                                    showMessage(err, true)
                                } else {
                                    // The server's English text is matched exactly, replaced with
                                    // the localized message and shown with an OK/Cancel dialog in
                                    // which Cancel closes the screen.
                                    if (err == "User email is already taken") {
                                        err =
                                            hashMap[resources.getString(R.string.usernamehasalreadybetaken)]!!
                                        showMessage1(err)
                                    } else {
                                        showMessage(err)
                                    }
                                }


                            } else {
                                // Non-400 HTTP codes and non-HTTP errors both get the generic
                                // message.
                                val err =
                                    hashMap[resources.getString(R.string.somethingwentwrong)]!!
                                showMessage(err)
                            }
                        } else {
                            // This covers errors that are not HTTP errors, such as failures before
                            // any response arrives.
                            val err =
                                hashMap[resources.getString(R.string.somethingwentwrong)]!!
                            showMessage(err)
                        }
                        Timber.i(e)
                    }
                )

        }

    }

    /**
     * Creates the account with the email and password. On success it saves the session and opens
     * PatientActivity or ParentInfoActivity; on error it shows the button again and maps the
     * failure to a message.
     */
    private fun registrationCalling(email: String, password: String) {
        val userObj = User()
        userObj.email = email
        userObj.password = password
        findViewById<Button>(R.id.registrationFab).visibility = View.GONE
        findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.VISIBLE
        // The button stays hidden on success, because the task is cleared and the screen goes
        // away.
        registrationViewModel.registerUser(userObj).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: User ->
                            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                            prefs.loggedIn = true
                            prefs.auth = response.authorization!!
                            prefs.userType = 0
                            prefs.lastLoggedEmail = email
                            App.isLogged = true
                            // App.userIdentityId is set only when the response carries one,
                            // otherwise it keeps its earlier value; authorization must be non-null
                            // or !! throws before this point.
                            if (response.userIdentityId != null) {
                                App.userIdentityId = response.userIdentityId!!
                            }
                            App.instance.createDependencies()
                            App.instance.deletePatientsFromDb()
                            // Only systemCreated set to true leads to PatientActivity with
                            // is_system_created set; false or null both lead to
                            // ParentInfoActivity.
                            if (response.systemCreated == true) {
                                val intent = Intent(this, PatientActivity::class.java)
                                intent.putExtra("is_system_created",true)
                                // No NO_ANIMATION flag is set on this path, unlike the
                                // ParentInfoActivity path.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                            } else {

                                var intent = Intent(this, ParentInfoActivity::class.java)
                                App.isNumber = phone_number
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                                startActivity(intent)

                            }

                        },
                        { e: Throwable ->
                            findViewById<Button>(R.id.registrationFab).visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.registrationIndeterminateBar).visibility = View.GONE
                            // This error handling matches isUserEmailAvailable's: the name and
                            // description from the first object of a 400 body choose the message,
                            // and DuplicateEmail closes the screen after OK.
                            if (e is HttpException) {
                                if (e.code() == 400) {
                                    var err = hashMap[resources.getString(R.string.somethingwentwrong)]!!
                                    var arr: JSONArray
                                    var obj1: JSONObject
                                    var name = ""
                                    try {
                                        // A missing or malformed body is caught, leaving the
                                        // generic message and an empty name.
                                        arr = JSONArray(e.response()?.errorBody()?.string())
                                        obj1 = arr.getJSONObject(0)
                                        err = obj1.getString("description")
                                        name = obj1.getString("name")
                                    } catch (e: Exception) {
                                    }


                                    if (name == "DuplicateEmail") {
                                        showMessage(err, true)
                                    } else {
                                        if (err == "User email is already taken") {
                                            err = hashMap[resources.getString(R.string.usernamehasalreadybetaken)]!!
                                            showMessage1(err)
                                        } else {
                                            showMessage(err)
                                        }
                                    }


                                } else {
                                    val err = hashMap[resources.getString(R.string.somethingwentwrong)]!!
                                    showMessage(err)
                                }
                            } else {
                                val err = hashMap[resources.getString(R.string.somethingwentwrong)]!!
                                showMessage(err)
                            }


                        }
                )


    }

    /**
     * Finishes the activity only when applicationContext is non-null.
     */
    private fun closeSession() {
        if (applicationContext != null) {
            finish()
        }
    }

    /**
     * Shows an info dialog with a single OK button; with closeSession set to true, OK also
     * finishes the activity.
     */
    private fun showMessage(message: String, closeSession: Boolean = false) {
        if (applicationContext != null) {
            // Empty messages are skipped without any dialog, and the title and button keys must be
            // in the map because of !!.
            if (message.isNotEmpty()) {
                val builder = android.app.AlertDialog.Builder(this)

                builder.setTitle(hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(message)
                        .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]!!) { dialog, whichButton ->
                            dialog.dismiss()
                            if (closeSession) {
                                closeSession()
                            }
                        }.create().show()
            }
        }
    }

    /**
     * Unlike showMessage, this always shows the dialog, even for an empty message. OK only
     * dismisses it, and Cancel dismisses it and finishes the activity; the closeSession parameter
     * is not read.
     */
    private fun showMessage1(message: String, closeSession: Boolean = false) {
        val builder = android.app.AlertDialog.Builder(this)

        builder.setTitle(hashMap[resources.getString(R.string.info)]!!)
                .setMessage(message)
                .setPositiveButton(hashMap[resources.getString(R.string.okayNew)]!!) { dialog, whichButton ->
                    dialog.dismiss()

                }
                .setNegativeButton(hashMap[resources.getString(R.string.cancel)]!!) { dialog, whichButton ->
                    dialog.dismiss()
                    // Cancel is the only button here that leaves the screen.
                    closeSession()
                }.create().show()
    }

    /**
     * Builds a non-cancellable warning dialog with a fixed English message; only its title comes
     * from the map, and the buttons use string resources directly.
     */
    private fun showWarningDialog() {
        val builder = android.app.AlertDialog.Builder(this)

        val title: String = hashMap[resources.getString(R.string.warning)]!!.toString().uppercase()
        builder.setTitle(title)
        builder.setMessage("IF YOUR CHILD IS EXPERIENCING A MEDICAL EMERGENCY, YOU SHOULD DIAL \u201c911\u201d IMMEDIATELY. \n\nDo not wait to connect with a clinician via telemedicine.\u00a0" +
            " Brightway Health does not offer emergency services. Examples of emergency conditions:\n" +
            "\n" +
            "If your child is:\n" +
            "\t\u2022\tHaving a seizure or shaking uncontrollably\n" +
            "\t\u2022\tNot responding or cannot wake up\n" +
            "\t\u2022\tUnable to speak, has slurred speech or acting confused\n" +
            "\t\u2022\tWeak or lethargic\n" +
            "\t\u2022\tSevere difficulty breathing\n" +
            "\t\u2022\tNot breathing\n" +
            "\t\u2022\tTurning blue\n" +
            "\t\u2022\tHaving severe chest pain\n" +
            "\t\u2022\tBleeding that cannot be stopped\n" +
            "\t\u2022\tSuicidal or homicidal\n" +
            "\t\u2022\tVomiting blood\n"+
        "\n" +
        "These are examples, and are not all inclusive.  If you feel your child has an emergency condition then please call 911.")
        // Not cancellable, so the user must pick one of the two buttons.
        builder.setCancelable(false)
        // Accepting dismisses the dialog and moves focus to the email field; the negative button
        // finishes the activity.
        builder.setPositiveButton(getString(R.string.understand)) { dialog, which ->
            dialog.dismiss()
            showKeyBoardForEmail()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            finish()
        }

        builder.show()

    }

    /**
     * The toolbar home arrow is handled like the back button; every other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {

                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only requests focus; it does not open the keyboard.
     */
    private fun showKeyBoardForEmail() {
        editEmail.requestFocus()
    }

    /**
     * Callback that receives the result of a verified invite code; LoginActivity.mClickListener
     * holds the one implementation called from dialogInstantInviteCode.
     */
    interface OnRegisterPopupItemClick {
        fun OnPopupItemClick(item: PatientVerificationResponseNew?)
    }
}
