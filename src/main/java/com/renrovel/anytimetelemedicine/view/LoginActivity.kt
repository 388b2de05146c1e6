package com.renrovel.anytimetelemedicine.view

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.physician.PhysicianActivity
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.crashlytics.android.Crashlytics
import com.mukesh.OtpView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    companion object {
        lateinit var etDateOfBirth: EditText
        private var mClickListener: RegistrationActivity.OnRegisterPopupItemClick? = null
        private var etDateOfBirthString: String = ""
        private var FINGER_LOGIN: String = "FINGER LOGIN"
        private var visitId: String = ""
        private var pubKey: String = ""
        private var subKey: String = ""
        private var cipherKey: String = ""
        private var SUBSCRIBE_CHANNEL: String = "SUBSCRIBE CHANNEL"
    }

    private lateinit var keyguardManager: KeyguardManager
    private lateinit var fingerprintManager: FingerprintManager
    private lateinit var btnAgreeAndContinue: Button
    private lateinit var otpView: OtpView
    private lateinit var txtLastName: TextView
    private lateinit var etNewLastName: EditText
    private lateinit var btnNewCancel: Button
    private lateinit var txtText1: TextView
    private lateinit var txtText2: TextView
    private lateinit var btnCall: Button
    private lateinit var otp_view_4: OtpView
    private lateinit var ivClose: ImageView
    private lateinit var inviteCodeEntry: TextView
    private lateinit var newInstantInviteFlow: LinearLayout
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private lateinit var txtBirthYear: TextView
    lateinit var spLanguage: Spinner
    private lateinit var imm: InputMethodManager
    private var userListViewModel = App.injectUserListViewModel()
    val disposeBag = CompositeDisposable()
    private var prefs: Prefs? = null
    private lateinit var terms: TextView
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private var privacyPolicyInfo: PracticeCompliance = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance = PracticeCompliance()
    private var disposable: CompositeDisposable = CompositeDisposable()
    private var symptomsViewModel = App.injectSymptomsViewModel()
    fun getPrefs(): Prefs? = prefs

    fun setPrefs(prefs: Prefs?) {
        this.prefs = prefs
    }

    // Signs in again with the stored email and password, then routes the user by user type.
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            prefs!!.fingerLoggedIn = true
            val user = User(
                lastLoggedEmail = prefs?.lastLoggedEmail,
                password = prefs?.password
            )

            val disposable = userListViewModel.signup(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    App.logged = true
                    prefs!!.loggedIn = true
                    prefs!!.auth = it.authorization!!
                    prefs!!.userType = it.userType
                    prefs!!.lastLoggedEmail = findViewById<EditText>(R.id.email).text.toString()
                    logUser()
                    App.instance.createDependencies()
                    userListViewModel = App.injectUserListViewModel()
                    if (prefs!!.userType == 1) {
                        AlertDialog.Builder(this@LoginActivity)
                            .setTitle(App.hashMap[resources.getString(R.string.loginError)])
                            .setMessage(App.hashMap[resources.getString(R.string.thisappisforparents)])
                            .setCancelable(false)
                            .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]) { dialog, _ ->
                                val builder2 = Uri.parse("https://play.google.com/store/apps/details?id=com.renrovel.anytimeclinician")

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
                        val disposable = userListViewModel.getUserParentDetails()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2L)
                            .subscribe({
                                showProgress(false)
                                Crashlytics.setUserIdentifier(it.id.toString())
                                Crashlytics.setUserEmail(findViewById<EditText>(R.id.email).text.toString())
                                userListViewModel = App.injectUserListViewModel()
                                userListViewModel.saveUserParent(it)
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
                                    startActivity(Intent(this@LoginActivity, PhysicianActivity::class.java))
                                }
                                App.userChannelId = it.userChannelId!!.toString()
                                getApiKey()
                            }, {
                                processLoginError()
                            })
                        disposeBag.add(disposable)
                    }
                }, { processLoginError() })
            disposeBag.add(disposable)

        }
    }

    private fun getApiKey() {
        val viewModelStore = viewModelStore
        val factory = App.injectChatAndVisitViewModelFactory()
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
                sendBroadcast(Intent(SUBSCRIBE_CHANNEL))
            }, {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                    .setCancelable(false)
                    .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)])
                    .setPositiveButton(App.hashMap[resources.getString(R.string.tryagain)]) { dialog, _ ->
                        dialog.dismiss()
                        getApiKey()
                    }.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]!!) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }.show()
            }))

    }

}
