package com.renrovel.anytimetelemedicine.view

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.InstantInvitePatientVerification
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.mukesh.OtpView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException
import okhttp3.ResponseBody

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {


    //new instant invite controls and flow
    private lateinit var newInstantInviteFlow: LinearLayout
    private lateinit var etNewLastName: EditText
    private lateinit var btnAgreeAndContinue: Button
    private lateinit var btnNewCancel: Button
    private lateinit var otp_view_4: OtpView

    /**
     * Nullable, but every access uses !!, so it must be assigned before any of these methods run.
     */
    private var prefs: Prefs? = null

    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private lateinit var imm: InputMethodManager
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    /**
     * These start as empty objects, and the success handler reads their show flags with !!. They
     * must not be set to null.
     */
    private var privacyPolicyInfo: PracticeCompliance? = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance? = PracticeCompliance()
    private var disposable: CompositeDisposable = CompositeDisposable()
    private var symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()

    companion object {
        private var etDateOfBirthString = ""
    }


    /**
     * toggleSoftInput runs before the window-token hide, and the same pair of calls is repeated
     * after a successful verification.
     */
    fun hideKeyboard(view: View) {
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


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

                    val verification: InstantInvitePatientVerification = InstantInvitePatientVerification()

                    verification.setVisitid(response.visitId.toString())
                    verification.setTempCode(tampCode)
                    verification.setPaitientDOBYear(otp_view_4.text.toString())
                    verification.setPatientLastName(etNewLastName.text.toString())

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
                            it.setTempCode(tampCode)
                            it.visitId = response.visitId
                            it.isAddedByClinician = response.isAddedByClinician

                            // Auth is written here before the expired check, so even an expired
                            // code leaves this authorization in prefs.
                            prefs!!.setAuth(it.authorization)

                            showProgress(false)
                            // An expired code arrives as a successful response with this flag set.
                            // It gets a dialog here, while the server's "CodeExpired" error name
                            // is handled in the error branch.
                            if (!this.patientVerification.expired) {
                                prefs!!.setAuth(this.patientVerification.authorization)
                                prefs!!.setPatientVerification(true)
                                prefs!!.setLastLoggedEmail(this.patientVerification.email)

                                // The view model is fetched again after the auth is stored, and
                                // the app dependencies are rebuilt right after, so later calls
                                // pick up the new authorization.
                                userListViewModel = App.injectUserListViewModel()

                                App.getInstance().createDependencies()

                                // Copied into the companion object, so the value outlives this
                                // activity instance and is passed on as the "Date" extra to
                                // whichever screen comes next.
                                etDateOfBirthString = etDateOfBirth.text.toString()

                                // Acceptance is sent only for compliance items that were shown.
                                // These calls are added to the composite disposable and their
                                // errors are only printed.
                                if (privacyPolicyInfo!!.show) disposable.add(symptomsViewModel.policyInfoAccepted(true)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ }, { error -> error.printStackTrace() })
                                )

                                if (consentToTreatInfo!!.show) disposable.add(symptomsViewModel.consentInfoAccepted(true)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ }, { error -> error.printStackTrace() })
                                )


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
                                    App.setCheckPermission(2)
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


    private fun logUser() {
        // The same user id is set as the identifier, email and name. Concatenating with "" turns a
        // null id into the text "null" rather than failing.
        Crashlytics.setUserIdentifier("" + prefs!!.userId)
        Crashlytics.setUserEmail("" + prefs!!.userId)
        Crashlytics.setUserName("" + prefs!!.userId)
    }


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
}
