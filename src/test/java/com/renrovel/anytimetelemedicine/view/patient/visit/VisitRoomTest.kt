package com.renrovel.anytimetelemedicine.view.patient.visit

import Host
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.FirebaseUtilService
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
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File
import java.time.Duration

/** Job 12: the visit room, reopened from the children list for a visit waiting for its clinician. */
@RunWith(RobolectricTestRunner::class)
class VisitRoomTest {
    private var room: ActivityController<ChatAndVisitActivity>? = null
    private var visitId = 0
    private var token = ""

    @After
    fun closeRoom() {
        room?.pause()?.stop()?.destroy()
    }

    @Test
    fun chatMessagesReachBothSidesAndHistory() {
        val activity = openRoom { StandInServer.postChatAsClinician(it, "Please describe the rash.") }
        waitFor { chatTexts(activity).contains("Please describe the rash.") }

        activity.findViewById<EditText>(R.id.fragmentChatSendEdit).setText("It started yesterday.")
        activity.findViewById<View>(R.id.fragmentChatSendButton).performClick()
        waitFor { StandInServer.chatMessages(visitId).any { it.contains("It started yesterday.") && it.contains("Maria Garcia") } }

        StandInServer.postChatAsClinician(visitId, "Thank you, I will call you now.")
        waitFor { chatTexts(activity).contains("Thank you, I will call you now.") }
        assertTrue(chatTexts(activity).contains("It started yesterday."))
    }

    @Test
    fun clinicianJoiningTurnsTheRoomToVideoAndHidesCancel() {
        val activity = openRoom()
        waitFor { StandInServer.occupancy(activity.commChannelId!!) >= 2 }
        StandInServer.joinVideo(visitId)
        waitFor { activity.isInVideoMode }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtCancel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chatAndVisitFrameVideo).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chatAndVisitFrame).visibility)

        // once the visit is under way, back no longer offers to cancel it
        val before = ShadowDialog.getLatestDialog()
        activity.onBackPressed()
        Host.settle(200)
        assertTrue(ShadowDialog.getLatestDialog() === before)
        assertEquals(2, StandInServer.visitStatus(visitId))
    }

    @Test
    fun filesAskedForAreSentAndStoredAndFilesSentAreListed() {
        val activity = openRoom()
        val chat = activity.supportFragmentManager.findFragmentById(R.id.chatAndVisitFrame) as ChatFragment
        waitFor { chat.filesLimit != null }

        StandInServer.requestFiles(visitId)
        push(mapOf("action" to "RequestChatFilesFromPatient", "title" to "Files requested",
            "body" to "ClinicianName:Luis Ramirez, ProfilePic:, ClinicianUserIdentityId:e7c3a9d1-5f24-4b8e-a6c0-3d1f8b2e7a13"))
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.txtSelectFile) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(Host.texts(dialog.window!!.decorView).any { it.endsWith("Luis Ramirez") })

        dialog.findViewById<View>(R.id.txtSelectFile).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val file = File(activity.cacheDir, "lab-results.pdf").apply { writeText("%PDF-1.4 results") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { dialog.findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount == 1 }

        dialog.findViewById<View>(R.id.tvSend).performClick()
        waitFor { !dialog.isShowing }
        val files = api("GET", "api/Files/GetChatFiles/$visitId")
        assertEquals("lab-results.pdf", files.getAsJsonArray("patientFiles")[0].asJsonObject["fileName"].asString)

        StandInServer.sendFileToPatient(visitId, "care-plan.pdf", "plan".toByteArray())
        push(mapOf("action" to "ChatFilesUploaded", "title" to "Files received", "body" to "Your clinician sent you files."))
        waitFor { activity.findViewById<TextView>(R.id.txOnlyText).visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.txOnlyText).text.endsWith("(1)"))
    }

    @Test
    fun clinicianEndingTheVisitBringsTheSurveyWhichIsStored() {
        val activity = openRoom()
        waitFor { StandInServer.occupancy(activity.commChannelId!!) >= 2 }
        StandInServer.joinVideo(visitId)
        StandInServer.endVisit(visitId)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnThanks) != null }
        val survey = ShadowDialog.getLatestDialog()

        survey.findViewById<View>(R.id.rdoMeh).performClick()
        survey.findViewById<EditText>(R.id.txtFeedback).setText("Quick and helpful.")
        survey.findViewById<View>(R.id.btnThanks).performClick()
        waitFor { activity.isFinishing }
        val stored = JsonParser.parseString(StandInServer.surveys(visitId).single()).asJsonObject
        assertEquals(2, stored["response"].asInt)
        assertEquals("Quick and helpful.", stored["feedback"].asString)
    }

    @Test
    fun cancelBeforeTheClinicianJoinsCancelsTheVisit() {
        val activity = openRoom()
        activity.findViewById<View>(R.id.txtCancel).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(4, StandInServer.visitStatus(visitId))
    }

    /** Signs Maria in with a visit of hers waiting for the clinician; the children list reopens its room. */
    private fun openRoom(beforeSignIn: (Int) -> Unit = {}): ChatAndVisitActivity {
        val login = Host.launch()
        token = api("POST", "api/Account/Login", """{"email":"maria.garcia@example.com","password":"Parent123"}""")["authorization"].asString
        visitId = api("POST", "api/Visit/CreateVisit", """{"patientId":1,"practiceId":1,"primaryComplaintId":1}""")["id"].asInt
        api("PUT", "api/Visit/$visitId", """{"id":$visitId,"statusId":1}""")
        beforeSignIn(visitId)
        val home = Host.signIn(login, "maria.garcia@example.com", "Parent123")
        var intent: Intent? = null
        waitFor { intent = shadowOf(home).nextStartedActivity; intent?.component?.className == ChatAndVisitActivity::class.java.name }
        room = Robolectric.buildActivity(ChatAndVisitActivity::class.java, intent).setup()
        val activity = room!!.get()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.chatAndVisitFrame)?.view != null }
        return activity
    }

    /** What FCM does with a push for this phone: hands its data to the app's messaging service. */
    private fun push(data: Map<String, String>) {
        Robolectric.setupService(FirebaseUtilService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build())
    }

    private fun chatTexts(activity: ChatAndVisitActivity): List<String> {
        val adapter = activity.findViewById<RecyclerView>(R.id.fragmentChatRecyclerView).adapter as ChatRecyclerAdapter
        return runCatching { adapter.chatDataset.map { it.text } }.getOrDefault(emptyList())
    }

    /** Runs the main looper with its clock following real time (so delayed posts run when due), until [done]. */
    private fun waitFor(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The backend as Maria's other device calls it. */
    private fun api(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url("https://api.clinic-app.example/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        OkHttpClient().newCall(request.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
}
