package com.renrovel.anytimetelemedicine.fingerprint

import Host
import android.Manifest
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.FingerPrintActivity
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager

/** Fingerprint sign-in; Robolectric's fingerprint and keyguard shadows stand in for the sensor. */
@RunWith(RobolectricTestRunner::class)
class FingerprintSignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensor get() = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))

    /** A phone with a fingerprint sensor, an enrolled finger and a secure lock screen; the app may use the sensor. */
    @Before
    fun phoneWithSensor() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
    }

    /** After a password sign-in the parent accepts the offer; the recognised finger signs in again and reaches home. */
    @Test
    fun acceptedOfferSignsInWithFinger() {
        val login = Host.launch()
        Host.waitForLabels(login)
        login.findViewById<EditText>(R.id.email).setText("maria.garcia@example.com")
        login.findViewById<EditText>(R.id.password).setText("Parent123")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "Would you like to log in with your fingerprint next time?" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { login.supportFragmentManager.findFragmentByTag(FingerprintDialog.FRAGMENT_TAG)?.isResumed == true }
        // the password the finger signs in with is not kept in plain text
        assertTrue(app.getSharedPreferences("com.tailtrax.mobile.app", 0).all.values.none { "Parent123" in it.toString() })
        sensor.authenticationSucceeds()
        assertTrue(Host.next(login) is PatientActivity)
        assertTrue(login.getPrefs()!!.fingerLoggedIn)
    }

    /** Once fingerprint sign-in is on, btnFinger opens the reader: an unrecognised finger shows the error and signs
     *  nobody in; the recognised finger then signs in. */
    @Test
    fun fingerButtonRejectsUnknownFinger() {
        Prefs(app).apply { fingerLoggedIn = true; lastLoggedEmail = "maria.garcia@example.com"; password = "Parent123" }
        val login = Host.launch()
        Host.waitForLabels(login)
        login.findViewById<View>(R.id.btnFinger).performClick()
        val reader = Host.next(login) as FingerPrintActivity

        sensor.authenticationFails()
        Host.settle()
        assertEquals("Oops", reader.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("There was a problem verifying your fingerprint.", reader.findViewById<TextView>(R.id.errorTextView).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)

        sensor.authenticationSucceeds()
        assertTrue(Host.next(login) is PatientActivity)
    }
}
