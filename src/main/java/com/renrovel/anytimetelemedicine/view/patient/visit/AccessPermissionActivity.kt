/*
 * A gate for camera and microphone access that passes the extras it received on to the next
 * screen, unchanged, once both permissions are held. Tapping Continue either goes on straight
 * away, when both permissions are already granted, or asks for them. The result callback goes on
 * only when both are now granted. Otherwise it shows a long toast and the screen stays open.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity

/**
 * Asks for camera and microphone access, then goes on with the extras it was given: a "VISIT"
 * to SymptomsActivity, "PatientVerificationData" (instant invite) to EnableCamMicActivity, a
 * patient "id"/"isWarning"/"name" to WarningActivity.
 */
class AccessPermissionActivity : AppCompatActivity() {

    /**
     * Both permissions are checked and requested together, and next() runs only when every entry
     * is granted.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvity_access_permission)

        findViewById<TextView>(R.id.txtTitle).text = App.hashMap[resources.getString(R.string.permission)]
        findViewById<TextView>(R.id.text1).text = App.hashMap[resources.getString(R.string.permissionToCameraAndMicrophone)]
        findViewById<TextView>(R.id.txtAccessToCamera).text = App.hashMap[resources.getString(R.string.accessToYourCamera)]
        findViewById<TextView>(R.id.txtAccessToMic).text = App.hashMap[resources.getString(R.string.accessToYourMicrophone)]
        findViewById<TextView>(R.id.txtCancel).text = App.hashMap[resources.getString(R.string.cancelVisit)]?.uppercase()
        val btnCall = findViewById<Button>(R.id.btnCall)
        btnCall.text = App.hashMap[resources.getString(R.string.continueNew)]

        btnCall.setOnClickListener {
            // A tap after a denial asks again, so the request and the toast can repeat any number
            // of times.
            if (allGranted()) next() else ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_MIC)
        }
        findViewById<TextView>(R.id.txtCancel).setOnClickListener { onBackPressed() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes stop after the base class has seen them.
        if (requestCode != REQUEST_CAMERA_MIC) return
        // This re-checks both permissions with checkSelfPermission instead of reading
        // grantResults. A partial answer, such as camera granted and microphone denied, therefore
        // leads to the toast.
        if (allGranted()) {
            next()
        } else {
            Toast.makeText(this, App.hashMap[resources.getString(R.string.cameraandMicrophonepermissionsneeded)], Toast.LENGTH_LONG).show()
        }
    }

    private fun allGranted() = permissions.all {
        ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun next() {
        // With no extras an empty bundle is used. It matches neither key and leads to
        // WarningActivity with no extras.
        val extras = intent.extras ?: Bundle()
        // The order of the branches decides ties: a bundle that carries both VISIT and
        // PatientVerificationData goes to SymptomsActivity.
        val target = when {
            extras.containsKey("VISIT") -> SymptomsActivity::class.java
            extras.containsKey("PatientVerificationData") -> EnableCamMicActivity::class.java
            else -> WarningActivity::class.java
        }
        // Every extra is copied so the next screen reads the same keys. finish() then removes this
        // screen from the back stack.
        startActivity(Intent(this, target).putExtras(extras))
        finish()
    }

    companion object {
        /**
         * The code that ties this screen's own request to its result in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA_MIC = 31
    }
}
