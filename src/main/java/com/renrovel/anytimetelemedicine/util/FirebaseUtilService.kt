/*
 * Receives Firebase Cloud Messaging tokens and messages. A new token is saved in Prefs. Each
 * incoming message is first scanned for comma-separated identity fields that set shared values on
 * App, and then handled by its action key. Some actions post a notification that opens the patient
 * screen, the login screen or a currently paused screen; others only send app-wide broadcasts.
 * Every notification uses channel "updates" and id 1, so each new one replaces the one before it.
 */
package com.renrovel.anytimetelemedicine.util

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseUtilService : FirebaseMessagingService() {
    /**
     * Firebase calls this when the registration token changes; storing it here makes it available
     * to any code that reads Prefs.firebaseToken.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = Prefs(this@FirebaseUtilService)
        prefs.firebaseToken = token
    }
    /**
     * Title, body and action are all read from the data map; the notification payload is only
     * printed.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        println("===== remoteMessage : $remoteMessage")
        println("===== remoteMessage notification : ${remoteMessage.notification}")
        println("===== remoteMessage data : ${remoteMessage.data}")

        val flags : Int

        // From Android 12 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there; FLAG_UPDATE_CURRENT makes an existing intent with request code 0 take the
        // new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Channels exist from API 26 on; the "updates" channel must be registered before the
        // builders below post to it, and registering the same id again keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("updates", "updates", NotificationManager.IMPORTANCE_HIGH))
        }

        val data = remoteMessage.data
        val title = data["title"]
        val body = data["body"]

        // A message with no body key throws here. Example: body
        // "n:Smith,p:x,physicianUserIdentity:42" splits into three parts, so the block below runs.
        if (body!!.contains(",")) {
            val arr = body.split(",")
            if (arr.size > 2) {
                val firstArr = arr[0].split(":")
                val thirdArr = arr[2].split(":")
                val fourthArr = arr[1].split(":")

                // Each comma part keeps its leading space, hence " ClinicianUserIdentityId". In
                // the example, thirdArr is [physicianUserIdentity, 42], so physicianUserIdentity
                // becomes "42" and physicianName becomes "Smith".
                if (thirdArr[0] == "physicianUserIdentity" || thirdArr[0] == " ClinicianUserIdentityId") {
                    if (thirdArr.size > 1)
                        App.physicianUserIdentity = thirdArr[1]
                    if (firstArr.size > 1)
                        App.physicianName = firstArr[1]
                } else {
                    // In any other third field, the value after the colon is stored trimmed as the
                    // nurse id, but only when it contains no hyphen.
                    if (thirdArr.size > 1) {
                        if (!thirdArr[1].contains("-")) {
                            App.nurseUserPracticeId = thirdArr[1].trim()
                        }
                    }
                    // Only pieces 1 and 2 are rejoined: "k: a:b" gives "a:b", and any text after a
                    // third colon is dropped.
                    if (fourthArr.size > 2) {
                        App.nurseProfilePic = "${fourthArr[1].trim()}:${fourthArr[2].trim()}"
                    }

                    // This broadcast goes out whenever the physician check fails, even if neither
                    // nurse value was set.
                    sendBroadcast(Intent(App.NURSE))
                }
            }
        }

        // The action key selects what happens next; a missing or empty action falls through to the
        // default notification at the end.
        val isVisitStarting = data["action"]

        if (isVisitStarting != null && isVisitStarting.isNotEmpty()) {
            when (isVisitStarting) {
                Globals.IS_APPOINTMENT_VIEW -> {
                        val pendingIntent : PendingIntent
                        // Logged-in users go straight to PatientActivity, launched as the main
                        // entry; everyone else goes to LoginActivity. Both carry the
                        // appointment-view extra.
                        if (App.isLogged) {
                            val resultIntent = Intent(this, PatientActivity::class.java)
                            resultIntent.putExtra(Globals.IS_APPOINTMENT_VIEW, true)
                            resultIntent.action = Intent.ACTION_MAIN
                            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags)
                        } else {
                            val resultIntent = Intent(this@FirebaseUtilService, LoginActivity::class.java)
                            // CLEAR_TASK with NEW_TASK clears the existing task, so login opens
                            // with nothing behind it.
                            resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            resultIntent.putExtra(Globals.IS_APPOINTMENT_VIEW, true)
                            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags)
                        }

                        val builder = NotificationCompat.Builder(this, "updates")
                            .setSmallIcon(R.drawable.logo_ap_color)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true)

                        val notificationManager = NotificationManagerCompat.from(this)
                        // The fixed id 1 replaces any notification already shown by this service.
                        notificationManager.notify(1, builder.build())
                }

                Globals.IS_VISIT_STARTING -> {
                        val mgr = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                        // At most five running tasks are returned; with fewer than two, no
                        // notification is posted for this action.
                        val listActivity = mgr.getRunningTasks(5)
                        if (listActivity != null && listActivity.size > 1) {
                            // The second task's top activity is the one to return to; its class
                            // name is matched against the paused activities found by getActivity.
                            val taskInfo = listActivity[1]
                            val componentInfo = taskInfo?.topActivity
                            if (componentInfo != null) {
                                val activityName = componentInfo.className
                                 // Inside apply, this is the found Activity, so intent is the one
                                 // that started it, and tapping the notification relaunches that
                                 // screen.
                                 getActivity(activityName)?.apply {
                                     val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)
                                     val builder = NotificationCompat.Builder(this@FirebaseUtilService, "updates")
                                         .setSmallIcon(R.drawable.logo_ap_color)
                                         .setContentTitle(title)
                                         .setContentText(body)
                                         .setContentIntent(pendingIntent)
                                         .setPriority(NotificationCompat.PRIORITY_MAX)
                                         .setAutoCancel(true)

                                     val notificationManager = NotificationManagerCompat.from(this@FirebaseUtilService)
                                     notificationManager.notify(1, builder.build())
                                 }
                            }
                        }
                }

                // Both casings of the uploaded-files action send the same close broadcast.
                Globals.Chatfilesuploaded -> {
                    sendBroadcast(Intent(App.CLOSE_RECEIVE_FILE))
                }

                Globals.ChatfilesuploadedNew -> {
                    sendBroadcast(Intent(App.CLOSE_RECEIVE_FILE))
                }

                // These two actions only send broadcasts, for showing or closing the send-file UI;
                // an action matching no branch does nothing at all.
                Globals.RequestChatFilesFromPatient_STARTING -> {
                    sendBroadcast(Intent(App.SHOW_SEND_FILE))
                }

                Globals.RequestChatFilesClosedByClinician_STARTING -> {
                    sendBroadcast(Intent(App.CLOSE_SEND_FILE))
                }
            }
        } else {
            // No action: the same appointment-view notification as above is posted, routed by
            // login state.
            val pendingIntent : PendingIntent
            if (App.isLogged) {
                val resultIntent = Intent(this, PatientActivity::class.java)
                resultIntent.putExtra(Globals.IS_APPOINTMENT_VIEW, true)
                resultIntent.action = Intent.ACTION_MAIN
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags)
            } else {
                val resultIntent = Intent(this@FirebaseUtilService, LoginActivity::class.java)
                resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                resultIntent.putExtra(Globals.IS_APPOINTMENT_VIEW, true)
                pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags)
            }

            val builder = NotificationCompat.Builder(this, "updates")
                .setSmallIcon(R.drawable.logo_ap_color)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)

            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, builder.build())
        }
    }

    private fun setUpNotification(data: RemoteMessage.Notification) {
        val newIntent = Intent(this, LoginActivity::class.java)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val notificationId = 0

        val pendingIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val mBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setVibrate(longArrayOf(300, 300, 300, 300, 300))
            .setContentTitle(data.title ?: "Anytime Pediatrics App")
            .setContentText(data.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, mBuilder.build())
    }

    // Looks up a paused activity of the given class through the hidden ActivityThread records
    private fun getActivity(activityName: String): Activity? {
        // Reflection reaches the current ActivityThread and its mActivities map of activity
        // records; lookup failures here are not caught and propagate to onMessageReceived.
        val clazz = Class.forName("android.app.ActivityThread")
        val getMethod = clazz.getMethod("currentActivityThread")
        val activityThread = getMethod.invoke(null)
        val activitiesField = clazz.getDeclaredField("mActivities")
        activitiesField.isAccessible = true
        val obj = activitiesField.get(activityThread)
        val activities = obj as Map<Any, Any>
        // Records that are not paused are skipped, so the currently resumed activity is never
        // returned.
        for (activityRecord in activities.values) {
            val activityRecordClass: Class<*> = activityRecord.javaClass
            val pausedField = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true
            if (pausedField.getBoolean(activityRecord)) {
                val activityField = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                try {
                    // A failed cast or class lookup is swallowed, and the loop moves on to the
                    // next record.
                    val activity = activityField[activityRecord] as Activity
                    val actName = Class.forName(activityName)
                    if (activity.javaClass == actName) return activity
                } catch (ignored: Exception) {
                }
            }
        }
        // Reached when no paused activity has exactly the requested class.
        return null
    }
}
