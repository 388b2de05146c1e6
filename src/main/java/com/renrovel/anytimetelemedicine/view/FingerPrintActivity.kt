/*
 * Runs fingerprint sign-in as a full screen, using the same layout and FingerprintController as
 * FingerprintDialog. The title and subtitle come from the translated texts in App.hashMap. The
 * sensor listens between onResume and onPause, with a fresh crypto object from FingerprintDialog
 * each time. The screen finishes on success or on error.
 */
package com.renrovel.anytimetelemedicine.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.fingerprint.FingerprintController
import com.renrovel.anytimetelemedicine.fingerprint.FingerprintDialog

/**
 * Fingerprint sign-in screen. FingerprintController broadcasts the fingerprint login on success,
 * which the login screen below acts on; this screen then closes, as it does on an error.
 */
class FingerPrintActivity : AppCompatActivity(), FingerprintController.Callback {

    private lateinit var controller: FingerprintController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_fingerprint)
        controller = FingerprintController(
            FingerprintManagerCompat.from(this),
            this,
            findViewById<TextView>(R.id.titleTextView),
            findViewById<TextView>(R.id.subtitleTextView),
            findViewById<TextView>(R.id.errorTextView),
            findViewById<ImageView>(R.id.iconFAB)
        )
        // Both texts are looked up with the resource string as the key and must be present in the
        // map.
        controller.setTitle(App.hashMap[resources.getString(R.string.fingerprintverification)]!!)
        controller.setSubtitle(App.hashMap[resources.getString(R.string.loggingwithtouch)]!!)
    }

    override fun onResume() {
        super.onResume()
        // Each resume rebuilds the cipher, and createCryptoObject recreates the key if the key
        // store has invalidated it.
        controller.startListening(FingerprintDialog.createCryptoObject())
    }

    override fun onPause() {
        super.onPause()
        // Stopping here frees the sensor whenever the screen leaves the foreground.
        controller.stopListening()
    }

    override fun onAuthenticated() {
        finish()
    }

    override fun onError() {
        finish()
    }

    companion object {
        /** Mode 1: opened from the login screen. */
        const val EXTRA_MODE = "mode"

        /**
         * Starts this screen with the given mode stored under EXTRA_MODE.
         */
        fun start(context: Context, mode: Int) {
            context.startActivity(Intent(context, FingerPrintActivity::class.java).putExtra(EXTRA_MODE, mode))
        }
    }
}
