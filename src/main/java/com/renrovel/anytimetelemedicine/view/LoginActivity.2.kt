package com.renrovel.anytimetelemedicine.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mukesh.OtpView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Base64

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    /**
     * These companion fields are static and outlive any single activity instance. mClickListener
     * keeps a reference to the latest LoginActivity, and visitId and the date string carry over
     * between launches.
     */
    companion object {
        private lateinit var mClickListener: RegistrationActivity.OnRegisterPopupItemClick
        private var FINGER_LOGIN = "FINGER LOGIN"
        private var etDateOfBirthString = ""
        private var visitId = ""
    }

    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    lateinit var spLanguage: Spinner
    private var privacyPolicyInfo: PracticeCompliance = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance = PracticeCompliance()
    private lateinit var imm: InputMethodManager
    private lateinit var terms: TextView
    private var disposable = CompositeDisposable()
    private var symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    private lateinit var newInstantInviteFlow: LinearLayout
    private lateinit var etNewLastName: EditText
    private lateinit var txtLastName: TextView
    private lateinit var txtBirthYear: TextView
    private lateinit var otpView: OtpView
    private lateinit var otp_view_4: OtpView
    private lateinit var btnAgreeAndContinue: Button
    private lateinit var btnNewCancel: Button
    private var prefs: Prefs? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        // This must be set before any registration popup calls back through mClickListener.
        mClickListener = this

        etDateOfBirth = findViewById(R.id.etDOB)
        spLanguage = findViewById(R.id.spLanguage)
        terms = findViewById(R.id.trems)

        newInstantInviteFlow = findViewById(R.id.newInstantInviteFlow)
        etNewLastName = findViewById(R.id.etNewLastName)
        txtLastName = findViewById(R.id.txtLastName)
        txtBirthYear = findViewById(R.id.txtBirthYear)
        otp_view_4 = findViewById(R.id.otp_view)
        otp_view_4.setText("")
        btnAgreeAndContinue = findViewById(R.id.btnAgreeAndContinue)
        btnNewCancel = findViewById(R.id.btnNewCancel)

        prefs = Prefs(this)

        // The FCM token is only fetched and logged here; its value is not stored.
        FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!TextUtils.isEmpty(token)) {
                        Log.d("TAG", "retrieve token successful")
                    } else {
                        Log.w("TAG", "token should not be null...")
                    }
                }
                .addOnFailureListener { e ->
                }.addOnCanceledListener {
                }.addOnCompleteListener { task ->
                    Log.v("TAG", "Token task completed, successful: " + task.isSuccessful)
                }

        // Translated labels are cached in prefs as a JSON map. The keys are the default string
        // resource values, and a label missing from the map comes back as null. When nothing is
        // cached, the layout's own texts remain.
        val hashmapString = prefs!!.getHashMapStore()
        if (hashmapString.isNotEmpty()) {
            val type = object : TypeToken<HashMap<String?, String?>?>() {}.type
            val gson = Gson()
            App.hashMap = gson.fromJson(hashmapString, type)
            findViewById<EditText>(R.id.email).hint = App.hashMap[resources.getString(R.string.emailOrPhone)]
            findViewById<EditText>(R.id.password).hint = App.hashMap[resources.getString(R.string.password)]
            findViewById<TextView>(R.id.txtCreateNewAccount).text = App.hashMap[resources.getString(R.string.firstTimeHere)] + "?"
            findViewById<TextView>(R.id.txtLostPassword).text = App.hashMap[resources.getString(R.string.forgotPassword)]
            findViewById<TextView>(R.id.txtForgotUserName).text = App.hashMap[resources.getString(R.string.forgotusername)]
            findViewById<Button>(R.id.email_sign_in_button).text = App.hashMap[resources.getString(R.string.signIn)]

            findViewById<Button>(R.id.btnInstantInvite).text = App.hashMap[resources.getString(R.string.clickhereifinvitecode)]

            // Three translated fragments are joined with single spaces to form one instruction
            // sentence.
            findViewById<TextView>(R.id.pleaseEnterthesecuritycode).text =
                    "${App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)]} ${App.hashMap[resources.getString(R.string.foundinyourTextorEmailandPatient)]} ${App.hashMap[resources.getString(R.string.dateOfBirth)]}"
            findViewById<EditText>(R.id.etLastName).hint = App.hashMap[resources.getString(R.string.enterMailCode)]
            findViewById<EditText>(R.id.etDOB).hint = App.hashMap[resources.getString(R.string.enterPatientDateofBirth)]

            findViewById<Button>(R.id.btnBeginVisit).text =
                    App.hashMap[resources.getString(R.string.beginClinicianInvite)]
            findViewById<Button>(R.id.btnquite).text = App.hashMap[resources.getString(R.string.quit)]

        }


        // The dynamic link is resolved asynchronously and bound to this activity, so the listeners
        // are dropped if the activity stops first. A null result means the app was opened without
        // a link, and the plain email login form is shown.
        val dynamicData = Firebase.dynamicLinks.getDynamicLink(intent)
        dynamicData.addOnSuccessListener(this) { pendingDynamicLinkData ->
            if (pendingDynamicLinkData != null) {
                val deepLink = pendingDynamicLinkData.link
                val data = deepLink.toString().split("/")
                visitId = data.last()

                if (visitId != null) {
                    // "newpatient" is checked before "InstantInvite", so a link containing both
                    // opens registration. Any other link falls through to the email form.
                    if (deepLink.toString().contains("newpatient")) {
                        // Navigate to a new patient
                        val intent = Intent(this, RegistrationActivity::class.java)
                        // For a new-patient link, the same last segment is passed raw, without
                        // decoding, as the identity id.
                        intent.putExtra("userIdentityId", visitId)
                        startActivity(intent)
                    }
                    else if (deepLink.toString().contains("InstantInvite")) {
                        // Navigate to instantInviteScreenNew flow

                        val decodedUserID = String(Base64.getDecoder().decode(visitId))
                        // retry(2) resubscribes up to two more times, three attempts in all,
                        // before the error callback shows the code dialog.
                        userListViewModel.getTempCodeByVisitId(decodedUserID.toInt())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .retry(2)
                                .subscribe({ result ->
                                    result.visitId = decodedUserID.toInt()
                                    // The authorization is stored before branching, so both the
                                    // accelerated path and the code-entry path run with the token
                                    // returned for this visit.
                                    prefs!!.setAuth(result.authorization)

                                    val accelerate = result.accelerateInstantInvite
                                    // An accelerated invite skips the security-code screen and
                                    // goes straight to camera and microphone setup. Otherwise the
                                    // consent and policy texts are loaded and the code-entry
                                    // screen is shown.
                                    if (accelerate) {
                                        patientVerification = result
                                        showProgress(false)

                                        // An expired invite stays on this screen and only shows
                                        // the info dialog, and nothing further is stored.
                                        if (!patientVerification.expired) {
                                            prefs!!.setAuth(patientVerification.authorization)
                                            prefs!!.setPatientVerification(true)
                                            prefs!!.setLastLoggedEmail(patientVerification.email)

                                            // Recreate dependencies before launch EnableCamMicActivity
                                            userListViewModel = App.injectUserListViewModel()
                                            App.instance.createDependencies()
                                            etDateOfBirthString = etDateOfBirth.text.toString()

                                            // The keyboard is toggled and then hidden before
                                            // leaving, so it does not stay open over the next
                                            // screen.
                                            imm.toggleSoftInput(0, 0)
                                            imm.hideSoftInputFromWindow(otpView.windowToken, 0)
                                            val intent = Intent(this, EnableCamMicActivity::class.java)
                                            // The verification is passed as JSON, so
                                            // EnableCamMicActivity has to parse it back with the
                                            // same model class.
                                            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                                            intent.putExtra("Date", etDateOfBirthString)
                                            this.startActivity(intent)
                                            // finish() removes login from the back stack, so Back
                                            // from the call flow does not return here.
                                            finish()

                                        }
                                        else {
                                            AlertDialog.Builder(this)
                                                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                                                    .setMessage(App.hashMap[resources.getString(R.string.thecodeentered)])
                                                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                                        dialog.dismiss()
                                                    }
                                                    .create().show()
                                        }
                                    }
                                    else {
                                        // A fresh CompositeDisposable replaces the field, and only
                                        // the two requests below are tracked by it. The Rx chain
                                        // above is not added to it.
                                        disposable = CompositeDisposable()
                                        symptomsViewModel = App.injectSymptomsViewModel()
                                        // The consent and policy requests run in parallel, and
                                        // each calls setText() when it completes. setText() can
                                        // therefore run with only one of the two texts loaded.
                                        // Failures are ignored, which leaves the default
                                        // PracticeCompliance in place.
                                        disposable.add(symptomsViewModel.getConsentInfoByPracticeId(result.practiceId.toString())
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({
                                                    consentToTreatInfo = it
                                                    setText()
                                                }, {
                                                })
                                        )

                                        disposable.add(symptomsViewModel.getPolicyInfoByPracticeId(result.practiceId.toString())
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .retry(2)
                                                .subscribe({
                                                    privacyPolicyInfo = it
                                                    setText()
                                                }, {
                                                })
                                        )

                                        findViewById<LinearLayout>(R.id.email_login_form).visibility = View.GONE
                                        newInstantInviteFlow.visibility = View.VISIBLE
                                        // The login form is hidden before the code-entry flow is
                                        // shown, so only one of the two layouts is visible at a
                                        // time.
                                        instantInviteScreenNew(result, result.tempCode)
                                    }
                                }, {
                                    AlertDialog.Builder(this)
                                            .setTitle(App.hashMap[resources.getString(R.string.info)])
                                            .setMessage(App.hashMap[resources.getString(R.string.thecodeentered)])
                                            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            .create().show()
                                })
                    }
                    else {
                        findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
                    }
                }
                else {
                    AlertDialog.Builder(this)
                            .setTitle(App.hashMap[resources.getString(R.string.info)])
                            .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                dialog.dismiss()
                            }
                            .create().show()
                }
            }
            else {
                findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
            }
        }.addOnFailureListener(this) { e ->

        }

        // Done is consumed so the keyboard action does nothing further. The hardware Enter
        // key-down returns true as well.
        findViewById<EditText>(R.id.password).setOnEditorActionListener { v, id, event ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                return@setOnEditorActionListener true
            }
            (id == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN)
        }

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener {

        }

        // The login form and the begin-visit panel are toggled as a pair, so exactly one of them
        // is shown. The quit and new-begin-visit buttons reverse the toggle.
        findViewById<Button>(R.id.btnInstantInvite).setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.GONE
            findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.VISIBLE
        }

        etDateOfBirth.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Any key-down event is consumed by returning true, and the field then receives the key
        // only from the soft keyboard's text input. A five-character entry ending in "/" loses
        // that slash, so "12/5/" becomes "12/5", and the cursor is moved to the end.
        etDateOfBirth.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.keyCode == KeyEvent.KEYCODE_DEL || event.action == KeyEvent.ACTION_DOWN) {
                val text = etDateOfBirth.text.toString()
                if (!TextUtils.isEmpty(text) && text.length == 5 && text.substring(text.length - 1) == "/") {
                    etDateOfBirth.setText(etDateOfBirth.text.toString().substring(0, etDateOfBirth.text.toString().length - 1))
                    etDateOfBirth.setSelection(etDateOfBirth.length())
                }
                return@OnKeyListener true
            }
            false
        })

        findViewById<Button>(R.id.btnBeginVisit).setOnClickListener {

        }

        findViewById<Button>(R.id.btnNewBeginVisit).setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnquite).setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
        }

        findViewById<TextView>(R.id.txtCreateNewAccount).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.txtLostPassword).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.confirmation)])
                    .setMessage(App.hashMap[resources.getString(R.string.weareopeningabrowser)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.ok)]) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()

        }

        findViewById<TextView>(R.id.txtForgotUserName).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.confirmation)])
                    .setMessage(App.hashMap[resources.getString(R.string.weareopeningabrowser)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.ok)]) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()

        }

        // The last used email is filled in only after the listeners and labels above are set up.
        getLastEmail()


        // The receiver is not exported, so only broadcasts sent from within this app with the
        // FINGER_LOGIN action reach it.
        val filter = IntentFilter(FINGER_LOGIN)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // The fingerprint button appears only after a previous fingerprint login has been recorded
        // in prefs.
        if (prefs!!.getFingerLoggedIn()) {
            findViewById<ImageView>(R.id.btnFinger).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.btnFinger).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.btnFinger).setOnClickListener {
            // The 1 passed here is the mode value that FingerPrintActivity receives from the login
            // screen.
            FingerPrintActivity.start(this, 1)
        }
    }//End onCreate

}
