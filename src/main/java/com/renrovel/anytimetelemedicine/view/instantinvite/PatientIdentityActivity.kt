/*
 * Asks whether the person starting the visit is the patient or a parent or guardian, after showing
 * the patient's name and birth date from the extras. onCreate parses the verification JSON, fills
 * the two fields and wires three buttons, then replaces labels from App.hashMap when it is set.
 * The parent button opens ParentInformationActivity with the same data. The patient button skips
 * that step and routes by camera and microphone permission, as the parent screen does after its
 * update succeeds. Cancel asks before returning to login.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.PermissionActivity
import com.google.gson.Gson

class PatientIdentityActivity: AppCompatActivity() {

    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()
    private val gson = Gson()
    /**
     * Assigned in onCreate; only text1 receives a localized label here.
     */
    lateinit var text1: TextView
    lateinit var text2: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_identity)
        text1 = findViewById<TextView>(R.id.text1) as TextView
        text2 = findViewById<TextView>(R.id.text2) as TextView
        // Written on every onCreate, so App.CheckPermission holds 2 whenever this screen has been
        // created, including after recreation.
        App.CheckPermission = 2
        // Uses the same JSON extra and empty-string fallback as ParentInformationActivity; the
        // parsed object is re-serialized with Gson for every screen opened from here.
        patientVerification = gson.fromJson(
            intent?.extras?.get("PatientVerificationData") as? String ?: "",
            PatientVerificationResponseNew::class.java
        )
        val date = intent?.extras?.get("Date") as? String
        val name = findViewById<EditText>(R.id.etName) as EditText
        name.setText(patientVerification.patientLastName + " "+ patientVerification.patientFirstName)
        val dateofbirth = findViewById<EditText>(R.id.etDOB) as EditText
        dateofbirth.setText(date)
        val parentorguardian = findViewById<Button>(R.id.btnParentOrGuardian) as Button
        // This screen is not finished here, so going back from the parent form returns to this
        // choice.
        parentorguardian.setOnClickListener {
            val intent = Intent(this, ParentInformationActivity::class.java)
            intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
            intent.putExtra("Date", LoginActivity.etDateOfBirthString)
            startActivity(intent)
        }
        val cancel = findViewById<Button>(R.id.btnCancel) as Button
        cancel.setOnClickListener {
            cancelVisit()
        }
        val patient = findViewById<Button>(R.id.btnPatient) as Button
        patient.setOnClickListener {
            // If CAMERA and RECORD_AUDIO are both granted, this opens EnableCamMicActivity and
            // finishes this screen; if either is missing, PermissionActivity opens and this screen
            // remains. No server update is made on this path.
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
        }
        // Without App.hashMap the layout's default texts are kept; with it, each hint and label is
        // looked up by the text of its string resource, and a missing key clears that hint or
        // label.
        if (App.hashMap != null){
            val mHashMap = App.hashMap
            this.findViewById<EditText>(R.id.etName).hint = mHashMap[resources.getString(R.string.patientLastName)]
            this.findViewById<EditText>(R.id.etDOB).hint = mHashMap[resources.getString(R.string.enterPatientDateofBirth)]
            text1.text = mHashMap[resources.getString(R.string.toContinue)]

            this.findViewById<Button>(R.id.btnParentOrGuardian).text = mHashMap[resources.getString(R.string.iAmtheParentorGuardian)]
            this.findViewById<Button>(R.id.btnPatient).text = mHashMap[resources.getString(R.string.iAmthepatient)]
            this.findViewById<Button>(R.id.btnCancel).text = mHashMap[resources.getString(R.string.cancel)]
        }
    }
    /**
     * Yes opens LoginActivity, and finishAffinity finishes this activity and those directly below
     * it in the task that share its affinity; No only dismisses. The !! lookups throw if a key is
     * absent.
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
}
