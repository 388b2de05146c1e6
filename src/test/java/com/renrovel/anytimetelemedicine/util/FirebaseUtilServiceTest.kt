/*
 * Checks how incoming messages become notifications, broadcasts and stored state. Each test
 * launches the app through Host, delivers a data map with Host.push or a PubNub message with
 * StandInServer.push, and then reads what was posted through Robolectric's shadow
 * NotificationManager and the broadcasts through the application's shadow. App keeps static fields
 * (isLogged, physicianName, physicianUserIdentity, the pubNub client) that live for the whole JVM,
 * so a test resets or destroys whatever it depends on. The PubNub tests first wait for the
 * parent's channel to have a subscriber, so a push is never published before the app is listening.
 */
package com.renrovel.anytimetelemedicine.util

import Host
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Push messages as FCM delivers them to the messaging service, and PubNub messages on the parent's channel. */
@RunWith(RobolectricTestRunner::class)
class FirebaseUtilServiceTest {
    /**
     * This is a getter rather than a stored val, so every read returns the application of the
     * running test, and Robolectric creates a new one for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is also a getter: each read lists every notification posted so far in this test, which
     * is why the count at the end of the first test includes the reminder.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun eachActionGivesItsNotificationOrBroadcast() {
        Host.launch()
        App.isLogged = false // a sign-in in an earlier test of this JVM leaves it set
        Host.push("action" to "appointment_view", "title" to "Upcoming visit", "body" to "Your visit starts in 20 minutes.")
        // single() also asserts that the appointment_view push posted exactly one notification.
        val reminder = notifications.single()
        assertEquals("updates", reminder.channelId)
        assertEquals("Upcoming visit", reminder.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped by the PendingIntent, so its component and extras show
        // what a tap on the notification opens.
        val opens = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(LoginActivity::class.java.name, opens.component!!.className)
        assertEquals(true, opens.getBooleanExtra(Globals.IS_APPOINTMENT_VIEW, false))

        // broadcastIntents grows as broadcasts are sent, so sent.last() after each push is the
        // broadcast that push produced.
        val sent = shadowOf(app).broadcastIntents
        // The body holds comma-separated "Key:Value" pairs. The empty ProfilePic value must not
        // shift the other fields, and the name and id end up in App's static fields.
        Host.push("action" to "RequestChatFilesFromPatient", "title" to "Files requested",
            "body" to "ClinicianName:Luis Ramirez, ProfilePic:, ClinicianUserIdentityId:e7c3a9d1-5f24-4b8e-a6c0-3d1f8b2e7a13")
        assertEquals(App.SHOW_SEND_FILE, sent.last().action)
        assertEquals("Luis Ramirez", App.physicianName)
        assertEquals("e7c3a9d1-5f24-4b8e-a6c0-3d1f8b2e7a13", App.physicianUserIdentity)
        Host.push("action" to "RequestChatFilesClosedByClinician", "title" to "Request closed", "body" to "The request was closed.")
        assertEquals(App.CLOSE_SEND_FILE, sent.last().action)
        Host.push("action" to "ChatFilesUploaded", "title" to "Files received", "body" to "Your clinician sent you files.")
        assertEquals(App.CLOSE_RECEIVE_FILE, sent.last().action)
        // The same action in lower case leads to the same broadcast, so action matching ignores
        // case.
        Host.push("action" to "chatfilesuploaded", "title" to "Files received", "body" to "Your clinician sent you files.")
        assertEquals(App.CLOSE_RECEIVE_FILE, sent.last().action)
        // Only the reminder became a notification; the three file actions broadcast without
        // posting anything.
        assertEquals(1, notifications.size)
    }

    @Test
    fun visitStartingReopensTheScreenTheAppWasLeftOn() {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        // The home screen is the one last open when the app goes to the background, and the
        // visit_starting notification must lead back to it.
        Host.toBackground(home)
        Host.push("action" to "visit_starting", "title" to "Your visit is starting", "body" to "The clinician has joined.")
        val notice = notifications.single()
        assertEquals("The clinician has joined.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Only the component is compared, because the notification's intent is a new Intent aimed
        // at the same screen.
        assertEquals(home.intent.component, shadowOf(notice.contentIntent).savedIntent.component)
    }

    @Test
    fun messageWithoutActionShowsItsTitleAndBody() {
        Host.launch()
        // With no action key, the push falls through to a plain notification built from title and
        // body.
        Host.push("title" to "Clinic closed today", "body" to "Visits resume tomorrow.")
        val notice = notifications.single()
        assertEquals("Clinic closed today", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Visits resume tomorrow.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun newTokenIsStored() {
        Host.launch()
        // setupService attaches the service to the test application, and onNewToken is then called
        // directly, as FCM would call it.
        Robolectric.setupService(FirebaseUtilService::class.java).onNewToken("fcm-token-1")
        // A new Prefs over the same application reads back the persisted token, so the test checks
        // storage and not an in-memory copy.
        assertEquals("fcm-token-1", Prefs(app).firebaseToken)
    }

    @Test
    fun pubNubMessageOnTheParentsChannelShowsANotificationThatOpensLogin() {
        Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        Host.waitUntil { StandInServer.occupancy("user-0b6d8f5e") >= 1 }
        StandInServer.push(1, "appointment_view", "Upcoming visit", "Your visit starts in 20 minutes.")
        // PubNub delivery is asynchronous, so the test polls until a notification with this title
        // appears.
        Host.waitUntil { notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Upcoming visit" } }
        // The filter picks out this notification even if other notifications were posted during
        // sign-in.
        val notice = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Upcoming visit" }
        assertEquals("Your visit starts in 20 minutes.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(LoginActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun subscribingAgainLeavesOneClientOnTheParentsChannel() {
        Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        Host.waitUntil { StandInServer.occupancy("user-0b6d8f5e") >= 1 }
        // A second subscribe request on the same channel must not add a second subscriber: the
        // count has to stay at 1.
        app.sendBroadcast(Intent(LoginActivity.SUBSCRIBE_CHANNEL)) // as a later sign-in sends it
        // This gives a duplicate subscription time to show up in the occupancy before the count is
        // checked.
        Host.settle(2000)
        assertEquals(1, StandInServer.occupancy("user-0b6d8f5e"))
        App.instance.pubNub?.destroy() // its subscription would outlive this test
    }

    /** What FCM does with a push for this phone: hands its data to the app's messaging service. */}
