package com.renrovel.anytimetelemedicine.view

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.gson.Gson
import com.mukesh.OtpView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    companion object {
        /**
         * Held in the companion object, so it must be assigned before any invite code is accepted;
         * reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var etDateOfBirth: EditText
        private var etDateOfBirthString: String = ""
    }


    private lateinit var imm: InputMethodManager
    private lateinit var newInstantInviteFlow: LinearLayout
    private lateinit var otpView: OtpView
    private var prefs: Prefs? = null
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    private var privacyPolicyInfo: PracticeCompliance = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance = PracticeCompliance()
    private var symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    private var disposable: CompositeDisposable = CompositeDisposable()

    // Touching the code field moves focus to it and opens the keyboard
    private fun onOtpViewTouch(otpField: OtpView, view: View, event: MotionEvent): Boolean {
        focusAndShowKeyboard(view.context, otpField)
        return true
    }

    // Verifies the entered instant-invite code and continues the join flow on success
    private fun verifyInviteCode(dialog: AlertDialog?, code: String) {
        // Stored globally before the request so that jointWithRegisterActivityPopup can copy it
        // into the verification data and the instant-invite screen.
        App.tempCode = code
        val params = HashMap<String, String>()
        params["TempCode"] = code
        userListViewModel.instantInvitePatientVerificationByTempCode(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe(
                { onInviteCodeVerified(dialog, it) },
                { onInviteCodeError(it) }
            )
    }

    private fun onInviteCodeVerified(dialog: AlertDialog?, response: PatientVerificationResponseNew) {
        // The non-null assertion throws if the caller passed no dialog.
        dialog!!.dismiss()
        jointWithRegisterActivityPopup(response)
    }

    // Shows a message matching the error name returned for a rejected code
    private fun onInviteCodeError(e: Throwable) {
        val httpException = e as? HttpException
        if (httpException != null) {
            // Only a 400 has its body parsed for an error name. Other HTTP codes show the generic
            // message, and errors that are not HttpException show no dialog.
            if (httpException.code() == 400) {
                val errorBody = httpException.response()?.errorBody()
                if (errorBody != null) {
                    Timber.i("Timber: $errorBody")
                    try {
                        // The error body can be consumed only once. If it is not JSON or has no
                        // "name" key, the exception is caught and no dialog is shown.
                        val name = JSONObject(errorBody.string()).getString("name")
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

    private fun dismissInviteDialog(dialog: AlertDialog?, view: View) {
        dialog!!.dismiss()
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(otpView.windowToken, 0)
    }

    private fun closeInviteDialog(dialog: AlertDialog?, view: View) {
        dialog!!.dismiss()
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(otpView.windowToken, 0)
    }

    private fun jointWithRegisterActivityPopup(it: PatientVerificationResponseNew) {
        // Auth is stored before branching, so both the accelerated path and the consent path send
        // it on their next requests.
        prefs!!.auth = it.authorization
        if (it.accelerateInstantInvite) {
            patientVerification = it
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
                imm.hideSoftInputFromWindow(otpView.windowToken, 0)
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
                    App.checkPermission = 2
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
            findViewById<LinearLayout>(R.id.email_login_form).visibility = View.GONE
            newInstantInviteFlow.visibility = View.VISIBLE
            prefs!!.auth = it.authorization
            // A new container holds the consent and policy requests for this practice.
            disposable = CompositeDisposable()
            symptomsViewModel = App.injectSymptomsViewModel()
            // The consent request has no retry, unlike the policy request below, so a single
            // failure goes straight to onConsentInfoError.
            disposable.add(
                symptomsViewModel.getConsentInfoByPracticeId(it.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { onConsentInfoLoaded(this, it) },
                        { onConsentInfoError(it) }
                    )
            )
            disposable.add(
                symptomsViewModel.getPolicyInfoByPracticeId(it.practiceId.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe(
                        { onPolicyInfoLoaded(this,it) },
                        { onPolicyInfoError(it) }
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


}
