/*
 * Shows an explanatory screen, then forwards to another activity according to the global
 * App.CheckPermission mode. In onCreate the mode decides which intent extras are read into fields.
 * Mode 1 reads a Visit; mode 0 reads the patient id, name and warning flags; mode 2 reads a JSON
 * verification response. The Continue click checks the same mode again, passes those fields to
 * AccessPermissionActivity or EnableCamMicActivity, and finishes. When App.hashMap is set, the
 * labels come from it.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponse
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.google.gson.Gson

class PermissionActivity : AppCompatActivity() {
    private var visit: Visit? = null
    private var isWarning: Boolean = false
    private var isTOSWarning: Boolean = false
    private var patientId: Int = 0
    private var patientName: String = ""
    /**
     * Keeps this default instance unless mode 2 parses one from the intent.
     */
    private var patientVerification: PatientVerificationResponse = PatientVerificationResponse()
    private var gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvity_permission)

        // A mode other than 0, 1 or 2 reads no extras, and the Continue click then matches no
        // branch and does nothing.
        when {
            App.CheckPermission == 1 -> {
                visit =
                    (intent?.extras?.getSerializable("VISIT")) as? Visit
            }

            App.CheckPermission == 0 -> {
                isWarning = intent?.extras?.get("isWarning") as? Boolean ?: false
                 isTOSWarning = intent.getBooleanExtra("IS_TOS", false)
                patientId = intent?.extras?.get("id") as? Int ?: 0
                patientName = intent?.extras?.get("name") as? String ?: ""
            }

            App.CheckPermission == 2 -> {
                // The verification arrives as a JSON string, and Gson turns it back into a
                // PatientVerificationResponse.
                val patientDetails = intent?.extras?.get("PatientVerificationData") as? String ?: ""
                patientVerification = gson.fromJson(patientDetails, PatientVerificationResponse::class.java)
            }
        }

        findViewById<Button>(R.id.btnCall).setOnClickListener { view: View? ->
           when {
               App.CheckPermission == 1 -> {
                   // Mode 1 forwards only the Visit, which may be null if the extra was missing or
                   // not a Visit.
                   val     intent = Intent(applicationContext, AccessPermissionActivity::class.java)
                   intent.putExtra("VISIT", visit)
                   startActivity(intent)
                   finish()
               }

               App.CheckPermission == 0 -> {
                   val     intent = Intent(applicationContext, AccessPermissionActivity::class.java)
                   intent.putExtra("id", patientId)
                   // Sends isWarning as true regardless of the value read in onCreate.
                   intent.putExtra("isWarning", true)
                   intent.putExtra("name", patientName)
                   startActivity(intent)
                   finish()
               }

               App.CheckPermission == 2 -> {
                   // Re-serializes the parsed verification to JSON and adds the date-of-birth
                   // string held statically on LoginActivity.
                   val     intent = Intent(this, EnableCamMicActivity::class.java)
                    intent.putExtra("PatientVerificationData",Gson().toJson(patientVerification))
                   intent.putExtra("Date", LoginActivity.etDateOfBirthString)
                   startActivity(intent)
                   finish()
               }
           }


        }

       // Cancel performs the default back behaviour directly, with no confirmation dialog.
       findViewById<RobotoTextview>(R.id.txtCancel).setOnClickListener { view: View? ->
           onBackPressed()
       }
        if (App.hashMap != null){
            // The resource string is the lookup key. Only the cancel label is converted with
            // toString() and upper-cased.
            findViewById<RobotoTextview>(R.id.txtCancel).text = App.hashMap?.get(resources.getString(R.string.cancelVisit)).toString().toUpperCase()
            findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap?.get(resources.getString(R.string.permission))
            findViewById<TextView>(R.id.text1).text = App.hashMap?.get(resources.getString(R.string.tospeakwithdoctorourapplication))
            findViewById<TextView>(R.id.text2).text = App.hashMap?.get(resources.getString(R.string.pleasemakecertaintochoose))
            findViewById<Button>(R.id.btnCall).text = App.hashMap?.get(resources.getString(R.string.continueNew))
        }
    }

}
