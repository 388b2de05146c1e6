/*
 * Drives the instant-invite flow under Robolectric against StandInServer, which plays the backend.
 * enterRoom walks from the login screen's invite button through the invite code dialog, the last
 * name and birth year form, the permission screen and the camera and microphone check into the
 * visit room. The tests then check server state, the dialogs shown when the visit ends, and the
 * speed test's byte count. openAcceleratedInvite starts LoginActivity from a view intent and lands
 * straight on the camera check. pageOpenedBy taps a link inside the terms text and returns the
 * HTML its page loaded. enterRoom stores the room in a field so the @After hook can close it.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import Host
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mukesh.OtpView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.AccessPermissionActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.ChatAndVisitActivity
import java.io.IOException
import java.util.Base64
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInServer

/** An invite code and the patient's last name and birth year lead through camera and microphone access into the visit room. */
@RunWith(RobolectricTestRunner::class)
class InstantInviteVisitTest {
    /**
     * Set by enterRoom and read by closeRoom; it stays null in tests that never enter a room, and
     * then closeRoom does nothing.
     */
    private var room: ChatAndVisitActivity? = null

    @After
    fun closeRoom() {
        // The isDestroyed check skips a room that has already been destroyed while the test ran,
        // so it is not closed a second time.
        room?.let { if (!it.isDestroyed) Host.close(it) }
    }

    @Test
    fun inviteCodeAndBirthYearReachVisitRoom() {
        val (camMic, _) = enterRoom()
        assertEquals(1, StandInServer.visitStatus(50))
        // the connection record carries the verified parent
        Host.waitUntil { StandInServer.connections(50).isNotEmpty() }
        // all() on an empty list is true, so the waitUntil above is what makes this check mean
        // anything: there is at least one record, and every record must name that identity.
        assertTrue(StandInServer.connections(50).all { it.contains("\"userIdentityId\":\"9e1f4b6d-2a7c-4d93-8e15-6b0a3c9d7e03\"") })
        // the speed test counts exactly the bytes it downloaded
        val page = OkHttpClient().newCall(Request.Builder().url("https://www.google.com/").build()).execute().body!!.bytes()
        // The expected size comes from downloading the same page here and taking its body's byte
        // length, then comparing that with what the camera check counted.
        assertEquals(page.size.toLong(), camMic.fileSize)
    }

    @Test
    fun firstInviteVisitEndsWithTheInvitationToRegister() {
        val (_, room) = enterRoom()
        // realTime = true is passed for these waits. commChannelId must be set by now because of
        // the !!. The test waits for at least two occupants in the room's channel before the
        // server joins video and ends the visit.
        Host.waitUntil(realTime = true) { StandInServer.occupancy(room.commChannelId!!) >= 2 }
        StandInServer.joinVideo(50)
        // The visit is ended after video was joined, which opens the end-of-visit dialogs this
        // test taps through.
        StandInServer.endVisit(50)
        Host.waitUntil(realTime = true) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnThanks) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnThanks).performClick()
        // Both waits look at the latest dialog. This one passes only once a dialog with
        // llEndEndSend has replaced the one with btnThanks.
        Host.waitUntil(realTime = true) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.llEndEndSend) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llEndEndSend).performClick()
        val login = Host.next(room)
        assertTrue(login is LoginActivity)
        // The finished first invite visit should have made the server send a message containing
        // RegisterInvitation.
        assertTrue(StandInServer.outbox().any { it.contains("RegisterInvitation") })
        Host.waitForLabels(login as LoginActivity) // the new start's calls end within this test
    }

    /** Walks from the login screen's invite button to the visit room; returns the camera check it passed and the room. */
    private fun enterRoom(): Pair<EnableCamMicActivity, ChatAndVisitActivity> {
        val login = Host.launch()
        // Waits until the invite button shows text before tapping it.
        Host.waitUntil { login.findViewById<Button>(R.id.btnInstantInvite).text.isNotEmpty() }
        login.findViewById<View>(R.id.btnInstantInvite).performClick()
        login.findViewById<View>(R.id.btnBeginVisit).performClick()
        // The invite code is typed into the OtpView of the latest alert dialog. The wait below
        // passes once the name and birth year form (newInstantInviteFlow) is visible.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<OtpView>(R.id.otp_view).setText("246810")
        Host.waitUntil { login.findViewById<View>(R.id.newInstantInviteFlow).visibility == View.VISIBLE }
        // before verification, the terms link opens the invite's practice's terms
        val terms = login.findViewById<TextView>(R.id.trems)
        Host.waitUntil { terms.text.contains("Terms of Use") }
        // substringBefore("<p>") keeps only the page's heading, so the check does not depend on
        // the body text.
        assertEquals("<h3>Terms of Service</h3>", pageOpenedBy(terms, "Terms of Use", R.id.wvTermsConditions).substringBefore("<p>"))
        login.findViewById<EditText>(R.id.etNewLastName).setText("Martinez")
        // This otp_view is looked up on the login screen itself, not in the dialog, and takes the
        // birth year.
        login.findViewById<EditText>(R.id.otp_view).setText("2019")
        login.findViewById<View>(R.id.btnAgreeAndContinue).performClick()

        val access = Host.next(login) as AccessPermissionActivity
        access.findViewById<View>(R.id.btnCall).performClick()
        // Reading nextStartedActivity consumes the intent for the system permission screen, so it
        // is not taken for the next screen.
        shadowOf(access).nextStartedActivity // the system's permission dialog, answered below
        val asked = shadowOf(access).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // The result is delivered by hand for exactly the permissions that were asked for.
        // IntArray fills with 0, which is PackageManager.PERMISSION_GRANTED, so every permission
        // reads as granted.
        access.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        val camMic = Host.next(access) as EnableCamMicActivity
        camMic.findViewById<View>(R.id.llContinue).performClick()
        room = Host.next(camMic) as ChatAndVisitActivity
        // room was assigned just above, so the !! cannot fail here.
        return camMic to room!!
    }

    /** Opens the accelerated invite link of visit 52, which leads straight to the camera and microphone check. */
    private fun openAcceleratedInvite(): EnableCamMicActivity {
        Host.bootApp()
        // The link's last path segment is the visit number "52" in Base64.
        val link = "https://clinic-app.example/InstantInvite/" + Base64.getEncoder().encodeToString("52".toByteArray())
        // setup() creates, starts and resumes LoginActivity with the view intent, which is what
        // sends it to the camera check.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // the camera check reads the labels as it opens: wait for this start's, which race the invite's lookup
        Host.waitForLabels(login)
        return Host.next(login) as EnableCamMicActivity
    }

    @Test
    fun acceleratedInviteLinksOpenPracticeTermsPolicyAndConsent() {
        val camMic = openAcceleratedInvite()
        val terms = camMic.findViewById<TextView>(R.id.trems)
        Host.waitUntil { terms.text.contains("Privacy Policy Notice") && terms.text.contains("Authorization for Telemedicine") }

        // the practice's texts come in the invited parent's language (Spanish)
        assertEquals("<h3>Términos del servicio</h3>", pageOpenedBy(terms, "Terms of Use", R.id.wvTermsConditions).substringBefore("<p>"))
        // The privacy policy and the consent both open into wvConsentToTreat. Their pages begin
        // with "<body>", unlike the terms page.
        assertEquals("<body><h3>Política de privacidad</h3>", pageOpenedBy(terms, "Privacy Policy Notice", R.id.wvConsentToTreat).substringBefore("<p>"))
        assertEquals("<body><h3>Consentimiento para el tratamiento</h3>", pageOpenedBy(terms, "Authorization for Telemedicine", R.id.wvConsentToTreat).substringBefore("<p>"))
    }

    @Test
    fun failedSpeedTestOnWiFiSaysTheWiFiIsWeak() {
        val camMic = openAcceleratedInvite()
        // Makes the active network a connected Wi-Fi network, so the failure path picks the Wi-Fi
        // message.
        shadowOf(camMic.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val download = OkHttpClient().newCall(Request.Builder().url("https://www.google.com/").build())
        // The call is only built, never executed. onFailure is invoked directly with a timeout
        // IOException and a fresh Ref.IntRef.
        SpeedTestCallback(Ref.IntRef(), camMic).onFailure(download, IOException("timeout"))
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The expected text is read from the App.hashMap labels under WeakWiFiConnection, so it
        // follows whichever label set is loaded.
        assertEquals(App.hashMap["WeakWiFiConnection"], ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    /** Taps the link on [phrase] and returns what the page it opens loads into its web view [webViewId]. */
    private fun pageOpenedBy(terms: TextView, phrase: String, webViewId: Int): String {
        val text = terms.text as Spanned
        val at = text.indexOf(phrase)
        // indexOf gives the phrase's first character. The one-character range [at, at + 1) must
        // hold exactly one ClickableSpan, because single() throws on zero or on several.
        text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(terms)
        val web = Host.next(terms.context as Activity).findViewById<WebView>(webViewId)
        // The page fills its web view after it opens, so the test waits until loadDataWithBaseURL
        // has been recorded before returning its data.
        Host.waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }
}
