package com.renrovel.anytimetelemedicine.view

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.fingerprint.FingerprintDialog
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.physician.PhysicianActivity
import com.crashlytics.android.Crashlytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick  {

    private var disposable = CompositeDisposable()
    private var userListViewModel = App.injectUserListViewModel()
    var prefs: Prefs? = null

    private lateinit var keyguardManager: KeyguardManager
    private lateinit var fingerprintManager: FingerprintManager

    private val disposeBag = CompositeDisposable()

    private fun attemptLogin(user: User) {

        App.logged = true
        prefs!!.loggedIn = true
        prefs!!.auth = user.authorization!!
        prefs!!.userType = user.userType
        prefs!!.lastLoggedEmail = findViewById<EditText>(R.id.email).text.toString()
        prefs!!.password = findViewById<EditText>(R.id.password).text.toString()

        logUser()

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
            disposeBag.add(
                    userListViewModel.getUserParentDetails()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(2)
                            .subscribe(

                                    {
                                        showProgress(false)

                                        if (it.preferredLanguageId == null) {
                                            it.preferredLanguageId = 0
                                        }
                                        if (App.languageId == it.preferredLanguageId) {
                                            isNext(it)
                                            App.languageId = App.prefs!!.languages
                                        } else {

                                            val alert = AlertDialog.Builder(this@LoginActivity)
                                                    .setTitle(App.hashMap[resources.getString(R.string.info)])
                                                    .setMessage("${App.hashMap[resources.getString(R.string.wouldyouliketoswitchto)]!!} ${spLanguage.selectedItem} ${App.hashMap[resources.getString(R.string.storeitasyourpreferredlanguage)]!!}")
                                                    .setCancelable(false).setPositiveButton(App.hashMap[resources.getString(R.string.yes)]) { dialog, _ ->
                                                        App.languageId = App.prefs!!.languages

                                                        val setLanguage = SetPreferredLanguage()
                                                        //Change Language
                                                        setLanguage.preferredLanguageId = App.languageId.toString()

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
                                                        App.languageId = App.prefs!!.languages
                                                        dialog.dismiss()
                                                    }
                                                    .create()
                                            alert.show()
                                        }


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

    private fun isNext(it: UserParent) {
        Crashlytics.setUserIdentifier(it.id.toString())
        Crashlytics.setUserEmail(findViewById<EditText>(R.id.email).text.toString())

        userListViewModel = App.injectUserListViewModel()
        userListViewModel.saveUserParent(it)

        if (prefs!!.userType == 0) {
            if (prefs!!.fingerLoggedIn) {
                moveLoginScreenToHome(it)
            } else {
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

    private fun isAvailable(context: Context): Boolean {
        val fingerPrintManager = FingerprintManagerCompat.from(context)
        return fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()
    }


    private fun moveLoginScreenToHome(it: UserParent) {
        if (it.firstName.isNullOrBlank() || it.lastName.isNullOrBlank() || it.zip.isNullOrBlank() || it.state.isNullOrBlank() ) {
            App.userIdentityId = it.userIdentityId
            startActivity(Intent(this, ParentInfoActivity::class.java))
        } else {
            val intent = Intent(this, PatientActivity::class.java)
            intent.putExtra("appointment_view", this@LoginActivity.intent.getBooleanExtra("appointment_view", false))
            intent.putExtra("visit_starting", this@LoginActivity.intent.getBooleanExtra("visit_starting", false))
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        finishAffinity()
    }

    private fun checkFingerLogin() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), 0)
            return
        }

        keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager =
                getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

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
            if (isFingerprintAuthAvailable()) {

                val fragment = FingerprintDialog.newInstance(App.hashMap[resources.getString(R.string.fingerprintverification)]!!,
                        App.hashMap[resources.getString(R.string.loggingwithtouch)]!!)
                fragment.show(supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)

            } else {
                // Show a message that the user hasn't registered any fingerprints. Go to the Settings
                // and register a fingerprint
                Toast.makeText(this, App.hashMap[resources.getString(R.string.pleaseRegisterFingerprint)], Toast.LENGTH_LONG).show()

                val handler = Handler()
                handler.postDelayed({
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))

                }, 1500)
            }
        }
    }

    private fun isFingerprintAuthAvailable() =
            fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }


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

    private fun showProgress(show: Boolean) {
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

    override fun OnPopupItemClick(parentsResponse: PatientVerificationResponseNew?) {
        jointWithRegisterActivityPopup(parentsResponse!!)
    }

    companion object

}
