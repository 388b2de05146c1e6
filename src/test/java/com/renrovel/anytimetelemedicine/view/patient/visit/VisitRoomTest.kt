/*
 * Drives the patient's visit room end to end under Robolectric. Each test signs Maria in through
 * the real login screen and, with its own token, creates and requests a visit on the backend. It
 * then lets the home screen reopen ChatAndVisitActivity and builds that activity from the intent
 * it started. The clinician's side is played through StandInServer calls and Host.push messages.
 * Every check polls with Host.waitUntil in real time, because the app's network calls finish on
 * other threads. The room's controller is kept in a field so that @After can tear it down.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import Host
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.renrovel.anytimetelemedicine.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File

/** The visit room, reopened from the children list for a visit waiting for its clinician. */
@RunWith(RobolectricTestRunner::class)
class VisitRoomTest {
    /**
     * Null until openRoom builds the room, and null again once a test has destroyed the room
     * itself, so closeRoom skips it then.
     */
    private var room: ActivityController<ChatAndVisitActivity>? = null
    /**
     * Set by openRoom. JUnit makes a new instance for each test, so visitId and token never carry
     * over between tests.
     */
    private var visitId = 0
    /**
     * Starts empty, so the first call, the login, goes out without an Authorization header.
     */
    private var token = ""

    @After
    fun closeRoom() {
        // The safe calls cover a room that was never built, because openRoom failed, and a room a
        // test already destroyed and cleared.
        room?.pause()?.stop()?.destroy()
    }

    @Test
    fun chatMessagesReachBothSidesAndHistory() {
        // The clinician's first message is posted in beforeSignIn, so it is already on the server
        // when the room first loads its history.
        val activity = openRoom { StandInServer.postChatAsClinician(it, "Please describe the rash.") }
        Host.waitUntil(realTime = true) { chatTexts(activity).contains("Please describe the rash.") }

        activity.findViewById<EditText>(R.id.fragmentChatSendEdit).setText("It started yesterday.")
        activity.findViewById<View>(R.id.fragmentChatSendButton).performClick()
        // Checks the server side: the patient's line is stored with the sender's name, Maria
        // Garcia, in the same message.
        Host.waitUntil(realTime = true) { StandInServer.chatMessages(visitId).any { it.contains("It started yesterday.") && it.contains("Maria Garcia") } }

        StandInServer.postChatAsClinician(visitId, "Thank you, I will call you now.")
        // A second clinician message arrives while the room is open. Afterwards the patient's own
        // line is still in the list, so new messages add to the history rather than replace it.
        Host.waitUntil(realTime = true) { chatTexts(activity).contains("Thank you, I will call you now.") }
        assertTrue(chatTexts(activity).contains("It started yesterday."))
    }

    @Test
    fun clinicianJoiningTurnsTheRoomToVideoAndHidesCancel() {
        val activity = openRoom()
        // joinVideo is sent only once StandInServer.occupancy reports at least 2 for the room's
        // channel. The !! assumes the activity has its channel id by now.
        Host.waitUntil(realTime = true) { StandInServer.occupancy(activity.commChannelId!!) >= 2 }
        StandInServer.joinVideo(visitId)
        Host.waitUntil(realTime = true) { activity.isInVideoMode }
        // Video mode shows as three view states: the cancel link is gone, the video frame is shown
        // and the chat frame is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtCancel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chatAndVisitFrameVideo).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chatAndVisitFrame).visibility)

        // once the visit is under way, back no longer offers to cancel it
        val before = ShadowDialog.getLatestDialog()
        activity.onBackPressed()
        Host.settle(200)
        // An identity check: the latest dialog is still the same object as before, so back opened
        // no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() === before)
        // Status 2 is the value the Api's STATUS table names InProgress, so the visit kept running
        // after back.
        assertEquals(2, StandInServer.visitStatus(visitId))
    }

    @Test
    fun filesAskedForAreSentAndStoredAndFilesSentAreListed() {
        val activity = openRoom()
        val chat = activity.supportFragmentManager.findFragmentById(R.id.chatAndVisitFrame) as ChatFragment
        // The file request is sent only after the chat fragment has a non-null filesLimit.
        Host.waitUntil(realTime = true) { chat.filesLimit != null }

        // The request is recorded on the server first. Then the matching push is handed to the
        // app's messaging service. Its body carries the clinician's name, picture and identity as
        // comma-separated key:value pairs.
        StandInServer.requestFiles(visitId)
        Host.push("action" to "RequestChatFilesFromPatient", "title" to "Files requested",
            "body" to "ClinicianName:Luis Ramirez, ProfilePic:, ClinicianUserIdentityId:e7c3a9d1-5f24-4b8e-a6c0-3d1f8b2e7a13")
        Host.waitUntil(realTime = true) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.txtSelectFile) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's texts must end with the clinician name taken from the push body.
        assertTrue(Host.texts(dialog.window!!.decorView).any { it.endsWith("Luis Ramirez") })

        dialog.findViewById<View>(R.id.txtSelectFile).performClick()
        // Clicking select file starts a picker for a result. The test answers that request with a
        // file it writes to the cache dir, passing the file's URI as the picked data.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val file = File(activity.cacheDir, "lab-results.pdf").apply { writeText("%PDF-1.4 results") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picked file must show as the single entry of the dialog's list.
        Host.waitUntil(realTime = true) { dialog.findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount == 1 }

        dialog.findViewById<View>(R.id.tvSend).performClick()
        Host.waitUntil(realTime = true) { !dialog.isShowing }
        // The result is read back through the backend. In the Api, both the presigned upload and
        // UploadChatFilesByVisitId store files on the patient side, and GetChatFiles lists those
        // under patientFiles.
        val files = api("GET", "api/Files/GetChatFiles/$visitId")
        assertEquals("lab-results.pdf", files.getAsJsonArray("patientFiles")[0].asJsonObject["fileName"].asString)

        // A clinician file is placed on the server and announced by push. The room then shows
        // txOnlyText, whose text must end in (1) for this one file.
        StandInServer.sendFileToPatient(visitId, "care-plan.pdf", "plan".toByteArray())
        Host.push("action" to "ChatFilesUploaded", "title" to "Files received", "body" to "Your clinician sent you files.")
        Host.waitUntil(realTime = true) { activity.findViewById<TextView>(R.id.txOnlyText).visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.txOnlyText).text.endsWith("(1)"))
    }

    @Test
    fun clinicianEndingTheVisitBringsTheSurveyWhichIsStored() {
        val activity = openRoom()
        Host.waitUntil(realTime = true) { StandInServer.occupancy(activity.commChannelId!!) >= 2 }
        StandInServer.joinVideo(visitId)
        // endVisit follows joinVideo at once, without waiting for video mode. The survey dialog is
        // recognised by its btnThanks view.
        StandInServer.endVisit(visitId)
        Host.waitUntil(realTime = true) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnThanks) != null }
        val survey = ShadowDialog.getLatestDialog()

        survey.findViewById<View>(R.id.rdoMeh).performClick()
        survey.findViewById<EditText>(R.id.txtFeedback).setText("Quick and helpful.")
        survey.findViewById<View>(R.id.btnThanks).performClick()
        Host.waitUntil(realTime = true) { activity.isFinishing }
        // single() also checks that exactly one survey was stored. The meh choice is stored as
        // response 2, next to the typed feedback.
        val stored = JsonParser.parseString(StandInServer.surveys(visitId).single()).asJsonObject
        assertEquals(2, stored["response"].asInt)
        assertEquals("Quick and helpful.", stored["feedback"].asString)
    }

    @Test
    fun greatAnswerAsksForAStoreRatingWhichIsStored() {
        val activity = openRoom()
        Host.waitUntil(realTime = true) { StandInServer.occupancy(activity.commChannelId!!) >= 2 }
        // Uses call, not api, because GetParentRating answers with a bare JSON boolean. The body
        // reads false until ParentRating sets the user's rated flag.
        assertEquals("false", call("GET", "api/UserParent/GetParentRating"))
        StandInServer.joinVideo(visitId)
        StandInServer.endVisit(visitId)
        Host.waitUntil(realTime = true) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnThanks) != null }
        // Choosing happy replaces the survey with the rating dialog, so the latest dialog is
        // fetched again after the click.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rdoHappy).performClick()
        val rate = ShadowDialog.getLatestDialog()
        rate.findViewById<View>(R.id.llOk).performClick()
        var store: Intent? = null
        // nextStartedActivity consumes one intent per poll, so the intent is kept in store as soon
        // as one appears.
        Host.waitUntil(realTime = true) { store = shadowOf(activity).nextStartedActivity; store != null }
        // The started intent opens a play.google.com link, and the rating is then recorded on the
        // server for Maria.
        assertEquals("play.google.com", store!!.data!!.host)
        assertEquals("true", call("GET", "api/UserParent/GetParentRating"))
    }

    @Test
    fun photoFromTheGalleryIsUploadedToTheVisit() {
        val activity = openRoom()
        // Both permissions are granted before the click, so the test never has to answer a
        // permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        activity.findViewById<View>(R.id.btnAddPhoto).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var pick: ShadowActivity.IntentForResult? = null
        // Each poll consumes one started intent, so intents that are not a chooser are skipped
        // until the chooser shows up.
        Host.waitUntil(realTime = true) { pick = shadowOf(activity).nextStartedActivityForResult; pick?.intent?.action == Intent.ACTION_CHOOSER }
        val file = File(activity.cacheDir, "rash.png")
        // A real 4 by 4 PNG is written, so the picked file is a valid image.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // POST api/Files adds one entry to photos for each upload, so exactly one upload is
        // expected.
        Host.waitUntil(realTime = true) { StandInServer.photos(visitId).size == 1 }
    }

    @Test
    fun cancelBeforeTheClinicianJoinsCancelsTheVisitAndLeavesItsChat() {
        val activity = openRoom()
        // The channel id is read now, because the activity is destroyed before the last check
        // needs it.
        val channel = activity.commChannelId!!
        Host.waitUntil(realTime = true) { StandInServer.occupancy(channel) >= 2 }
        activity.findViewById<View>(R.id.txtCancel).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil(realTime = true) { activity.isFinishing }
        // Status 4 is what CancelVisit sets, and the Api's STATUS table names it Cancelled.
        assertEquals(4, StandInServer.visitStatus(visitId))
        // the closed room's subscriptions end: none of them goes on taking the visit's messages
        room!!.pause().stop().destroy()
        // Cleared so that closeRoom does not destroy the same room a second time.
        room = null
        Host.waitUntil(realTime = true) { StandInServer.occupancy(channel) == 0 }
    }

    /** Signs Maria in with a visit of hers waiting for the clinician; the children list reopens its room. */
    private fun openRoom(beforeSignIn: (Int) -> Unit = {}): ChatAndVisitActivity {
        // Launch comes first because bootApp starts StandInServer and calls reset, so the visit
        // made below is created after that reset.
        val login = Host.launch()
        // This is the test's own login. Login issues a fresh token on every call, so this token
        // and the app's later sign-in both stay valid.
        token = api("POST", "api/Account/Login", """{"email":"maria.garcia@example.com","password":"Parent123"}""")["authorization"].asString
        // CreateVisit checks that patient 1 belongs to Maria and takes the practice's first
        // clinician. It sets status 97, and it refuses a patient who already has a visit with
        // status 1, 2 or 99.
        visitId = api("POST", "api/Visit/CreateVisit", """{"patientId":1,"practiceId":1,"primaryComplaintId":1}""")["id"].asInt
        // Sending statusId 1 moves the visit from 97 to 1, named Requested, and stamps
        // startedDate. A visit already at 2 would stay at 2.
        api("PUT", "api/Visit/$visitId", """{"id":$visitId,"statusId":1}""")
        // Runs with the new visit id before the app signs in, so anything posted here is present
        // when the room first loads.
        beforeSignIn(visitId)
        val home = Host.signIn(login, "maria.garcia@example.com", "Parent123")
        var intent: Intent? = null
        // The home screen starts the room by itself. Polling consumes any other started intents
        // until one targets ChatAndVisitActivity.
        Host.waitUntil(realTime = true) { intent = shadowOf(home).nextStartedActivity; intent?.component?.className == ChatAndVisitActivity::class.java.name }
        // Robolectric does not open started activities, so the room is built from that intent, and
        // its controller is kept for teardown.
        room = Robolectric.buildActivity(ChatAndVisitActivity::class.java, intent).setup()
        val activity = room!!.get()
        // Waits until the chat fragment's view exists, so tests can find the chat views.
        Host.waitUntil(realTime = true) { activity.supportFragmentManager.findFragmentById(R.id.chatAndVisitFrame)?.view != null }
        return activity
    }

    private fun chatTexts(activity: ChatAndVisitActivity): List<String> {
        val adapter = activity.findViewById<RecyclerView>(R.id.fragmentChatRecyclerView).adapter as ChatRecyclerAdapter
        // A failure while reading chatDataset gives an empty list, so waitUntil keeps polling
        // instead of failing the test.
        return runCatching { adapter.chatDataset.map { it.text } }.getOrDefault(emptyList())
    }

    /** The backend as Maria's other device calls it. */
    private fun call(method: String, path: String, body: String? = null): String {
        val request = Request.Builder().url("https://api.clinic-app.example/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        // A blocking call on the test thread. use closes the response, and a response without a
        // body throws.
        OkHttpClient().newCall(request.build()).execute().use { return it.body!!.string() }
    }

    /**
     * Only for responses that are JSON objects. Bare values such as booleans go through call.
     */
    private fun api(method: String, path: String, body: String? = null) = JsonParser.parseString(call(method, path, body)).asJsonObject
}
