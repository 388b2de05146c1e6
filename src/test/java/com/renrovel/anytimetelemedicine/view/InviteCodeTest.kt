/*
 * Drives the invite-code paths on the login and registration screens, and the invite deep links
 * that open LoginActivity. typeCode opens the invite dialog and types a six-digit code into its
 * OtpView, which on its own starts the lookup; the accepted code then asks for a last name and a
 * birth year. Each code gets a different server answer: an accepted invite, an expired one, an
 * unknown one, or an accelerated invite that skips straight to access permissions. Results are
 * read from the next AlertDialog through nextMessage, or from the next activity through Host.next.
 * Because screens fill their labels asynchronously, every step waits for a visible sign of loading
 * before clicking.
 */
package com.renrovel.anytimetelemedicine.view

import Host
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.mukesh.OtpView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Base64

/** An invite code from the login screen or the registration screen, and the invite links. */
@RunWith(RobolectricTestRunner::class)
class InviteCodeTest {
    @Test
    fun rejectedInvitesShowTheirMessages() {
        val login = Host.launch()
        typeCode(login, "246810")
        // The extra form becomes visible only after the code is accepted.
        Host.waitUntil { login.findViewById<View>(R.id.newInstantInviteFlow).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.etNewLastName).setText("Martinez")
        // The otp_view on the login screen takes the birth year. This year does not match the
        // invite, while the visit test succeeds with 2019.
        login.findViewById<EditText>(R.id.otp_view).setText("2018")
        login.findViewById<View>(R.id.btnAgreeAndContinue).performClick()
        // nextMessage waits for a dialog other than the latest one, so the reply is found even
        // though the code dialog was shown last.
        assertEquals("The information provided does not match.", nextMessage())

        // The same login screen is used again, and typeCode reopens the invite dialog for each
        // code.
        typeCode(login, "135790")
        assertEquals("The code has expired.", nextMessage())
        typeCode(login, "999999")
        assertEquals("Please check that the invite code is correct.", nextMessage())
    }

    @Test
    fun deleteKeyErasesInTheBirthDateField() {
        val login = Host.launch()
        // A non-empty button label is the sign that the screen's texts have loaded; the test does
        // not click before then.
        Host.waitUntil { login.findViewById<Button>(R.id.btnInstantInvite).text.isNotEmpty() }
        login.findViewById<View>(R.id.btnInstantInvite).performClick()
        val dob = login.findViewById<EditText>(R.id.etDOB)
        dob.requestFocus()
        // The cursor is placed at the end of "03/14". One delete key press must remove only the
        // last digit, leaving "03/1", with the slash untouched.
        dob.setText("03/14")
        dob.setSelection(5)
        dob.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals("03/1", dob.text.toString())
    }

    @Test
    fun registrationCodeDialogHandsAcceleratedInviteToLogin() {
        val login = Host.launch()
        Host.waitUntil { login.findViewById<EditText>(R.id.email).hint != null }
        login.findViewById<View>(R.id.txtCreateNewAccount).performClick()
        val registration = Host.next(login) as RegistrationActivity
        registration.findViewById<View>(R.id.btnInstantInvite).performClick()
        // Filling all six digits starts the check without any button press.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<OtpView>(R.id.otp_view).setText("112233")
        val next = Host.next(login)
        assertTrue(next is AccessPermissionActivity)
        // The verification data travels as a JSON string extra, and it carries visit id 52.
        assertTrue(next.intent.getStringExtra("PatientVerificationData")!!.contains("\"visitId\":52"))
        // The registration screen is finished, so going back from the access screen does not
        // return to it.
        assertTrue(registration.isFinishing)
    }

    @Test
    fun instantInviteLinkOpensAcceleratedPath() {
        // The path ends in the Base64 form of "52", the same visit id the accelerated code leads
        // to.
        val login = openLink("https://clinic-app.example/InstantInvite/" + Base64.getEncoder().encodeToString("52".toByteArray()))
        assertTrue(Host.next(login) is EnableCamMicActivity)
        assertTrue(login.isFinishing)
    }

    @Test
    fun newPatientLinkOpensRegistration() {
        val login = openLink("https://clinic-app.example/newpatient/9e1f4b6d-2a7c-4d93-8e15-6b0a3c9d7e03")
        val registration = Host.next(login) as RegistrationActivity
        val email = registration.findViewById<CustomCompoundEditText>(R.id.compoundEmail).editText
        // The e-mail is filled in after a server lookup of the id in the path, so the test polls
        // for it.
        Host.waitUntil { email.text.toString() == "rosa.martinez@example.com" }
        // The invited address is locked and cannot be edited.
        assertFalse(email.isEnabled)
    }

    private fun typeCode(login: LoginActivity, code: String) {
        Host.waitUntil { login.findViewById<Button>(R.id.btnInstantInvite).text.isNotEmpty() }
        login.findViewById<View>(R.id.btnInstantInvite).performClick()
        login.findViewById<View>(R.id.btnBeginVisit).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<OtpView>(R.id.otp_view).setText(code)
    }

    /** The message of the next dialog the app shows. */
    private fun nextMessage(): String {
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        var dialog: AlertDialog? = null
        // Each poll stores the latest dialog. The identity check (!==) ends the wait only when a
        // new dialog object appears, even if its text matches the old one.
        Host.waitUntil { dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog !== shown }
        return shadowOf(dialog).message.toString()
    }

    private fun openLink(link: String): LoginActivity {
        // No Host.launch precedes this, so the app is booted first and the login screen is then
        // built directly with the link intent.
        Host.bootApp()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // setup() takes the activity through create, start and resume, so it handles the VIEW
        // intent the way a real open would.
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }
}
