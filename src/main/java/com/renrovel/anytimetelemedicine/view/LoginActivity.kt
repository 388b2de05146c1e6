/*
 * Drives the entry screen: email and password sign-in, a repeat sign-in when a fingerprint
 * broadcast arrives, and joining a clinician's visit from an invite link or a typed invite code.
 * Each resume fetches the server address, rebuilds dependencies, then loads the languages, whose
 * labels are merged into App.hashMap; nearly every visible string is looked up there. A password
 * sign-in stores the token, loads the parent record, may offer a language switch, routes by user
 * type and fetches chat keys into the companion object. An invite either skips to camera and
 * microphone setup or shows a code-entry panel whose agreement text setText builds.
 */
package com.renrovel.anytimetelemedicine.view

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.fingerprint.FingerprintDialog
import com.renrovel.anytimetelemedicine.repository.model.InstantInvitePatientVerification
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.instantinvite.ConsentToTreatActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.PatientIdentityActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.PolicyInfoActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.TermsOfConditionsActivity
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import com.renrovel.anytimetelemedicine.view.physician.PhysicianActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mukesh.OtpView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber
import java.text.DecimalFormat
import java.util.Base64
import java.util.Calendar
import kotlin.text.Charsets

/**
 * The login screen implements the registration popup callback and shows the agreement text with
 * links to the practice's documents.
 */
class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    /**
     * Shared state lives in the companion, so it is process-wide and outlives any single
     * LoginActivity instance. mClickListener keeps a reference to the latest LoginActivity, and
     * visitId and the date string carry over between launches.
     */
    companion object {
        /**
         * Date of birth field, filled in by [DatePickerFragment]. Held in the companion object, so
         * it must be assigned before any invite code is accepted; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var etDateOfBirth: EditText
        /**
         * Typed as the popup callback interface, so whoever reads it can only reach
         * OnPopupItemClick, which this activity forwards to jointWithRegisterActivityPopup. It
         * stays null until the first onCreate assigns it.
         */
        var mClickListener: RegistrationActivity.OnRegisterPopupItemClick? = null
        /**
         * Holds the date-of-birth text copied just before this screen hands over to the next one.
         * The invite paths send it as the "Date" extra. onVisitCodeClick starts
         * PatientIdentityActivity with no extras, so there the date travels only through this
         * field.
         */
        var etDateOfBirthString: String = ""
        /**
         * Action string for the receiver registered in onCreate. It is a var, but the IntentFilter
         * keeps the value it was given at registration, so changing this later does not affect a
         * receiver that is already registered.
         */
        var FINGER_LOGIN: String = "FINGER LOGIN"
        /**
         * Last path segment of the dynamic link. The InstantInvite branch Base64-decodes it into a
         * numeric visit id, the newpatient branch passes it undecoded as userIdentityId, and
         * onBeginVisitClick decodes it again as UTF-8 text.
         */
        var visitId: String = ""
        /**
         * The three chat keys are written together in getApiKey's success handler, just before the
         * SUBSCRIBE_CHANNEL broadcast, so all three are filled by the time that broadcast goes
         * out. Until then they hold empty strings.
         */
        var pubKey: String = ""
        var subKey: String = ""
        var cipherKey: String = ""
        /**
         * Action of the broadcast that getApiKey sends once the chat keys above are stored. This
         * class sends it but registers no receiver for it.
         */
        var SUBSCRIBE_CHANNEL: String = "SUBSCRIBE CHANNEL"

        /**
         * First success callback of the instant invite screen; ignored.
         *
         * @param boolean The result value.
         */
        private fun onInstantInviteFirstSuccess(boolean: Boolean) { /* do nothing */ }

        /**
         * First error callback of the instant invite screen; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onInstantInviteFirstError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * Second success callback of the instant invite screen; ignored.
         *
         * @param boolean The result value.
         */
        private fun onInstantInviteSecondSuccess(boolean: Boolean) { /* do nothing */ }

        /**
         * Second error callback of the instant invite screen; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onInstantInviteSecondError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * With register popup joint. Occur error.
         *
         * @param throwable The throwable for error.
         */
        private fun onJointWithRegisterPopupFirstError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * With register popup joint. Occur error.
         *
         * @param throwable The throwable for error.
         */
        private fun onJointWithRegisterPopupSecondError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onCreateNestedFirstError(throwable: Throwable?) { /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onCreateNestedSecondError(throwable: Throwable?) { /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param exception The exception for error.
         */
        private fun onCreateError(exception: Exception?) { /* do nothing */
        }

        /**
         * Completion callback during creation; does nothing.
         */
        private fun onCreateDone() { /* do nothing */
        }

        /**
         * Process login error click; does nothing.
         *
         * @param dialog The clicked dialog.
         * @param witch  The which for current dialog.
         */
        private fun onProcessLoginErrorClick(dialog: DialogInterface?, witch: Int) {
            /* do nothing */
        }
    }

    /**
     * Assigned only in checkFingerLogin, after the fingerprint permission check passes; reading it
     * before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var keyguardManager: KeyguardManager
    /**
     * Also assigned only in checkFingerLogin. isFingerprintAuthAvailable reads it, so that helper
     * may only be called after this assignment, which is the order checkFingerLogin uses.
     */
    private lateinit var fingerprintManager: FingerprintManager
    /**
     * Bound in onCreate from the activity layout. Its click listener is set again each time
     * instantInviteScreenNew runs, so the response and code from the latest call are the ones a
     * tap sends.
     */
    private lateinit var btnAgreeAndContinue: Button
    /**
     * Code view inside the invite-code dialog, rebound every time dialogInstantInviteCode inflates
     * a new dialog. The close and cancel handlers hide the keyboard through its window token, so
     * they depend on this binding being current.
     */
    private lateinit var otpView: OtpView
    /**
     * txtLastName, etNewLastName and btnNewCancel belong to the code-entry panel in the activity
     * layout. dialogInstantInviteCode writes their labels, so onCreate must bind them before that
     * dialog can open.
     */
    private lateinit var txtLastName: TextView
    private lateinit var etNewLastName: EditText
    private lateinit var btnNewCancel: Button
    /**
     * txtText1, txtText2, btnCall, ivClose and inviteCodeEntry are rebound from each newly
     * inflated invite dialog, so after a second dialog opens they point at that dialog's views
     * only.
     */
    private lateinit var txtText1: TextView
    private lateinit var txtText2: TextView
    private lateinit var btnCall: Button
    /**
     * Birth-year entry of the code-entry panel, bound from the activity layout even though it
     * shares its id name with the dialog's code view. Its text becomes PaitientDOBYear and needs
     * at least four characters. onCreate and the panel's cancel button clear it.
     */
    private lateinit var otp_view_4: OtpView
    /**
     * Close icon of the invite dialog; it runs closeInviteDialog, which has the same steps as the
     * cancel button.
     */
    private lateinit var ivClose: ImageView
    /**
     * Heading of the invite dialog; its text is set from App.hashMap each time the dialog opens.
     */
    private lateinit var inviteCodeEntry: TextView
    /**
     * Container of the code-entry panel. It is made visible while email_login_form is hidden, and
     * the panel's cancel button reverses both.
     */
    private lateinit var newInstantInviteFlow: LinearLayout
    /**
     * This field starts as an empty response object, so the click handlers can always read
     * practiceId. The invite screen sets the invite's practice on it before verification replaces it.
     */
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    /**
     * Label above the birth-year entry; dialogInstantInviteCode sets its text from App.hashMap.
     */
    private lateinit var txtBirthYear: TextView
    /**
     * Not private. fetchApiLanguage fills its adapter, onResume and fetchApiLanguage restore the
     * stored position, and after sign-in its selected item's text is inserted into the language
     * switch prompt.
     */
    lateinit var spLanguage: Spinner
    /**
     * Assigned right after setContentView in onCreate. Every keyboard toggle and hide in this
     * class goes through it, including the one in getLastEmail later in onCreate.
     */
    private lateinit var imm: InputMethodManager
    /**
     * Replaced by a fresh injection after App.instance.createDependencies calls, so requests made
     * afterwards use the rebuilt wiring with the newly stored address or token.
     */
    private var userListViewModel = App.injectUserListViewModel()
    /**
     * Holds the sign-in, address, language and password-reset subscriptions. onDestroy disposes
     * it, which drops any of those callbacks still pending.
     */
    val disposeBag = CompositeDisposable()
    /**
     * Null until onCreate creates it. Every later access uses !!, so calling any of those methods
     * before onCreate throws.
     */
    private var prefs: Prefs? = null
    /**
     * Bound in onCreate from R.id.trems. setText replaces its whole text on each call, so the text
     * from the most recent call is the one shown.
     */
    private lateinit var terms: TextView
    /**
     * Created in getApiKey from this activity's ViewModelStore, so repeated calls get the same
     * instance for the life of the activity.
     */
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    /**
     * Both compliance fields start as fresh objects, so the show checks in setText can always
     * read them.
     */
    private var privacyPolicyInfo: PracticeCompliance = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance = PracticeCompliance()
    /**
     * Holds the chat-key request and the consent and policy requests. The invite paths assign a
     * new container to this field, and onDestroy disposes whichever container is assigned at that
     * moment.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Injected at construction and again before each pair of consent and policy loads in the
     * invite paths.
     */
    private var symptomsViewModel = App.injectSymptomsViewModel()
    /**
     * Public accessors. setPrefs replaces the instance that every !! read in this class uses, the
     * receiver's reads included.
     */
    fun getPrefs(): Prefs? = prefs

    fun setPrefs(prefs: Prefs?) {
        this.prefs = prefs
    }

    // Signs in again with the stored email and password, then routes the user by user type.
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs on the main thread for each FINGER_LOGIN broadcast. It reuses the email and
        // password that attemptLogin(User) saved to prefs, and then repeats that method's routing
        // with its own copy of the steps.
        override fun onReceive(context: Context, intent: Intent) {
            // Set before the request is sent, so the flag stays true even when this sign-in fails;
            // onCreate reads it to decide whether to show the fingerprint button next time.
            prefs!!.fingerLoggedIn = true
            val user = User(
                email = prefs?.lastLoggedEmail,
                password = prefs?.password
            )

            // The same sign-in request that attemptLogin sends, here without retries; any error
            // goes to processLoginError.
            val disposable = userListViewModel.signup(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // Login state and the new token are stored before the dependencies are rebuilt
                    // below, so the rebuilt wiring and the reinjected view model see the new
                    // token.
                    App.isLogged = true
                    prefs!!.loggedIn = true
                    prefs!!.auth = it.authorization!!
                    prefs!!.userType = it.userType
                    // Saves whatever the email field shows at this moment, not the stored email
                    // that this request was sent with.
                    prefs!!.lastLoggedEmail = findViewById<EditText>(R.id.email).text.toString()
                    logUser()
                    App.instance.createDependencies()
                    userListViewModel = App.injectUserListViewModel()
                    // User type 1 only gets the parent-only dialog and stops here. Every other
                    // type goes on to the parent record request.
                    if (prefs!!.userType == 1) {
                        AlertDialog.Builder(this@LoginActivity)
                            .setTitle(App.hashMap[resources.getString(R.string.loginError)])
                            .setMessage(App.hashMap[resources.getString(R.string.thisappisforparents)])
                            .setCancelable(false)
                            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                val builder2 = Uri.parse("https://play.google.com/store/apps/details?id=com.renrovel.anytimeclinician")

                                // ACTION_VIEW with a store page address lets whatever app handles
                                // that link open it.
                                val goToPlayStore = Intent(Intent.ACTION_VIEW, builder2)

                                startActivity(goToPlayStore)
                                dialog.dismiss()
                                showProgress(false)
                            }
                            .setNegativeButton(App.hashMap[resources.getString(R.string.dismiss)]) { dialog, _ ->
                                dialog.dismiss()
                                showProgress(false)
                            }
                            .create().show()
                    } else {
                        // retry(2) allows three attempts in all before processLoginError runs.
                        val disposable = userListViewModel.getUserParentDetails()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2L)
                            .subscribe({
                                showProgress(false)
                                // Crash reports are tagged with the parent id and with the email
                                // field's current text.
                                Crashlytics.setUserIdentifier(it.id.toString())
                                Crashlytics.setUserEmail(findViewById<EditText>(R.id.email).text.toString())
                                userListViewModel = App.injectUserListViewModel()
                                userListViewModel.saveUserParent(it)
                                // Unlike isNext, type 0 goes straight to moveLoginScreenToHome
                                // here, with no fingerprint offer and no language prompt.
                                if (prefs!!.userType == 0) {
                                    moveLoginScreenToHome(it)
                                } else if (prefs!!.userType == 1) {
                                    AlertDialog.Builder(this@LoginActivity)
                                        .setTitle(App.hashMap[resources.getString(R.string.loginError)])
                                        .setMessage(App.hashMap[resources.getString(R.string.thisappisforparents)])
                                        .setCancelable(false)
                                        .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                            val builder2 = Uri.parse("https://play.google.com/store/apps/details?id=com.renrovel.anytimeclinician")

                                            val goToPlayStore = Intent(Intent.ACTION_VIEW, builder2)

                                            startActivity(goToPlayStore)
                                            dialog.dismiss()
                                        }
                                        .setNegativeButton(App.hashMap[resources.getString(R.string.dismiss)]) { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .create().show()
                                } else if (prefs!!.userType == 2) {
                                    // Type 2 opens PhysicianActivity, and this activity stays open
                                    // beneath it.
                                    startActivity(Intent(this@LoginActivity, PhysicianActivity::class.java))
                                }
                                // The !! throws inside the success handler when the record has no
                                // userChannelId, and getApiKey is then not reached.
                                App.userChannelId = it.userChannelId!!.toString()
                                // Chat keys are fetched after routing has already started; their
                                // result only fills the companion fields and sends the broadcast.
                                getApiKey()
                            }, {
                                processLoginError()
                            })
                        disposeBag.add(disposable)
                    }
                }, { processLoginError() })
            // Both this subscription and the nested one go into disposeBag, so onDestroy cancels a
            // sign-in that is still in flight.
            disposeBag.add(disposable)

        }
    }

    /**
     * Loads the chat keys and publishes them through the companion fields and a SUBSCRIBE_CHANNEL
     * broadcast. After three failed attempts a dialog appears: try again calls this method once
     * more, adding a new subscription each time, and cancel finishes the activity.
     */
    private fun getApiKey() {
        val viewModelStore = viewModelStore
        val factory = App.injectChatAndVisitViewModelFactory()
        // ViewModelProvider returns the instance already kept in this store when there is one, so
        // the factory builds it only on the first call.
        chatAndVisitViewModel = ViewModelProvider(viewModelStore, factory).get(
            ChatAndVisitViewModel::class.java
        )
        disposable.add(chatAndVisitViewModel.getChatApiKey()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2L)
            .subscribe({
                pubKey = it.publishKey
                subKey = it.subscribeKey
                cipherKey = it.cipherKey
                // Sent only after all three keys are assigned, so anything that reads them when
                // this broadcast arrives sees the new values.
                sendBroadcast(Intent(SUBSCRIBE_CHANNEL))
            }, {
                // The androidx AlertDialog built here cannot be cancelled, so the user has to
                // choose one of its two buttons.
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                    .setCancelable(false)
                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.tryagain)]) { dialog, _ ->
                        dialog.dismiss()
                        getApiKey()
                    }.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                        dialog.dismiss()
                        // finish() closes the login screen itself, even if routing has already
                        // opened another screen on top of it.
                        finish()
                    }.show()
            }))

    }

    /**
     * Order matters here: the layout is set before any findViewById, imm before getLastEmail uses
     * it, and prefs before the cached labels are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Needed before getLastEmail and before every keyboard call made further down.
        imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        // This must be set before any registration popup calls back through mClickListener.
        mClickListener = this

        // Written into the companion object, so it refers to the field of the most recently
        // created LoginActivity; DatePickerFragment writes its result there.
        etDateOfBirth = findViewById(R.id.etDOB)
        spLanguage = findViewById(R.id.spLanguage)
        terms = findViewById(R.id.trems)

        // The code-entry panel views are bound now because dialogInstantInviteCode sets their
        // labels and instantInviteScreenNew sets their listeners, and both expect them to be
        // initialised.
        newInstantInviteFlow = findViewById(R.id.newInstantInviteFlow)
        etNewLastName = findViewById(R.id.etNewLastName)
        txtLastName = findViewById(R.id.txtLastName)
        txtBirthYear = findViewById(R.id.txtBirthYear)
        otp_view_4 = findViewById(R.id.otp_view)
        // Cleared so the birth-year entry starts empty each time the activity is created.
        otp_view_4.setText("")
        btnAgreeAndContinue = findViewById(R.id.btnAgreeAndContinue)
        btnNewCancel = findViewById(R.id.btnNewCancel)

        // Created here, before any prefs!! access below; every later method assumes it is set.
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
        val hashmapString = prefs!!.hashMapStore
        if (hashmapString.isNotEmpty()) {
            // Generic type arguments are erased at runtime, so Gson needs this TypeToken to build
            // a HashMap<String?, String?> rather than a raw map.
            val type = object : TypeToken<HashMap<String?, String?>?>() {}.type
            val gson = Gson()
            // The parsed map replaces App.hashMap as a whole, so labels held by an earlier map but
            // missing from this JSON are no longer available.
            App.hashMap = gson.fromJson(hashmapString, type)
            findViewById<EditText>(R.id.email).hint = App.hashMap[resources.getString(R.string.emailOrPhone)]
            findViewById<EditText>(R.id.password).hint = App.hashMap[resources.getString(R.string.password)]
            // A missing key makes this text read "null?", because the null value is turned into
            // text before the question mark is added.
            findViewById<TextView>(R.id.txtCreateNewAccount).text = App.hashMap[resources.getString(R.string.firstTimeHere)] + "?"
            findViewById<TextView>(R.id.txtLostPassword).text = App.hashMap[resources.getString(R.string.forgotPassword)]
            findViewById<TextView>(R.id.txtForgotUserName).text = App.hashMap[resources.getString(R.string.forgotusername)]
            findViewById<Button>(R.id.email_sign_in_button).text = App.hashMap[resources.getString(R.string.signIn)]

            findViewById<Button>(R.id.btnInstantInvite).text = App.hashMap[resources.getString(R.string.clickhereifinvitecode)]

            // Three translated fragments are joined with single spaces to form one instruction
            // sentence.
            findViewById<TextView>(R.id.pleaseEnterthesecuritycode).text =
                    "${App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)]} ${App.hashMap[resources.getString(R.string.foundinyourTextorEmailandPatient)]} ${App.hashMap[resources.getString(R.string.dateOfBirth)]}"
            // etLastName gets the mail-code hint and etDOB the date-of-birth hint, both from the
            // cached map.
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
                // Splitting on "/" gives the path segments. For a link ending in
                // "/InstantInvite/abc" the last element is "abc", and a link with a trailing slash
                // gives an empty last element.
                val data = deepLink.toString().split("/")
                // split always returns at least one element, so last() cannot throw here.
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
                        // Registration opens on top, and this screen stays in the back stack under
                        // it.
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
                                    prefs!!.auth = result.authorization

                                    // The response's accelerateInstantInvite flag picks between
                                    // the two invite paths below.
                                    val accelerate = result.accelerateInstantInvite
                                    // An accelerated invite skips the security-code screen and
                                    // goes straight to camera and microphone setup. Otherwise the
                                    // consent and policy texts are loaded and the code-entry
                                    // screen is shown.
                                    if (accelerate) {
                                        // The whole response becomes the current verification, so
                                        // its JSON is what EnableCamMicActivity receives.
                                        patientVerification = result
                                        // showProgress(false) shows the form and hides the
                                        // progress bar, whatever state an earlier request left
                                        // them in.
                                        showProgress(false)

                                        // An expired invite stays on this screen and only shows
                                        // the info dialog, and nothing further is stored.
                                        if (!patientVerification.expired) {
                                            // Written again from the same response, and
                                            // patientVerification marks this device as having
                                            // passed verification.
                                            prefs!!.auth = patientVerification.authorization
                                            prefs!!.patientVerification = true
                                            // getLastEmail later fills the email field from this
                                            // value.
                                            prefs!!.lastLoggedEmail = patientVerification.email

                                            // Recreate dependencies before launch EnableCamMicActivity
                                            userListViewModel = App.injectUserListViewModel()
                                            App.instance.createDependencies()
                                            // On this link path the field holds whatever was typed
                                            // on this screen, which may be nothing at all.
                                            etDateOfBirthString = etDateOfBirth.text.toString()

                                            // The keyboard is toggled and then hidden before
                                            // leaving, so it does not stay open over the next
                                            // screen.
                                            imm.toggleSoftInput(0, 0)
                                            // Hides the keyboard using the birth-year entry's
                                            // window token.
                                            imm.hideSoftInputFromWindow(otp_view_4.windowToken, 0)
                                            val intent = Intent(this, EnableCamMicActivity::class.java)
                                            // The verification is passed as JSON, so
                                            // EnableCamMicActivity has to parse it back with the
                                            // same model class.
                                            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                                            // The same "Date" key is used on every path that
                                            // leaves for the camera screen or the permission
                                            // screen.
                                            intent.putExtra("Date", etDateOfBirthString)
                                            this.startActivity(intent)
                                            // finish() removes login from the back stack, so Back
                                            // from the call flow does not return here.
                                            finish()

                                        }
                                        else {
                                            // An expired invite gets the same message as an error
                                            // from the lookup itself.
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
                                        // Reinjected before the two compliance requests below are
                                        // built.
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
                                        // The practice id is copied onto the existing verification
                                        // object rather than replacing it, so the links that
                                        // setText builds pass this practice.
                                        patientVerification.practiceId = result.practiceId
                                        newInstantInviteFlow.visibility = View.VISIBLE
                                        // The login form is hidden before the code-entry flow is
                                        // shown, so only one of the two layouts is visible at a
                                        // time.
                                        instantInviteScreenNew(result, result.tempCode)
                                    }
                                }, {
                                    // Any failure, after three attempts, shows the code-entered
                                    // message; the HTTP status is not checked on this path.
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
                        // Any other link shows the email form and hides the begin-visit panel,
                        // just as opening the app without a link does.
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

        // Done starts a login through onLoginEditorAction. The hardware Enter key-down returns
        // true as well.
        findViewById<EditText>(R.id.password).setOnEditorActionListener { v, id, event ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                return@setOnEditorActionListener onLoginEditorAction(v, id, event)
            }
            (id == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN)
        }

        // The sign-in button and the keyboard Done action both end up in attemptLogin.
        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener {
            onSignInClick(it)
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
        // On a delete key-down, a five-character entry ending in "/" loses that slash, so
        // "12/5/" becomes "12/5", the cursor is moved to the end and the key is consumed. All
        // other keys reach the field as usual.
        etDateOfBirth.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                // Read once, so the emptiness, length and slash checks all see the same text.
                val text = etDateOfBirth.text.toString()
                if (!TextUtils.isEmpty(text) && text.length == 5 && text.substring(text.length - 1) == "/") {
                    etDateOfBirth.setText(etDateOfBirth.text.toString().substring(0, etDateOfBirth.text.toString().length - 1))
                    // setText moves the cursor to the start of the field, so it is put back at the
                    // end for further typing.
                    etDateOfBirth.setSelection(etDateOfBirth.length())
                    return@OnKeyListener true
                }
            }
            // Returning false lets every other key, including delete at other lengths, reach the
            // field as usual.
            false
        })

        // Opens the invite code dialog; the values typed into this panel's own fields are not read
        // on this path.
        findViewById<Button>(R.id.btnBeginVisit).setOnClickListener {
            onInviteClick(it)
        }

        findViewById<Button>(R.id.btnNewBeginVisit).setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnquite).setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.newllBeginVisit).visibility = View.GONE
        }

        // Opens registration with no extras, unlike the newpatient link, which passes
        // userIdentityId.
        findViewById<TextView>(R.id.txtCreateNewAccount).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
        }

        // Two confirmations come before the reset request: this dialog, then the one in
        // onForgotPasswordClick.
        findViewById<TextView>(R.id.txtLostPassword).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.confirmation)])
                    .setMessage(App.hashMap[resources.getString(R.string.weareopeningabrowser)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.ok)]) { dialog, _ ->
                        dialog.dismiss()
                        // Inside the dialog lambda, this still refers to the activity, and it is
                        // the tapped view from the outer click listener.
                        onForgotPasswordClick(this, it)
                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()

        }

        // Confirms first, then onForgotUserNameClick opens the address stored in
        // R.string.forgotUserNameLink.
        findViewById<TextView>(R.id.txtForgotUserName).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.confirmation)])
                    .setMessage(App.hashMap[resources.getString(R.string.weareopeningabrowser)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.ok)]) { dialog, _ ->
                        dialog.dismiss()
                        onForgotUserNameClick(this, it)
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
        // ContextCompat applies the not-exported flag on platform versions that support it.
        // onDestroy unregisters this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // The fingerprint button appears only after a previous fingerprint login has been recorded
        // in prefs.
        if (prefs!!.fingerLoggedIn) {
            findViewById<ImageView>(R.id.btnFinger).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.btnFinger).visibility = View.GONE
        }
        // Unlike checkFingerLogin, this click goes to FingerPrintActivity without checking
        // hardware or enrolment first.
        findViewById<ImageView>(R.id.btnFinger).setOnClickListener {
            // The 1 passed here is the mode value that FingerPrintActivity receives from the login
            // screen.
            FingerPrintActivity.start(this, 1)
        }
    }//End onCreate

    /**
     * Runs after onCreate and on every return to this screen, so the address and language chain
     * restarts each time.
     */
    override fun onResume() {
        super.onResume()
        // The API address is fetched on every resume, before the labels are set.
        fetchApiUrl()
        // The email field is looked up first so the relabelling only runs when the login layout is
        // the one in place.
        if(findViewById<EditText>(R.id.email) != null) {
            // Visible text comes from App.hashMap, keyed by the string resource value, so a key
            // with no entry gives a null label.
            findViewById<EditText>(R.id.email).hint = App.hashMap[resources.getString(R.string.emailOrPhone)]
            findViewById<EditText>(R.id.password).hint = App.hashMap[resources.getString(R.string.password)]
            findViewById<TextView>(R.id.txtCreateNewAccount).text =
                App.hashMap[resources.getString(R.string.firstTimeHere)] + "?"
            findViewById<TextView>(R.id.txtLostPassword).text =
                App.hashMap[resources.getString(R.string.forgotPassword)]
            findViewById<TextView>(R.id.txtForgotUserName).text =
                App.hashMap[resources.getString(R.string.forgotusername)]
            findViewById<Button>(R.id.email_sign_in_button).text =
                App.hashMap[resources.getString(R.string.signIn)]
            findViewById<Button>(R.id.btnInstantInvite).text =
                App.hashMap[resources.getString(R.string.clickhereifinvitecode)]
            findViewById<TextView>(R.id.pleaseEnterthesecuritycode).text =
                App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)] + " " +
                        App.hashMap[resources.getString(R.string.foundinyourTextorEmailandPatient)] + " " +
                        App.hashMap[resources.getString(R.string.dateOfBirth)]
            findViewById<EditText>(R.id.etLastName).hint =
                App.hashMap[resources.getString(R.string.enterMailCode)]
            findViewById<EditText>(R.id.etDOB).hint =
                App.hashMap[resources.getString(R.string.enterPatientDateofBirth)]
            findViewById<Button>(R.id.btnBeginVisit).text =
                App.hashMap[resources.getString(R.string.beginClinicianInvite)]
            findViewById<Button>(R.id.btnquite).text =
                App.hashMap[resources.getString(R.string.quit)]


            // Stored language values start at one and zero means none was chosen, so one is
            // subtracted to get the spinner position; zero falls back to the first entry.
            if(prefs!!.languages==0) {
                spLanguage.setSelection(0)
            }
            else{
                // With a stored value of 3 the spinner selects position 2.
                spLanguage.setSelection(prefs!!.languages-1)
            }
        }
    }

    /**
     * Inflates a new dialog on each call, rebinds the dialog views, fills their labels and wires
     * completion, close and cancel. Only the completion listener starts a request.
     */
    private fun dialogInstantInviteCode() {
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_instant_invite_code, null)
        // Built but not yet shown, so every listener below is in place before the user can type.
        val customDialog = customDialog(this, dialogView)

        inviteCodeEntry = dialogView.findViewById(R.id.inviteCodeEntry)
        txtText1 = dialogView.findViewById(R.id.txtText1)
        txtText2 = dialogView.findViewById(R.id.txtText2)
        otpView = dialogView.findViewById(R.id.otp_view)
        // Touches on the code view are passed to a shared handler, which decides whether the event
        // is consumed.
        otpView.setOnTouchListener(View.OnTouchListener { v, event ->
            return@OnTouchListener onOtpViewTouch(otpView, v, event)
        })
        ivClose = dialogView.findViewById(R.id.iv_close)
        btnCall = dialogView.findViewById(R.id.btnCall)

        // Focus is requested before the keyboard is toggled so typing goes straight into the code
        // view.
        otpView.requestFocus()
        // SHOW_FORCED keeps the keyboard open until something hides it explicitly, which the close
        // and cancel handlers do.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        inviteCodeEntry.text = App.hashMap[resources.getString(R.string.inviteCodeEntry)]
        txtText1.text = App.hashMap[resources.getString(R.string.inviteCodeProvidedBy)]
        txtText2.text = App.hashMap[resources.getString(R.string.enteryoursixdigit)]
        btnCall.text = App.hashMap[resources.getString(R.string.cancel)]
        // These views are properties of the activity, not of the inflated dialog, and are
        // lateinit, so they must be bound before this dialog opens.
        etNewLastName.hint = App.hashMap[resources.getString(R.string.lastNameofPatient)]
        txtLastName.text = App.hashMap[resources.getString(R.string.enterPatientLastName)]
        txtBirthYear.text = App.hashMap[resources.getString(R.string.birthyearforPatient)]
        btnAgreeAndContinue.text =
            App.hashMap[resources.getString(R.string.agreeandcontinuetovisit)]
        btnNewCancel.text = App.hashMap[resources.getString(R.string.cancel)]
        // Called once the code view holds its full length of digits, with the entered code and the
        // dialog so the dialog can be closed.
        otpView.setOtpCompletionListener { stirng -> verifyInviteCode(customDialog, stirng) }

        // Close and cancel run the same steps: dismiss the dialog, then toggle and hide the
        // keyboard.
        ivClose.setOnClickListener { view -> closeInviteDialog(customDialog, view) }


        btnCall.setOnClickListener { view -> dismissInviteDialog(customDialog, view) }

        customDialog.show()
    }

    /**
     * Reports a failed invite-code check with dialogs built on the activity passed in. It applies
     * the same mapping of 400 error names to messages as onInviteCodeError.
     */
    private fun handleInviteCodeFailure(context: Activity, throwable: Throwable) {
        // Only HTTP errors show a dialog. Any other throwable passes without a message to the
        // user.
        if (throwable is HttpException){
            // A 400 response carries a JSON body whose "name" field picks the message. NotFound
            // and CodeExpired have their own text, and any other name gets the generic one.
            if (throwable.code() == 400) {
                // A missing error body skips this whole block, so no dialog appears.
                throwable.response()?.errorBody()?.let {
                    Timber.i("Timber: $it")
                    try {
                        // The error body can be read once, so it is parsed here a single time. A
                        // body that is not JSON, or has no "name", is caught below and shows no
                        // dialog.
                        val jObjError = JSONObject(it.string())
                        if (jObjError.getString("name") == "NotFound") {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.invitecodecorrected)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        } else if (jObjError.getString("name") == "CodeExpired") {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.codehasexpired)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        } else {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        }
                        // The name is read from the JSON a second time, after the dialog has been
                        // shown.
                        Timber.i("Timber: ${jObjError.getString("name")}")


                    } catch (e: Exception) {
                        // A parse failure only prints the stack trace, and the user sees nothing.
                        e.printStackTrace()
                    }

                }
            }

            else {
                // Any HTTP status other than 400 gets the generic message without reading the
                // body.
                AlertDialog.Builder(context)
                    .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                        App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                    )  .setPositiveButton(
                        App.hashMap[context.resources.getString(R.string.okayNew)]
                    ) { dialog, _ ->
                        dialog.dismiss()

                    }
                    .create().show()
            }

        }
    }


    /**
     * Builds the dialog without showing it, so callers can wire up listeners before calling
     * show().
     */
    private fun customDialog(context: Context, dialogView: View): AlertDialog {
        // The dialog cannot be cancelled with back or an outside tap, so it closes only through
        // its own close or cancel controls.
        val dialog = AlertDialog.Builder(context).setView(dialogView).setCancelable(false).create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog
    }

    private fun focusAndShowKeyboard(context: Context, editText: EditText) {
        editText.requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Logs at warning level with the exception attached. The tag text is kept as it stands.
     */
    private fun logFingerprintFailure(e: Exception) {
        Timber.w(e, "getDynamicLink:onFailure")
    }

    /**
     * Returns true when a login was started, which tells the editor the action was handled; any
     * other action id returns false and the editor handles it as usual.
     */
    private fun onLoginEditorAction(
        textview: TextView,
        id: Int,
        keyEvent_: KeyEvent?
    ): Boolean {
        // IME_NULL covers the hardware enter key as well as the keyboard's done action. Both start
        // a login and consume the event.
        if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_NULL)) {
            attemptLogin()
            return true
        }
        return false
    }

    /**
     * Sign-in button handler. It calls attemptLogin with no checks of its own, because
     * attemptLogin validates both fields.
     */
    private fun onSignInClick(onSignIn: View) {
        attemptLogin()
    }

    /**
     * Invite button handler; it only opens the code dialog.
     */
    private fun onInviteClick(onInvite: View) {
        dialogInstantInviteCode()
    }

    /**
     * Handles a key press on the date-of-birth field: delete empties the field. Every key returns
     * false, so the event still goes on to the field.
     */
    private fun onDateOfBirthKey(
        view: View?,
        i: Int,
        keyEvent_: KeyEvent?
    ): Boolean {
        val keyCode = i
        return when(keyCode) {
            // Delete clears the whole date of birth rather than one character. It returns false so
            // the key event is not marked as handled.
            KeyEvent.KEYCODE_DEL -> {
                etDateOfBirth.setText("")
                false
            }
            else -> false
        }
    }

    /**
     * Validates etLastName and the date of birth, showing the required-field error on the first
     * empty one, then decodes visitId as UTF-8 text.
     */
    private fun onBeginVisitClick(context: Context, beginVisit: View) {

        // The last name is checked before the date of birth, so only the first empty field gets an
        // error at a time.
        if(TextUtils.isEmpty((findViewById<EditText>(R.id.etLastName)).text.toString())){
            (findViewById<EditText>(R.id.etLastName)).setError(App.hashMap[context.resources.getString(
                R.string.thisfieldisrequired
            )])
        }else if(TextUtils.isEmpty(etDateOfBirth.text.toString())){
            // setError shows the translated required-field message on the date field.
            etDateOfBirth.setError(App.hashMap[context.resources.getString(
                R.string.thisfieldisrequired
            )])
        }else {

            // visitId is decoded from Base64 as UTF-8 text. A decoded value that is empty shows
            // the unable-to-continue message.
            val lastName = String(Base64.getDecoder().decode(visitId), Charsets.UTF_8)
            if (lastName.isNullOrEmpty()) {
                AlertDialog.Builder(context)
                    .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                        App.hashMap[context.resources.getString(R.string.unabletocontinue)]
                    )
                    .setPositiveButton(
                        App.hashMap[context.resources.getString(R.string.okayNew)]
                    ) { dialog, _ ->
                        dialog.dismiss()

                    }.create().show()
            }
        }



    }

    /**
     * Requires both etCode and the date of birth, then opens PatientIdentityActivity with no
     * extras; the date is passed on only through the companion field etDateOfBirthString.
     */
    private fun onVisitCodeClick(vsitCodeVisit: View) {
        if(TextUtils.isEmpty((findViewById<EditText>(R.id.etCode)).text.toString())){
            (findViewById<EditText>(R.id.etCode)).setError(App.hashMap[resources.getString(
                R.string.thisfieldisrequired
            )])
        }else if(TextUtils.isEmpty(etDateOfBirth.text.toString())){
            etDateOfBirth.setError(App.hashMap[resources.getString(
                R.string.thisfieldisrequired
            )])
        }else {
            // The date of birth is copied into the companion object so it is still there after the
            // next activity starts.
            etDateOfBirthString = etDateOfBirth.text.toString()
            val goToMainOverView = Intent(this, PatientIdentityActivity::class.java)
            startActivity(goToMainOverView)
        }
    }

    /**
     * Cancel button handler; the confirmation and the restart happen in cancelVisit.
     */
    private fun onCancelVisitClick(cancelVisitBtn: View) {
        cancelVisit()
    }

    private fun onRegisterClick(context: Context, register: View) {
        // The registration screen reads its text from App.hashMap, so it is opened only when that
        // map is present.
        if(App.hashMap!=null) {
            // Started through the context that was passed in rather than through this activity.
            val goToCreateAccount = Intent(context, RegistrationActivity::class.java)
            context.startActivity(goToCreateAccount)
        }
        else{
            // This message is built from App.hashMap as well.
            AlertDialog.Builder(context)
                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                    App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                )
                .setPositiveButton(
                    App.hashMap[context.resources.getString(R.string.okayNew)]
                ) { dialog, _ ->
                    dialog.dismiss()

                }.create().show()
        }
    }


    /**
     * Second confirmation of the password reset. An empty title is passed, so only the translated
     * question and the two buttons carry text.
     */
    private fun onForgotPasswordClick(context: Context, resetPassword: View){
        AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(App.hashMap[context.resources.getString(R.string.doyouwanttoresetyourpassword)])
            .setPositiveButton(
                App.hashMap[context.resources.getString(R.string.yes)]
            ) { dialog, _ ->
                onResetConfirm(context, dialog)

            }
            .setNegativeButton(
                App.hashMap[context.resources.getString(R.string.cancel)]
            ) { dialog, _ ->
                dialog.dismiss() // Dismiss the dialog when the negative button is clicked
            }.create().show()



    }

    /**
     * The confirmation dialog is dismissed before the reset starts, so it does not stay on screen
     * during the request.
     */
    private fun onResetConfirm(context: Context, dialog: DialogInterface) {
        dialog.dismiss()
        resetPassword()
    }

    /**
     * Opens the forgot-username address through ACTION_VIEW; no server request is made here.
     */
    private fun onForgotUserNameClick(context: Context, resetPassword: View){
        val resetPasswordUrlRhs = context.resources.getString(R.string.forgotUserNameLink)
        // The forgot-username address comes from a string resource and opens in whatever app
        // handles ACTION_VIEW for it.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(resetPasswordUrlRhs))
        // The action was set just above, so this check always passes.
        if (browserIntent.action != null) {
            startActivity(browserIntent)
        }
    }

    /**
     * Fingerprint click handler that hands over to checkFingerLogin, which deals with permission,
     * hardware and enrolment.
     */
    private fun onFingerClick(context: Context, fingerprint: View) {
        checkFingerLogin()
    }

    // Touching the code field moves focus to it and opens the keyboard
    private fun onOtpViewTouch(otpField: OtpView, view: View, event: MotionEvent): Boolean {
        // Returning true consumes the touch, so OtpView does not process it itself; focus and the
        // keyboard come from focusAndShowKeyboard instead.
        focusAndShowKeyboard(view.context, otpField)
        return true
    }

    // Verifies the entered instant-invite code and continues the join flow on success
    private fun verifyInviteCode(dialog: AlertDialog?, code: String) {
        // Stored globally before the request so that jointWithRegisterActivityPopup can copy it
        // into the verification data and the instant-invite screen.
        App.tempCode = code
        // The entered code is sent under the key "TempCode" in a plain map.
        val params = HashMap<String, Any>()
        params["TempCode"] = code
        // retry(2) gives three attempts before onInviteCodeError runs.
        userListViewModel.instantInvitePatientVerificationByTempCode(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe(
                { onInviteCodeVerified(dialog, it) },
                { onInviteCodeError(it) }
            )
    }

    /**
     * Closes the code dialog before continuing, so the verification flow does not start with the
     * dialog still on top.
     */
    private fun onInviteCodeVerified(dialog: AlertDialog?, response: PatientVerificationResponseNew) {
        // The non-null assertion throws if the caller passed no dialog.
        dialog!!.dismiss()
        jointWithRegisterActivityPopup(response)
    }

    // Shows a message matching the error name returned for a rejected code
    private fun onInviteCodeError(e: Throwable) {
        // The safe cast gives null for errors that are not HTTP errors, and those skip every
        // branch below.
        val httpException = e as? HttpException
        if (httpException != null) {
            // Only a 400 has its body parsed for an error name. Other HTTP codes show the generic
            // message, and errors that are not HttpException show no dialog.
            if (httpException.code() == 400) {
                // response() may be null, and then nothing is shown.
                val errorBody = httpException.response()?.errorBody()
                if (errorBody != null) {
                    Timber.i("Timber: $errorBody")
                    try {
                        // The error body can be consumed only once. If it is not JSON or has no
                        // "name" key, the exception is caught and no dialog is shown.
                        val name = JSONObject(errorBody.string()).getString("name")
                        // NotFound, CodeExpired and any other name each map to a different
                        // translated message.
                        if (name == "NotFound") {
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle(App.hashMap[resources.getString(R.string.info)])
                                .setMessage(App.hashMap[resources.getString(R.string.invitecodecorrected)])
                                .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                                .create()
                                .show()
                        } else if (name == "CodeExpired") {
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle(App.hashMap[resources.getString(R.string.info)])
                                .setMessage(App.hashMap[resources.getString(R.string.codehasexpired)])
                                .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                                .create()
                                .show()
                        } else {
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle(App.hashMap[resources.getString(R.string.info)])
                                .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                                .create()
                                .show()
                        }
                        Timber.i("Timber: $name")
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            } else {
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
    }

    /**
     * Cancel button handler of the code dialog, with the same steps as closeInviteDialog.
     */
    private fun dismissInviteDialog(dialog: AlertDialog?, view: View) {
        // The !! throws if a null dialog is passed; both callers pass the dialog built in
        // dialogInstantInviteCode.
        dialog!!.dismiss()
        imm.toggleSoftInput(0, 0)
        // Uses the token of the dialog's code view, the view that had the keyboard.
        imm.hideSoftInputFromWindow(otpView.windowToken, 0)
    }

    private fun closeInviteDialog(dialog: AlertDialog?, view: View) {
        dialog!!.dismiss()
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(otpView.windowToken, 0)
    }

    /**
     * Continues after a verified code, whether it came from the code dialog or from the
     * registration popup callback. The response's accelerate flag picks the path, the same way the
     * dynamic link handler does.
     */
    private fun jointWithRegisterActivityPopup(it: PatientVerificationResponseNew) {
        // Auth is stored before branching, so both the accelerated path and the consent path send
        // it on their next requests.
        prefs!!.auth = it.authorization
        if (it.accelerateInstantInvite) {
            patientVerification = it
            // The code typed by the user is put onto the response before the response is
            // serialised for the next screen.
            patientVerification.tempCode = App.tempCode
            showProgress(false)
            // An expired verification leaves prefs flagged unverified and only shows the "code
            // entered" message.
            if (!patientVerification.expired) {

                prefs!!.auth = patientVerification.authorization
                prefs!!.patientVerification = true
                prefs!!.lastLoggedEmail = patientVerification.email
                // The view model and dependencies are rebuilt after the new auth is saved, so
                // later calls pick up the stored credentials.
                userListViewModel = App.injectUserListViewModel()
                App.instance.createDependencies()
                // Reads the companion-held date-of-birth field, which must already be initialized.
                // Its text is passed on as the "Date" extra in both permission branches.
                etDateOfBirthString = etDateOfBirth.text.toString()
                imm.toggleSoftInput(0, 0)
                imm.hideSoftInputFromWindow(otp_view_4.windowToken, 0)
                // When both camera and microphone are granted, the flow goes straight to
                // EnableCamMicActivity and this screen is finished. Otherwise
                // AccessPermissionActivity is opened with checkPermission set to 2, and this
                // activity stays on the back stack.
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        applicationContext,
                        android.Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(this@LoginActivity, EnableCamMicActivity::class.java)
                    intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                    intent.putExtra("Date", etDateOfBirthString)
                    startActivity(intent)
                    finish()
                } else {
                    // Written to App state before AccessPermissionActivity starts.
                    App.CheckPermission = 2
                    val intent =
                        Intent(this@LoginActivity, AccessPermissionActivity::class.java)
                    intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                    intent.putExtra("Date", etDateOfBirthString)
                    startActivity(intent)
                }
            } else {
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                    .setMessage(App.hashMap[resources.getString(R.string.thecodeentered)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }

        } else {
            // Hides the email form and shows the code-entry panel before the compliance texts
            // arrive.
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.GONE
            patientVerification.practiceId = it.practiceId
            newInstantInviteFlow.visibility = View.VISIBLE
            // The token was already stored at the top of this method; it is written again here
            // with the same value.
            prefs!!.auth = it.authorization
            // A new container holds the consent and policy requests for this practice.
            disposable = CompositeDisposable()
            symptomsViewModel = App.injectSymptomsViewModel()
            // The consent request has no retry, unlike the policy request below, so a single
            // failure goes straight to onJointWithRegisterPopupFirstError.
            disposable.add(
                symptomsViewModel.getConsentInfoByPracticeId(it.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { onConsentInfoLoaded(this, it) },
                        { onJointWithRegisterPopupFirstError(it) }
                    )
            )
            // retry(2) gives the policy request three attempts, after which
            // onJointWithRegisterPopupSecondError ignores the error.
            disposable.add(
                symptomsViewModel.getPolicyInfoByPracticeId(it.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe(
                        { onPolicyInfoLoaded(this,it) },
                        { onJointWithRegisterPopupSecondError(it) }
                    )
            )
            // This runs right away with the default PracticeCompliance values. setText runs again
            // as each request returns.
            instantInviteScreenNew(it, App.tempCode)
            setText()
        }
    }

    /**
     * The two requests can finish in either order. Each callback stores its own result and calls
     * setText again, so the text matches whatever has arrived so far.
     */
    private fun onConsentInfoLoaded(activity: LoginActivity, data: PracticeCompliance) {
        activity.consentToTreatInfo = data
        activity.setText()
    }

    private fun onPolicyInfoLoaded(activity: LoginActivity, data: PracticeCompliance) {
        activity.privacyPolicyInfo = data
        activity.setText()
    }

    // Builds the agreement text with bold, clickable links to the terms, privacy policy
    // and consent documents, depending on which of them the practice shows.
    private fun setText() {
        // Exactly one of the four branches below runs, because each tests a different combination
        // of the two show flags. Both fields are read with !!, so setting either one to null
        // before this call throws.
        if (privacyPolicyInfo!!.show
                && consentToTreatInfo!!.show) {
            // Every phrase is looked up in App.hashMap by its resource string. If a key is
            // missing, the template inserts "null" into the text, and the later !! lookups throw a
            // NullPointerException.
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.privacypolicynotice)]}, " +
                    "${App.hashMap[getString(R.string.andproviding)]} " +
                    "${App.hashMap[getString(R.string.AuthorizationforTelemedicine)]}"

            // msg is a non-null String, so this block always runs. Inside it, "it" and msg are the
            // same text.
            msg?.let {
                // Tapping the terms link opens TermsOfConditionsActivity. The practice id goes
                // under the "PatientVerificationData" extra in whatever type practiceId has.
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                // A span object can be attached only once to a Spannable, and setting it again
                // just moves it. So each range gets its own StyleSpan and its own
                // ForegroundColorSpan.
                val bold = StyleSpan(Typeface.BOLD)



                // All spans go on a single Spannable built from msg. The text is never edited
                // afterwards, so the inclusive and exclusive flags only differ if characters are
                // inserted at a span edge.
                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                // Each span range comes from indexOf, which finds the first occurrence of the
                // phrase. If the phrase also appears inside an earlier part of the message, the
                // link lands on that earlier text. For example, with a 24-character lead-in
                // followed by a space, the terms phrase starts at 25 and ends at 25 plus its
                // length, just before ", ".
                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val clickableTerm4 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, PolicyInfoActivity::class.java)
                        // Unlike the terms and consent links, this link passes the practice id as
                        // a String. PolicyInfoActivity must read the extra as a String, or it will
                        // not find the value.
                        i.putExtra("PatientVerificationData", patientVerification.practiceId.toString())
                        startActivity(i)
                    }
                }
                val bold4 = StyleSpan(Typeface.BOLD)

                // The privacy phrase sits between two ", " separators here, so its end is computed
                // from the phrase length rather than from msg.length.
                style.setSpan(
                    clickableTerm4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )



                // Third link, for the consent phrase. Like the terms link, it passes practiceId
                // unchanged.
                val clickableTerm = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, ConsentToTreatActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val boldAllConsent = StyleSpan(Typeface.BOLD)

                // The consent phrase is always the last part of the message, so its span runs to
                // msg.length instead of adding the phrase length.
                style.setSpan(
                    clickableTerm,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    boldAllConsent,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                // Setting the text alone does not make the links respond. Each branch must also
                // set the movement method, so that ClickableSpan.onClick receives taps.
                terms.text = style
                // LinkMovementMethod is what routes touch events on the TextView to the
                // ClickableSpans. Without it the styled text shows but cannot be tapped.
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // This message has no privacy phrase. The terms phrase is followed directly by the "and
        // providing" phrase and then the consent phrase.
        if (!privacyPolicyInfo!!.show && consentToTreatInfo!!.show) {
            // Layout of this message: lead-in, space, terms, ", ", and-providing phrase, space,
            // consent. With a 10-character lead-in and a 12-character terms phrase, the terms span
            // runs from 11 to 23, and ", " starts at 23.
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.andproviding)]} " +
                    "${App.hashMap[getString(R.string.AuthorizationforTelemedicine)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                // The terms span ends at its own length because more text follows it in this
                // message.
                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                val clickableTerm = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, ConsentToTreatActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val boldAllConsent = StyleSpan(Typeface.BOLD)

                // As in the full message, consent is the tail here, so its span ends at
                // msg.length.
                style.setSpan(
                    clickableTerm,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    boldAllConsent,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                // The same two assignments, text then movement method, end every branch.
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // Without consent, the message ends with the privacy phrase. Its span therefore runs to
        // msg.length, while the terms span still stops before the ", " separator.
        if (privacyPolicyInfo!!.show && !consentToTreatInfo!!.show) {
            // Layout of this message: lead-in, space, terms, ", ", privacy phrase. With a
            // 10-character lead-in and a 12-character terms phrase, the privacy phrase starts at
            // 25 and runs to msg.length.
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.privacypolicynotice)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val clickableTerm4 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, PolicyInfoActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId.toString())
                        startActivity(i)
                    }
                }
                val bold4 = StyleSpan(Typeface.BOLD)

                // The privacy phrase is the tail of this message, so the span ends at msg.length.
                // The intent again passes the practice id as a String.
                style.setSpan(
                    clickableTerm4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // When neither document is shown, only the terms phrase is linked. It follows the lead-in
        // and a single space, and runs to the end of the message.
        if (!privacyPolicyInfo!!.show && !consentToTreatInfo!!.show) {
            // With a 10-character lead-in, the terms span runs from 11 to msg.length and covers
            // everything after the space.
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                // Terms is the tail of this message, so this span, unlike the other branches, ends
                // at msg.length.
                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * toggleSoftInput runs before the window-token hide, and the same pair of calls is repeated
     * after a successful verification.
     */
    fun hideKeyboard(view: View) {
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Wires the code-entry panel for one verification response. Each call replaces both button
     * listeners, so the response and code captured here are the ones the next Agree tap sends.
     */
    private fun instantInviteScreenNew(response: PatientVerificationResponseNew, tampCode: String) {

        // Cancel returns to the email login form and clears both inputs, so reopening the invite
        // flow starts empty.
        btnNewCancel.setOnClickListener {
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.VISIBLE
            newInstantInviteFlow.visibility = View.GONE
            otp_view_4.setText("")
            etNewLastName.setText("")
        }


        btnAgreeAndContinue.setOnClickListener {
            // When nothing has focus, no keyboard is hidden; the View built here is not attached
            // or used.
            if (currentFocus == null) {
                View(this)
            } else {
                currentFocus?.let { this.hideKeyboard(it) }
            }

            // The last name is checked before the birth year, so when both are missing only the
            // last-name dialog appears.
            if (etNewLastName.text.isNotEmpty()) {

                // The year field must hold at least 4 characters. Longer input passes this check
                // and is sent unchanged.
                if (otp_view_4.text.toString().length >= 4) {

                    // A new request object is built on every tap; its fields are filled below
                    // under their own names.
                    val verification: InstantInvitePatientVerification = InstantInvitePatientVerification()

                    // The visit id comes from the earlier response, not from this panel.
                    verification.visitid = response.visitId.toString()
                    verification.TempCode = tampCode
                    verification.PaitientDOBYear = otp_view_4.text.toString()
                    // The last name is sent exactly as typed; the only check above is that it is
                    // not empty.
                    verification.PatientLastName = etNewLastName.text.toString()

                    // retry(2) resubscribes up to two more times on any error, so the request can
                    // be sent three times before the error handler below runs.
                    userListViewModel.patientVerification(verification)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(2)
                        .subscribe({
                            // The server reply is stored as-is, then the fields from the earlier
                            // verification response are copied onto it. The later checks and the
                            // JSON handed to the next screen depend on those copied fields.
                            this.patientVerification = it
                            it.authorization = response.authorization
                            it.tempCode = tampCode
                            it.visitId = response.visitId
                            it.isAddedByClinician = response.isAddedByClinician

                            // Auth is written here before the expired check, so even an expired
                            // code leaves this authorization in prefs.
                            prefs!!.auth = it.authorization

                            showProgress(false)
                            // An expired code arrives as a successful response with this flag set.
                            // It gets a dialog here, while the server's "CodeExpired" error name
                            // is handled in the error branch.
                            if (!this.patientVerification.expired) {
                                prefs!!.auth = this.patientVerification.authorization
                                prefs!!.patientVerification = true
                                prefs!!.lastLoggedEmail = this.patientVerification.email

                                // The view model is fetched again after the auth is stored, and
                                // the app dependencies are rebuilt right after, so later calls
                                // pick up the new authorization.
                                userListViewModel = App.injectUserListViewModel()

                                App.instance.createDependencies()

                                // Copied into the companion object, so the value outlives this
                                // activity instance and is passed on as the "Date" extra to
                                // whichever screen comes next.
                                etDateOfBirthString = etDateOfBirth.text.toString()

                                // Acceptance is sent only for compliance items that were shown.
                                // These calls outlive this screen, which finishes next, and their
                                // errors are only printed.
                                if (privacyPolicyInfo!!.show) symptomsViewModel.policyInfoAccepted(true)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ }, { error -> error.printStackTrace() })

                                if (consentToTreatInfo!!.show) symptomsViewModel.consentInfoAccepted(true)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ }, { error -> error.printStackTrace() })


                                // Hides the keyboard from the birth-year entry before leaving, as
                                // the accelerated paths do.
                                imm.toggleSoftInput(0, 0)
                                imm.hideSoftInputFromWindow(otp_view_4.windowToken, 0)

                                // Both camera and microphone must already be granted to skip the
                                // permission screen. If either one is missing, the user goes
                                // through AccessPermissionActivity.
                                if (ActivityCompat.checkSelfPermission(
                                        applicationContext!!,
                                        Manifest.permission.CAMERA
                                    ) == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(
                                        applicationContext!!,
                                        Manifest.permission.RECORD_AUDIO
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {

                                    // Camera and audio permissions are already granted
                                    val intent = Intent(this, EnableCamMicActivity::class.java)
                                    // The JSON now carries the copied authorization, code, visit
                                    // id and clinician flag.
                                    intent.putExtra(
                                        "PatientVerificationData",
                                        Gson().toJson(patientVerification)
                                    )
                                    intent.putExtra("Date", etDateOfBirthString)
                                    startActivity(intent)
                                    // On the granted path this activity finishes. On the
                                    // permission path below it stays on the back stack.
                                    finish()

                                } else {
                                    //Call Permissions
                                    App.CheckPermission = 2
                                    // Set before AccessPermissionActivity starts, the same way
                                    // jointWithRegisterActivityPopup does it.
                                    val intent =
                                        Intent(this, AccessPermissionActivity::class.java)
                                    intent.putExtra(
                                        "PatientVerificationData",
                                        Gson().toJson(patientVerification)
                                    )
                                    intent.putExtra("Date", etDateOfBirthString)
                                    startActivity(intent)
                                }
                            } else {
                                val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                // Dialog texts are looked up in App.hashMap using the resource
                                // string as the key, so a missing key gives a null title or
                                // message.
                                builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                builder.setMessage(
                                    App.hashMap[resources.getString(R.string.thecodeentered)]
                                )
                                builder.setPositiveButton(
                                    App.hashMap[resources.getString(R.string.okayNew)],
                                    DialogInterface.OnClickListener { dialog, id ->
                                        // User clicked OK button
                                        dialog.dismiss()

                                    })

                                // Create the AlertDialog
                                val dialog: AlertDialog = builder.create()
                                dialog.show()
                            }
                        }, {
                            // Only HTTP errors are inspected. Any other failure, such as a network
                            // error after the retries, shows nothing to the user.
                            val error = it as? HttpException

                            if (error != null) {
                                // A 400 body is expected to be JSON with a "name" field. Its value
                                // picks the dialog text, and unknown names fall back to the
                                // generic message.
                                if (error.code() == 400) {

                                    // errorBody can be read only once. The string is parsed on the
                                    // spot, and a body that is not JSON or has no "name" field is
                                    // caught below and only printed, with no dialog shown.
                                    val errorBody: ResponseBody? = error.response()?.errorBody()
                                    if (errorBody != null) try {
                                        val errorMessage = JSONObject(errorBody.string()).getString("name")
                                        if (errorMessage == "NotFound") {
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                            builder.setMessage(App.hashMap[resources.getString(R.string.invitecodecorrected)])
                                            builder.setPositiveButton(
                                                App.hashMap[resources.getString(R.string.okayNew)],
                                                DialogInterface.OnClickListener { dialog, id ->
                                                    // User clicked OK button
                                                    dialog.dismiss()

                                                })

                                            // Create the AlertDialog
                                            val dialog: AlertDialog = builder.create()
                                            dialog.show()


                                        } else if (errorMessage == "CodeExpired") {
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                            builder.setMessage(App.hashMap[resources.getString(R.string.codehasexpired)])
                                            builder.setPositiveButton(
                                                App.hashMap[resources.getString(R.string.okayNew)],
                                                DialogInterface.OnClickListener { dialog, id ->
                                                    // User clicked OK button
                                                    dialog.dismiss()

                                                })

                                            // Create the AlertDialog
                                            val dialog: AlertDialog = builder.create()
                                            dialog.show()


                                        } else if (errorMessage == "IncorrectPatientDetails") {

                                            // IncorrectPatientDetails is handled only on this
                                            // path, the one that checks last name and birth year,
                                            // and gets its own mismatch message.
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                            builder.setMessage(
                                                App.hashMap[resources.getString(R.string.informationprovideddoesnotmatch)]
                                            )
                                            builder.setPositiveButton(
                                                App.hashMap[resources.getString(R.string.okayNew)],
                                                DialogInterface.OnClickListener { dialog, id ->
                                                    // User clicked OK button
                                                    dialog.dismiss()

                                                })

                                            // Create the AlertDialog
                                            val dialog: AlertDialog = builder.create()
                                            dialog.show()


                                        } else {
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                            builder.setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                            builder.setPositiveButton(
                                                App.hashMap[resources.getString(R.string.okayNew)],
                                                DialogInterface.OnClickListener { dialog, id ->
                                                    // User clicked OK button
                                                    dialog.dismiss()

                                                })

                                            // Create the AlertDialog
                                            val dialog: AlertDialog = builder.create()
                                            dialog.show()


                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    // Any HTTP status other than 400 falls back to the generic
                                    // message without reading the body.
                                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                    builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                                    builder.setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                                    builder.setPositiveButton(
                                        App.hashMap[resources.getString(R.string.okayNew)],
                                        DialogInterface.OnClickListener { dialog, id ->
                                            // User clicked OK button
                                            dialog.dismiss()

                                        })

                                    // Create the AlertDialog
                                    val dialog: AlertDialog = builder.create()
                                    dialog.show()
                                }
                            }

                        })
                } else {

                    // Reached when the birth-year entry has fewer than four characters, for
                    // example "198".
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                    builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                    builder.setMessage(App.hashMap[resources.getString(R.string.birthyearforPatientrequired)])
                    builder.setPositiveButton(
                        App.hashMap[resources.getString(R.string.okayNew)],
                        DialogInterface.OnClickListener { dialog, id ->
                            // User clicked OK button
                            dialog.dismiss()

                        })

                    // Create the AlertDialog
                    val dialog: AlertDialog = builder.create()
                    dialog.show()

                }
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                builder.setTitle(App.hashMap[resources.getString(R.string.info)])
                builder.setMessage(App.hashMap[resources.getString(R.string.lastNameofPatientRequired)])
                builder.setPositiveButton(
                    App.hashMap[resources.getString(R.string.okayNew)],
                    DialogInterface.OnClickListener { dialog, id ->
                        // User clicked OK button
                        dialog.dismiss()

                    })

                // Create the AlertDialog
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }

        }

    }

    /**
     * Asks before abandoning a visit; only the yes button changes anything.
     */
    private fun cancelVisit() {

        // This uses the androidx AlertDialog, while the other dialogs in this class use
        // android.app.AlertDialog.
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(this@LoginActivity)
        builder.setTitle(App.hashMap[resources.getString(R.string.info)])
        builder.setMessage(App.hashMap[resources.getString(R.string.cancellingthevisit)])
        // Confirming restarts LoginActivity and finishes every activity in this task's affinity,
        // so the current visit flow cannot be reached with Back.
        builder.setPositiveButton(
            App.hashMap[resources.getString(R.string.yes)],
            DialogInterface.OnClickListener { dialog, id ->
                // User confirmed cancelling the visit
                val intent = Intent(this, LoginActivity::class.java)
                // The new LoginActivity is started before finishAffinity runs, so the fresh login
                // screen is what remains.
                startActivity(intent)
                finishAffinity()
            })
        builder.setNegativeButton(
            App.hashMap[resources.getString(R.string.no)],
            DialogInterface.OnClickListener { dialog, id ->
                // User declined
                dialog.dismiss()

            })

        // Create the AlertDialog
        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        dialog.show()
    }


    /**
     * Tags crash reports with the stored user id. It runs after a successful sign-in has stored
     * the new login.
     */
    private fun logUser() {
        // The same user id is set as the identifier, email and name. Concatenating with "" turns a
        // null id into the text "null" rather than failing.
        Crashlytics.setUserIdentifier("" + prefs!!.userId)
        Crashlytics.setUserEmail("" + prefs!!.userId)
        Crashlytics.setUserName("" + prefs!!.userId)
    }


    /**
     * Fills in the email field and asks for the keyboard. It runs in onCreate after imm and prefs
     * are set, which it needs.
     */
    private fun getLastEmail() {
        // The email field is filled only when a non-blank address was saved by an earlier
        // successful verification.
        if (!prefs!!.lastLoggedEmail.isBlank()) {
            findViewById<EditText>(R.id.email).setText(prefs!!.lastLoggedEmail)
        }
        imm.toggleSoftInput(0, 0)
        // The keyboard is forced open for the email field after the toggle call above.
        imm.showSoftInputFromInputMethod(findViewById<EditText>(R.id.email).windowToken, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Shown when fetchApiUrl reports a forced update, and it cannot be cancelled. The positive
     * button opens the store page, and AlertDialog dismisses itself after any button click. Cancel
     * finishes the activity.
     */
    private fun showUpdateMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(App.hashMap[resources.getString(R.string.updateRequired)])
        builder.setCancelable(false)
        builder.setMessage(App.hashMap[resources.getString(R.string.anapplicationupdateisrequiredbeforecontinuing)])
        builder.setPositiveButton(
            App.hashMap[resources.getString(R.string.okayNew)]
        ) { _, _ ->
            run {
                val appUri =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.renrovel.anytimetelemedicine")
                startActivity(Intent(Intent.ACTION_VIEW, appUri))
            }
        }
        builder.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { di, i ->
            di.dismiss()
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * First step of the startup chain, run on every resume. It shows progress, asks for the API
     * address with the version string passed below, stores the address, rebuilds dependencies and
     * then calls fetchApiLanguage.
     */
    private fun fetchApiUrl() {
        showProgress(true)
        // retry(2) resubscribes up to twice, so the request is made at most three times before the
        // error dialog appears.
        disposeBag.add(userListViewModel.gepApiUrl("2.31.0")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // The activity may be closing by the time the result arrives; showing a dialog on
                // a finishing activity would fail, so the result is dropped.
                if (isFinishing) return@subscribe
                // A null url leaves the stored address as it was, and the dependencies are rebuilt
                // from it anyway.
                if (it.url != null) {
                    prefs!!.apiUrl = it.url!!
                    Timber.i("API URL: => " + App.prefs!!.apiUrl)
                }
                // The update dialog is shown without stopping the flow, so language loading still
                // continues behind it.
                if (it.forceUpdate) {
                    showUpdateMessage()
                }
                // Dependencies are rebuilt after the API URL is stored so later calls go to the
                // new base URL, and the view model is fetched again because the old one still
                // holds the previous wiring.
                App.instance.createDependencies()
                userListViewModel = App.injectUserListViewModel()
                showProgress(false)
                // Languages are requested only after the address is stored and the view model
                // reinjected, so that request goes to the current server address.
                fetchApiLanguage()
            }, {
                // Same finishing check as in the success handler.
                if (isFinishing) return@subscribe
                showProgress(false)
                // This dialog uses a literal title and plain resources instead of App.hashMap, so
                // it still has text when no translations are loaded.
                AlertDialog.Builder(this)
                    .setTitle("Info")
                    .setCancelable(false)
                    .setMessage(resources.getString(R.string.error_message))
                    .setPositiveButton(
                        resources.getString(R.string.tryagain)
                    ) { di, _ ->
                        run {
                            di.dismiss()
                            // Retrying restarts from the URL fetch, which then loads languages
                            // again on success.
                            fetchApiUrl()
                        }
                    }.setNegativeButton(resources.getString(R.string.cancel)) { di, _ ->
                        run {
                            di.dismiss()
                            finish()
                        }
                    }.create().show()

            }))

    }

    /**
     * Second step of the chain: lists the server's languages, labels the two fixed buttons, fills
     * the spinner and restores the stored choice.
     */
    private fun fetchApiLanguage() {
        showProgress(true)
        disposeBag.add(userListViewModel.getSupportedLanguages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // Assumes the response holds at least two languages; fewer throws inside the
                // success handler and the two fixed buttons stay unlabelled.
                findViewById<Button>(R.id.btnEnglish).text = it[0].languageName.toString()
                findViewById<Button>(R.id.btnSpanish).text = it[1].languageName.toString()
                // languageName!! throws for a language without a name, which also ends the success
                // handler.
                val spLanguageList = ArrayList<String>()
                for (languages in it) {
                    spLanguageList.add(languages.languageName!!)
                }
                val adapter = ArrayAdapter(
                    this,
                    R.layout.new_simple_spinner_dropdown_item, spLanguageList
                )
                spLanguage.adapter = adapter
                // The listener receives this activity and the full language list.
                spLanguage.onItemSelectedListener = FetchApiLanguageItemSelectedListener(this,it)
                if (prefs!!.languages != 0) {
                    // The stored language id is one-based, so it is shifted down by one to index
                    // the spinner; an id of 3 selects position 2. Zero means no language has been
                    // chosen yet and falls back to the first entry.
                    spLanguage.setSelection(prefs!!.languages - 1)
                } else {
                    spLanguage.setSelection(0)
                }
                showProgress(false)
            }, {
                showProgress(false)
                // Any exception while building or showing the dialog is swallowed, for example
                // when the activity is already gone.
                try {
                    AlertDialog.Builder(this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage(resources.getString(R.string.error_message))
                        .setPositiveButton(
                            resources.getString(R.string.tryagain)
                        ) { di, _ ->
                            run {
                                di.dismiss()
                                // A language failure retries from the URL fetch rather than only
                                // the language call, so the whole startup chain runs again.
                                fetchApiUrl()
                            }
                        }.setNegativeButton(resources.getString(R.string.cancel)) { di, _ ->
                            run {
                                di.dismiss()
                                finish()
                            }
                        }.create().show()
                } catch (e: Exception) {

                }
            }))
    }

     /**
      * Stores the chosen language, downloads its labels, merges them into App.hashMap, saves the
      * map and relabels the login form. Errors go to onLanguageByIdFailure.
      */
     fun fetchApiLanguageById(id: Int) {
        // The chosen id is saved before the request, so it stays stored even if loading the
        // translated values fails.
        App.prefs!!.languages = id
        // attemptLogin(User) later compares App.LanguageId with the parent's preferred language.
        App.LanguageId = id
        disposeBag.add(userListViewModel.getSupportedLanguageTypeValuesByLanguageId(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // typeName!! and typeValue!! throw on any entry that lacks either one, which stops
                // the merge at that entry.
                for (item in it) {
                    // Entries are merged into the shared map, so keys missing from this language
                    // keep the value from the previous one.
                    App.hashMap.put(item.typeName!!, item.typeValue!!)
                }
                val hashMapString: String = Gson().toJson(App.hashMap)
                // The merged map is kept as JSON in preferences so the translated labels can be
                // restored later without this request.
                prefs!!.hashMapStore = hashMapString

                // The same labels that onResume sets, refreshed now that the map holds new values.
                findViewById<EditText>(R.id.email).hint =
                    App.hashMap[resources.getString(R.string.emailOrPhone)]
                findViewById<EditText>(R.id.password).hint =
                    App.hashMap[resources.getString(R.string.password)]
                findViewById<TextView>(R.id.txtCreateNewAccount).text =
                    App.hashMap[resources.getString(R.string.firstTimeHere)] + "?"
                findViewById<TextView>(R.id.txtLostPassword).text =
                    App.hashMap[resources.getString(R.string.forgotPassword)]
                findViewById<TextView>(R.id.txtForgotUserName).text =
                    App.hashMap[resources.getString(R.string.forgotusername)]
                findViewById<Button>(R.id.email_sign_in_button).text =
                    App.hashMap[resources.getString(R.string.signIn)]
                findViewById<Button>(R.id.btnInstantInvite).text =
                    App.hashMap[resources.getString(R.string.clickhereifinvitecode)]
                findViewById<TextView>(R.id.pleaseEnterthesecuritycode).text =
                    App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)] + " " + App.hashMap[resources.getString(
                        R.string.foundinyourTextorEmailandPatient
                    )] + " " + App.hashMap[resources.getString(R.string.dateOfBirth)]
                findViewById<EditText>(R.id.etLastName).hint =
                    App.hashMap[resources.getString(R.string.enterMailCode)]
                findViewById<EditText>(R.id.etDOB).hint =
                    App.hashMap[resources.getString(R.string.enterPatientDateofBirth)]
                findViewById<Button>(R.id.btnBeginVisit).text =
                    App.hashMap[resources.getString(R.string.beginClinicianInvite)]
                findViewById<Button>(R.id.btnquite).text =
                    App.hashMap[resources.getString(R.string.quit)]
            }, ::onLanguageByIdFailure))
    }

    /**
     * Ignores the error. The labels keep their previous values while the new language id stays
     * stored.
     */
    private fun onLanguageByIdFailure(err: Throwable) {

    }

    /**
     * Used when the user declines the language switch. It stores the parent's preferred id and,
     * once that language's values load, continues with isNext.
     */
    private fun fetchApiLanguageById1(id: Int,userParent:UserParent) {
        // Both ids are set synchronously, before the request starts.
        App.prefs!!.languages = id
        App.LanguageId = id
        disposeBag.add(userListViewModel.getSupportedLanguageTypeValuesByLanguageId(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // The fetched values are not stored here; the call only waits for the request to
                // succeed before moving on.
                isNext(userParent)
            }, ::onLanguageById1Failure))
    }

    /**
     * Ignores the error; isNext runs only when the request succeeds.
     */
    private fun onLanguageById1Failure(err: Throwable) {
    }

    private fun resetPassword() {
        // The reset request is sent only for a non-blank input that matches the platform email
        // pattern; a phone number is rejected and the Snackbar asks for an email instead.
        if (findViewById<EditText>(R.id.email).text.toString().isNotBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(
                findViewById<EditText>(R.id.email).text.toString()
            ).matches()
        ) {
            // Only the email is set on the request object.
            val user = User()
            user.email = findViewById<EditText>(R.id.email).text.toString()
            showProgress(true)
            disposeBag.add(
                userListViewModel.resetPassword(user)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Same finishing guard as in fetchApiUrl.
                        if (isFinishing) return@subscribe
                        showProgress(false)
                        AlertDialog.Builder(this)
                            .setTitle(App.hashMap[resources.getString(R.string.info)])
                            .setMessage(App.hashMap[resources.getString(R.string.anemailhas)])
                            .setPositiveButton(
                                App.hashMap[resources.getString(R.string.okayNew)]
                            ) { di, _ -> di.dismiss() }
                            .create()
                            .show()
                    }, {
                        if (isFinishing) return@subscribe
                        if (it is HttpException) {
                            showProgress(false)
                            AlertDialog.Builder(this)
                                .setTitle(App.hashMap[resources.getString(R.string.error)])
                                .setMessage(App.hashMap[resources.getString(R.string.forgotpassworderror)])
                                .setPositiveButton(
                                    App.hashMap[resources.getString(R.string.okayNew)]
                                ) { di, _ -> di.dismiss() }
                                .create()
                                .show()
                        } else {
                            // Any failure other than an HTTP error still shows the email-sent
                            // message, so only a server error response is reported as an error.
                            showProgress(false)
                            AlertDialog.Builder(this)
                                .setTitle(App.hashMap[resources.getString(R.string.passwordResetEmailSent)])
                                .setMessage(App.hashMap[resources.getString(R.string.anemailhas)])
                                .setPositiveButton(
                                    App.hashMap[resources.getString(R.string.okayNew)]
                                ) { di, _ -> di.dismiss() }
                                .create()
                                .show()
                        }

                    })
            )
        } else {
            // The Snackbar text uses !!, so a missing translation throws here.
            Snackbar.make(
                findViewById<EditText>(R.id.email),
                App.hashMap[resources.getString(R.string.resetyourpassword)]!!,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun attemptLogin() {


        // Hides the keyboard before validation so error messages and the progress view are not
        // covered.
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.password).windowToken, 0)

        // Errors left from a previous attempt are cleared before validating again.
        findViewById<EditText>(R.id.email).error = null
        findViewById<EditText>(R.id.password).error = null

        val emailStr = findViewById<EditText>(R.id.email).text.toString()
        val passwordStr = findViewById<EditText>(R.id.password).text.toString()

        // cancel and focusView record the first field that failed, for the focus step below.
        var cancel = false
        var focusView: View? = null

        // Only the first empty field is flagged; an empty email hides the password check until the
        // email is filled.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<EditText>(R.id.email).error =
                App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            focusView = findViewById(R.id.email)
            cancel = true
        } else if (TextUtils.isEmpty(passwordStr)) {
            findViewById<EditText>(R.id.password).error =
                App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            focusView = findViewById(R.id.password)
            cancel = true
        }


        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress(true)
            // The fields are read again here; the values are the same as emailStr and passwordStr
            // above.
            val email = findViewById<EditText>(R.id.email).text.toString()
            val password = findViewById<EditText>(R.id.password).text.toString()
            val user = User(
                email = email,
                password = password
            )
            // The stored auth value is cleared before signing in so no earlier token is left in
            // place while the new one is pending.
            prefs!!.auth = ""
            val disposable = userListViewModel.signup(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The success result goes to the overload that takes the returned User.
                    attemptLogin(it)
                }, {
                    processLoginError()
                })
            // Adding the subscription to the shared container lets it be cleared together with the
            // other requests.
            disposeBag.add(disposable)
        }
    }

    /**
     * Stores the signed-in session, including the typed password that the fingerprint receiver
     * later reuses, then routes by user type. Type 1 stops at a dialog. Other types load the
     * parent record and may be asked to switch language.
     */
    private fun attemptLogin(user: User) {

        App.isLogged = true
        prefs!!.loggedIn = true
        // The returned authorization must be present; the !! throws otherwise.
        prefs!!.auth = user.authorization!!
        prefs!!.userType = user.userType
        prefs!!.lastLoggedEmail = findViewById<EditText>(R.id.email).text.toString()
        prefs!!.password = findViewById<EditText>(R.id.password).text.toString()

        logUser()

        // Dependencies are rebuilt after the token is stored, and the view model is reinjected
        // right after so it uses the rebuilt wiring.
        App.instance.createDependencies()
        userListViewModel = App.injectUserListViewModel()

        if (prefs!!.userType == 1) {

            val alertDialog = AlertDialog.Builder(this@LoginActivity)
                    .setTitle(App.hashMap[resources.getString(R.string.loginError)])
                    .setMessage(App.hashMap[resources.getString(R.string.thisappisforparents)])
                    .setCancelable(false)
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                        val url = "https://play.google.com/store/apps/details?id=com.renrovel.anytimeclinician"
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        dialog.dismiss()
                        showProgress(false)
                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.dismiss)]) { dialog, _ ->
                        dialog.dismiss()
                        showProgress(false)
                    }
                    .create()
            alertDialog.show()
        } else {
            // Parent details get three attempts before processLoginError runs.
            disposeBag.add(
                    userListViewModel.getUserParentDetails()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2)
                            .subscribe(

                                    {
                                        showProgress(false)

                                        if (it.preferredLanguageId == null) {
                                            // A missing preference becomes 0, so the comparison
                                            // below always has a number to compare.
                                            it.preferredLanguageId = 0
                                        }
                                        // Equal ids continue at once. For example, App.LanguageId
                                        // 2 with a stored preference of 2 goes straight to isNext,
                                        // while a preference of 0 with App.LanguageId 1 shows the
                                        // switch prompt.
                                        if (App.LanguageId == it.preferredLanguageId) {
                                            isNext(it)
                                            // Reset from prefs after isNext has started routing.
                                            App.LanguageId = App.prefs!!.languages
                                        } else {

                                            // The prompt names the language currently selected in
                                            // the spinner.
                                            val alert = AlertDialog.Builder(this@LoginActivity)
                                                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                                                    .setMessage("${App.hashMap[resources.getString(R.string.wouldyouliketoswitchto)]!!} ${spLanguage.selectedItem} ${App.hashMap[resources.getString(R.string.storeitasyourpreferredlanguage)]!!}")
                                                    .setCancelable(false).setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { dialog, _ ->
                                                        App.LanguageId = App.prefs!!.languages

                                                        // The request body carries the language id as a
                                                        // string.
                                                        val setLanguage = SetPreferredLanguage()
                                                        //Change Language
                                                        setLanguage.preferredLanguageId = App.LanguageId.toString()

                                                        // The result does not change the routing: success
                                                        // and failure both call isNext.
                                                        userListViewModel.setPreferredLanguage(setLanguage)
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .retry(2)
                                                                .subscribe(

                                                                        { _ ->
                                                                            showProgress(false)
                                                                            isNext(it)
                                                                        },

                                                                        { _ ->  // go on even if saving the language fails
                                                                            showProgress(false)
                                                                            isNext(it)
                                                                        }
                                                                )
                                                        dialog.dismiss()
                                                    }.setNegativeButton(App.hashMap[resources.getString(R.string.no)]) { dialog, _ ->
                                                        fetchApiLanguageById1(it.preferredLanguageId!!, it)
                                                        // fetchApiLanguageById1 has already set the stored
                                                        // language to the parent's preference, so this
                                                        // assigns that same id. With spinner language 2 and
                                                        // preference 3, both end up as 3.
                                                        App.LanguageId = App.prefs!!.languages
                                                        dialog.dismiss()
                                                    }
                                                    .create()
                                            alert.show()
                                        }


                                        // Chat keys are requested now, while the language prompt
                                        // may still be open.
                                        App.userChannelId = it.userChannelId!!.toString()
                                        getApiKey()

                                    },

                                    {
                                        processLoginError()
                                    }
                            )
            )
        }
    }

    /**
     * Saves the parent record and routes by user type. Type 0 goes home, after a one-time
     * fingerprint offer when the device supports it. Type 1 gets the parent-only dialog with a
     * store link. Type 2 opens PhysicianActivity.
     */
    private fun isNext(it: UserParent) {
        Crashlytics.setUserIdentifier(it.id.toString())
        Crashlytics.setUserEmail(findViewById<EditText>(R.id.email).text.toString())

        // Reinjected before saving, so the save uses the current dependencies.
        userListViewModel = App.injectUserListViewModel()
        userListViewModel.saveUserParent(it)

        if (prefs!!.userType == 0) {
            // Once fingerprint login has been used, the offer is skipped.
            if (prefs!!.fingerLoggedIn) {
                moveLoginScreenToHome(it)
            } else {
                // Offered only when hardware is present and a fingerprint is enrolled; otherwise
                // the user goes home directly.
                if (isAvailable(applicationContext!!)) {
                    AlertDialog.Builder(this)
                            .setTitle(App.hashMap[resources.getString(R.string.nexttime)])
                            .setMessage(App.hashMap[resources.getString(R.string.loginwithyourfingerprint)])
                            .setCancelable(false)
                            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { dialog, _ -> checkFingerLogin(); dialog.dismiss() }
                            .setNegativeButton(App.hashMap[resources.getString(R.string.no)]) { dialog, _ -> moveLoginScreenToHome(it); dialog.dismiss() }
                            .create().show()
                } else {
                    moveLoginScreenToHome(it)
                }
            }
        } else if (prefs!!.userType == 1) {

            AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.loginError)])
                    .setMessage(App.hashMap[resources.getString(R.string.thisappisforparents)])
                    .setCancelable(false)
                    .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                        dialog.dismiss()
                        val url = "https://play.google.com/store/apps/details?id=com.renrovel.anytimeclinician"
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)

                    }
                    .setNegativeButton(App.hashMap[resources.getString(R.string.dismiss)]) { dialog, _ -> dialog.dismiss() }.create().show()

        } else if (prefs!!.userType == 2) {
            startActivity(Intent(this, PhysicianActivity::class.java))
        }

    }

    /**
     * Uses the compat manager, which reports false for both checks on devices without fingerprint
     * support.
     */
    private fun isAvailable(context: Context): Boolean {
        val fingerPrintManager = FingerprintManagerCompat.from(context)
        return fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()
    }


    /**
     * A profile missing any of first name, last name, zip or state goes to ParentInfoActivity
     * first; a blank zip alone is enough.
     */
    private fun moveLoginScreenToHome(it: UserParent) {
        if (it.firstName.isNullOrBlank() || it.lastName.isNullOrBlank() || it.zip.isNullOrBlank() || it.state.isNullOrBlank() ) {
            // The identity id is passed through App state rather than an intent extra.
            App.userIdentityId = it.userIdentityId
            startActivity(Intent(this, ParentInfoActivity::class.java))
        } else {
            val intent = Intent(this, PatientActivity::class.java)
            // Both flags are copied from the intent that opened this screen and default to false.
            intent.putExtra("appointment_view", this@LoginActivity.intent.getBooleanExtra("appointment_view", false))
            intent.putExtra("visit_starting", this@LoginActivity.intent.getBooleanExtra("visit_starting", false))
            startActivity(intent)
        }
    }

    /**
     * Back closes every activity in this task's affinity instead of returning to an earlier
     * screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    /**
     * Checks permission, hardware, lock screen and enrolment in that order, then shows the
     * fingerprint dialog. A missing permission only starts the request, and this call returns.
     */
    private fun checkFingerLogin() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), 0)
            return
        }

        // Both managers are fetched only after the permission is granted.
        keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager =
                getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

        // Without hardware, only a toast is shown.
        if (!fingerprintManager.isHardwareDetected) {
            Toast.makeText(this, App.hashMap[resources.getString(R.string.fingerprintisnotsupportedinthisdevice)], Toast.LENGTH_LONG).show()
        } else {
            if (!keyguardManager.isKeyguardSecure) {
                // No secure lock screen and no fingerprints: send the user to the security settings.
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    return
                }
            }
            // Hardware was already checked above, so in effect this tests enrolment.
            if (isFingerprintAuthAvailable()) {

                // Both dialog texts use !!, so a missing translation throws before the dialog is
                // shown.
                val fragment = FingerprintDialog.newInstance(App.hashMap[resources.getString(R.string.fingerprintverification)]!!,
                        App.hashMap[resources.getString(R.string.loggingwithtouch)]!!)
                fragment.show(supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)

            } else {
                // Show a message that the user hasn't registered any fingerprints. Go to the Settings
                // and register a fingerprint
                Toast.makeText(this, App.hashMap[resources.getString(R.string.pleaseRegisterFingerprint)], Toast.LENGTH_LONG).show()

                // Handler() binds to the looper of the calling thread, here the main thread.
                val handler = Handler()
                // Settings opens 1500 ms later, while the long toast is still on screen.
                handler.postDelayed({
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))

                }, 1500)
            }
        }
    }

    /**
     * Reads the field assigned in checkFingerLogin.
     */
    private fun isFingerprintAuthAvailable() =
            fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()

    /**
     * The receiver is unregistered and both containers are disposed before super.onDestroy, so the
     * disposed requests deliver nothing afterwards.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        disposeBag.dispose()
        disposable.dispose()
        super.onDestroy()
    }


    /**
     * Shared failure dialog for the sign-in requests. It is skipped while the activity is
     * finishing, and otherwise it resets the progress view first.
     */
    private fun processLoginError(){

        if (isFinishing){
            return
        }

        showProgress(false)

        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle(App.hashMap[resources.getString(R.string.error)])
            setMessage(App.hashMap[resources.getString(R.string.wewereunable)])
            setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->

                dialog.dismiss()
            }
        }
        val dialog: AlertDialog = alertDialog.create()
        dialog.show()

    }

    /**
     * Swaps the form and the progress bar. Visibility is set at once and again when each fade
     * ends, so the end state is applied again after the animation.
     */
    private fun showProgress(show: Boolean) {
        // The fade length comes from the platform's short animation duration.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<ScrollView>(R.id.login_form).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.login_progress).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * The !! throws if the popup passes a null response.
     */
    override fun OnPopupItemClick(parentsResponse: PatientVerificationResponseNew?) {
        jointWithRegisterActivityPopup(parentsResponse!!)
    }

    /**
     * Writes its result straight into the companion's etDateOfBirth, so that field must be
     * initialised before a date is set, or the lateinit access throws.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(icicle: Bundle?): Dialog {
            // Default to the current day one month back; today is the latest selectable date
            val c = Calendar.getInstance()
            // These three values seed the dialog's initial selection; they come from the same
            // instant used for maxDate.
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            // Create a new instance of DatePickerDialog and return it
            val calendar = Calendar.getInstance()
            // Calendar months are zero-based, so in January month - 1 is -1; a lenient Calendar
            // rolls that back to December of the previous year. This calendar is not read
            // afterwards.
            calendar[year, month - 1] = day
            // The dialog opens one month back: on 15 March (month 2) it starts at 15 February
            // (month 1).
            val dialog =
                DatePickerDialog(
                    requireContext(),
                    this,
                    year,
                    month - 1,
                    day
                )
            // Caps the picker at the current moment, so no date after today can be chosen; c is
            // used unmodified here.
            dialog.datePicker.maxDate = c.timeInMillis
            return dialog
        }

        /**
         * The picker reports month zero-based (0 = January), hence the + 1 below.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Show the chosen date as MM/dd/yyyy
            val formatter = DecimalFormat("00")
            // DecimalFormat("00") pads to two digits: month 2, day 5, year 2010 gives
            // "03/05/2010". The year is appended unpadded.
            etDateOfBirth.setText(
                formatter.format((month + 1).toLong())
                    .toString() + "/" + formatter.format(day.toLong()) + "/" + year
            )
        }
    }
}
