/*
 * Collects a parent or guardian's name and contact details for a patient whose verification data
 * arrives as a JSON extra. It then sends those details to the server and moves on to the camera
 * and microphone step. onCreate parses the extra, prefills the patient name, birth date and
 * editable parent fields, and swaps labels from App.hashMap when it is set. Continue runs
 * isValidate and, only if that passes, UpdateParentInformation, which pairs the old values from
 * patientVerification with the new text from the fields. Success routes by camera and audio
 * permission; failure shows a dialog.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientInformationUpdate
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.PermissionActivity
import com.renrovel.anytimetelemedicine.viewmodel.EditPatientViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class ParentInformationActivity: AppCompatActivity() {

    lateinit var editPatientViewModel: EditPatientViewModel
    /**
     * Taken straight from App rather than from a ViewModelProvider; it supplies the
     * patientVerificationUpdate request used by UpdateParentInformation.
     */
    private val userListViewModel = App.injectUserListViewModel()
    /**
     * Placeholder until onCreate replaces it with the parsed extra; prefilling, the update request
     * and forwarding all read that parsed copy.
     */
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private val gson = Gson()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_information)
        // The extra is the JSON string that Gson.toJson wrote in the previous screen, such as
        // PatientIdentityActivity; a missing or non-String extra falls back to an empty string.
        patientVerification = gson.fromJson(
            intent?.extras?.get("PatientVerificationData") as? String ?: "",
            PatientVerificationResponseNew::class.java
        )
        // Scoped to this activity's viewModelStore, so the same instance is returned across
        // configuration changes.
        this.editPatientViewModel = ViewModelProvider(viewModelStore, App.injectsEditPatientsViewModelFactory() as ViewModelProvider.Factory).get(
            EditPatientViewModel::class.java)
        val name = findViewById<EditText>(R.id.etName) as EditText
        name.setText(patientVerification.patientLastName + " "+ patientVerification.patientFirstName)
        // This field shows the date from this screen's own extra, while the screens opened later
        // receive LoginActivity.etDateOfBirthString instead.
        val date = intent?.extras?.get("Date") as? String
        val dateofbirth = findViewById<EditText>(R.id.etDOB) as EditText
        dateofbirth.setText(date)
        val firstname = findViewById<EditText>(R.id.etFirstName) as EditText
        // Parent fields start from the stored values, so the user edits only what changed; their
        // final text becomes the new values in the update.
        firstname.setText(patientVerification.parentFirstName)
        val lastname = findViewById<EditText>(R.id.etLastName) as EditText
        lastname.setText(patientVerification.parentLastName)
        val cellPhone = findViewById<EditText>(R.id.etCellPhoneNo) as EditText
        cellPhone.setText(patientVerification.phone)
        val emailaddress = findViewById<EditText>(R.id.etEmailAddress) as EditText
        emailaddress.setText(patientVerification.email)

        val cancel = findViewById<Button>(R.id.btnCancel) as Button
        cancel.setOnClickListener {
            cancelVisit()
        }
        val continueText = findViewById<Button>(R.id.btnContinue) as Button
        // The request is sent only when isValidate passes; otherwise the offending field shows an
        // error and nothing else happens.
        continueText.setOnClickListener {
            if (isValidate()) {
                UpdateParentInformation()
            }
        }
        // Localized labels live in App.hashMap, keyed by the text of a string resource; when it is
        // null, the layout's own texts and hints stay.
        if (App.hashMap != null){
            val mHashMap = App.hashMap
            val spannable = mHashMap[resources.getString(R.string.patientInformation)].toString().uppercase(Locale.getDefault())
            val content = mHashMap[resources.getString(R.string.patientInformation)].toString().uppercase(Locale.getDefault())
            // Both strings come from the same lookup, so the span covers the whole heading: for
            // "patient information" the text becomes "PATIENT INFORMATION" and the underline runs
            // from 0 to 19.
            val underlinedString = SpannableString(content).apply {
                    setSpan(UnderlineSpan(), 0, spannable.length, 0)
            }
            this.findViewById<TextView>(R.id.tvInfo).text = underlinedString
            this.findViewById<TextView>(R.id.tvPasswordText).text = mHashMap[resources.getString(R.string.becauseyouidentified)]
            this.findViewById<EditText>(R.id.etName).hint = mHashMap[resources.getString(R.string.patientLastName)]
            this.findViewById<EditText>(R.id.etDOB).hint = mHashMap[resources.getString(R.string.enterPatientDateofBirth)]
            this.findViewById<EditText>(R.id.etFirstName).hint = mHashMap[resources.getString(R.string.parentGuardianFirstName)]
            this.findViewById<EditText>(R.id.etLastName).hint = mHashMap[resources.getString(R.string.parentGuardianLastName)]
            this.findViewById<EditText>(R.id.etCellPhoneNo).hint = mHashMap[resources.getString(R.string.cellPhoneNumber)]
            this.findViewById<EditText>(R.id.etEmailAddress).hint = mHashMap[resources.getString(R.string.emailAddressofParent)]
            this.findViewById<Button>(R.id.btnContinue).text = mHashMap[resources.getString(R.string.continueNew)]
            this.findViewById<Button>(R.id.btnCancel).text = mHashMap[resources.getString(R.string.cancel)]
        }
    }
    /**
     * Confirms before leaving. Yes opens LoginActivity, and finishAffinity finishes this activity
     * and those directly below it in the task that share its affinity; No only closes the dialog.
     * Each !! lookup throws if App.hashMap lacks that key.
     */
    private fun cancelVisit(){
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setPositiveButton(App.hashMap[resources.getString(R.string.yes)]!!) { dialog, which ->
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
            }
            .setNegativeButton(App.hashMap[resources.getString(R.string.no)]!!) { dialog, which ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
    /**
     * Checks in order and stops at the first failure: parent first name, then parent last name,
     * then at least one of email or phone. Example: an empty email with phone "5551234" passes; if
     * both are empty, the error goes on the phone field and a toast appears. Only emptiness is
     * tested.
     */
    private fun isValidate() : Boolean {
        if(TextUtils.isEmpty(findViewById<EditText>(R.id.etFirstName).text.toString())){
            findViewById<EditText>(R.id.etFirstName).error = App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            return false
        }
        if(TextUtils.isEmpty(findViewById<EditText>(R.id.etLastName).text.toString())){
            findViewById<EditText>(R.id.etLastName).error = App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            return false
        }
        if(TextUtils.isEmpty(findViewById<EditText>(R.id.etEmailAddress).text.toString())  && TextUtils.isEmpty(findViewById<EditText>(R.id.etCellPhoneNo).text.toString())){
            findViewById<EditText>(R.id.etCellPhoneNo).error = App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            Toast.makeText(applicationContext, App.hashMap[resources.getString(R.string.pleaseEnterEmailAddressorPhoneNumber)], Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
    //API Call Section
    fun UpdateParentInformation()
    {
        // Each contact detail is sent as an old and new pair: setEmail and setPhone carry the
        // values received from verification, while setNewemail and setNewPhone carry the current
        // field text, which may be empty when only the other one was given.
        var patientInformationUpdate = PatientInformationUpdate()
        patientInformationUpdate.setFirstname(findViewById<EditText>(R.id.etFirstName).text.toString())
        patientInformationUpdate.setLastname(findViewById<EditText>(R.id.etLastName).text.toString())
        patientInformationUpdate.setEmail(patientVerification.email)
        patientInformationUpdate.setNewemail(findViewById<EditText>(R.id.etEmailAddress).text.toString())
        patientInformationUpdate.setPhone(patientVerification.phone)
        patientInformationUpdate.setNewPhone(findViewById<EditText>(R.id.etCellPhoneNo).text.toString())
        patientInformationUpdate.setParentId(patientVerification.id)
        // The progress bar is shown before the request and hidden at the start of both the success
        // and the error callbacks.
        findViewById<ProgressBar>(R.id.indeterminateBar).setVisibility(View.VISIBLE)
        userListViewModel.patientVerificationUpdate(patientInformationUpdate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                findViewById<ProgressBar>(R.id.indeterminateBar).setVisibility(View.GONE)
                    // If CAMERA and RECORD_AUDIO are both granted, this opens EnableCamMicActivity
                    // and finishes this screen. If either is missing, it opens PermissionActivity
                    // and this screen stays on the back stack. Every path forwards the
                    // verification data as JSON along with the login date.
                    if (ActivityCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                        val intent = Intent(this, EnableCamMicActivity::class.java)
                        intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                        intent.putExtra("Date", LoginActivity.etDateOfBirthString)
                        startActivity(intent)
                        finish()
                    }else{
                            val intent = Intent(this, PermissionActivity::class.java)
                            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                            intent.putExtra("Date", LoginActivity.etDateOfBirthString)
                            startActivity(intent)
                        }
                    }else{
                            val intent = Intent(this, PermissionActivity::class.java)
                            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                            intent.putExtra("Date", LoginActivity.etDateOfBirthString)
                            startActivity(intent)
                        }
                },
                {
                    findViewById<ProgressBar>(R.id.indeterminateBar)
                        .setVisibility(View.GONE)
                    // Any error from the request shows the same generic dialog, and the entered
                    // values stay in the fields for another attempt.
                    android.app.AlertDialog.Builder(this)
                        .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
                        .setMessage(App.hashMap[resources.getString(R.string.somethingwentwrong)]!!)
                        .setPositiveButton(App.hashMap[resources.getString(R.string.okayNew)]!!) { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
            )
    }
}
