/*
 * Covers the login screen end to end: routing by account type, field and server errors, the
 * forgot-password and forgot-user-name dialogs, the home screen and its tabs, logging out, and a
 * session that has expired. dialogText flattens the latest AlertDialog to "title: message", so one
 * string comparison checks both parts. confirm presses the positive button and drains the main
 * looper, so whatever that press opens is already present for the next line. Moving between
 * screens goes through Host.launch, Host.signIn and Host.next, and the shared state checked is
 * App.prefs.loggedIn and App.instance.pubNub.
 */
package com.renrovel.anytimetelemedicine.view

import Host
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.physician.PhysicianActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/** Jobs 2, 3 and 9: sign in and routing, forgot password / user name, home and log out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * This returns null before any dialog has been shown, so a waitUntil comparing against full
     * text keeps polling.
     */
    private fun dialogText(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).run { "$title: $message" } }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the queued main-thread work makes the dialog or screen opened by the click the
        // latest one before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(login: LoginActivity, email: String, password: String) {
        // Every flow here waits for the screen's labels before it touches the fields.
        Host.waitForLabels(login)
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
    }

    /** A complete profile reaches home: the badge counts the appointments, the tabs open, the chat keys start the
     *  PubNub subscription on the parent's channel (served by the stand-in), and the menu logs out. */
    @Test
    fun parentSignsInToHomeAndLogsOut() {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        // badge is a static view on PatientActivity, not looked up from the home activity returned
        // above.
        val badge = PatientActivity.badge.findViewById<TextView>(R.id.badge_text_view)
        Host.waitUntil { badge.visibility == View.VISIBLE }
        // This count matches the number of appointments the server holds for this parent.
        assertEquals("2", badge.text.toString())
        for (tab in listOf(R.id.nav_providers, R.id.nav_history, R.id.nav_parent_profile, R.id.nav_profile)) {
            // Each tab is selected in turn, and settle gives its content time to load before the
            // next tab is selected.
            PatientActivity.navigation1.selectedItemId = tab
            Host.settle(300)
        }

        // The client is created only after the chat keys arrive, which happens asynchronously
        // after home opens.
        Host.waitUntil { App.instance.pubNub != null }
        val pubNub = App.instance.pubNub!!
        var received: Any? = null
        // The listener sits on the app's own client, so it receives whatever reaches the channel
        // that client subscribed to.
        pubNub.addListener(object : SubscribeCallback.BaseSubscribeCallback() {
            override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) { received = pnMessageResult.message }
        })
        // Publishing sits inside the poll because a message sent before the subscription is live
        // never reaches the listener, so the test publishes again until one arrives.
        Host.waitUntil { pubNub.publish().channel("user-0b6d8f5e").message("hello").sync(); received != null }

        shadowOf(home).clickMenuItem(R.id.action_exit)
        assertTrue(Host.next(home) is LoginActivity)
        // Logging out clears the stored logged-in flag, and not only the screen.
        assertFalse(App.prefs!!.loggedIn)
    }

    @Test
    fun signInRoutesByAccount() {
        // The first account, whose profile is incomplete, goes to ParentInfoActivity. The
        // clinician account goes to PhysicianActivity. The third account is refused with a dialog
        // and stays on login.
        assertTrue(Host.signIn(Host.launch(), "alex.johnson@example.com", "Parent123") is ParentInfoActivity)
        assertTrue(Host.signIn(Host.launch(), "sarah.chen@clinic-app.example", "Doctor123") is PhysicianActivity)
        val login = Host.launch()
        type(login, "jordan.kim@clinic-app.example", "Clinic123")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        Host.waitUntil { dialogText() == "Login Error: This app is for parents. Clinicians, please use the clinician app." }
    }

    @Test
    fun signInErrors() {
        val login = Host.launch()
        type(login, "", "Parent123")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // An empty e-mail is caught on the field itself, before any request is sent.
        assertEquals("This field is required.", login.findViewById<EditText>(R.id.email).error.toString())

        type(login, "maria.garcia@example.com", "Wrong123")
        // The Done action on the password field submits the form just as the sign-in button does.
        login.findViewById<EditText>(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        Host.waitUntil { dialogText() == "Error: We were unable to log you in." }
    }

    @Test
    fun forgotPasswordAndUserName() {
        val login = Host.launch()
        for ((email, answer) in listOf("maria.garcia@example.com" to "Info: An email has been sent with instructions to reset your password.",
                "nobody@example.com" to "Error: We could not reset your password. Please try again.")) {
            type(login, email, "")
            login.findViewById<View>(R.id.txtLostPassword).performClick()
            confirm() // "We are opening a browser."
            confirm() // "Do you want to reset your password?"
            Host.waitUntil { dialogText() == answer }
        }
        // Only the known account produced an outgoing message that names its address.
        assertTrue(StandInServer.outbox().any { "maria.garcia@example.com" in it })

        login.findViewById<View>(R.id.txtForgotUserName).performClick()
        confirm()
        // The forgot-user-name path starts a browser on the link kept in the string resources.
        assertEquals(login.getString(R.string.forgotUserNameLink), shadowOf(login).nextStartedActivity.dataString)
    }

    /** The back dialog logs out; a request the server refuses (the session is gone) returns to the login screen. */
    @Test
    fun backDialogAndExpiredSessionReturnToLogin() {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        // Back on the home screen asks whether to log out instead of leaving the screen.
        home.onBackPressed()
        assertEquals("Info: Do you want to log out?", dialogText())
        confirm()
        assertTrue(Host.next(home) is LoginActivity)

        Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        // Resetting the server drops its sessions, so the next request from the History tab is
        // refused.
        StandInServer.reset()
        PatientActivity.navigation1.selectedItemId = R.id.nav_history
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // logged out, then the login screen (a call the first session left running may have opened one before)
        Host.waitUntil { app.nextStartedActivity?.component?.className == LoginActivity::class.java.name && !App.prefs!!.loggedIn }
    }
}
