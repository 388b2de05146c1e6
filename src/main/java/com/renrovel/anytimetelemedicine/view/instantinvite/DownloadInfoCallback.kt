/*
 * Decides, from a timed download, whether the given activity may request a visit. onResponse reads
 * the body into memory, records its size and end time, and derives a speed from the time since the
 * activity's startTime. onFailure, also reached for non-success statuses, uses a fixed speed of
 * 10. Both post a runnable to the main looper, because OkHttp calls back on a background thread
 * and the activity must be used from the main thread. That runnable requests the visit only when
 * the speed is above 200 on Wi-Fi or cellular. Otherwise it tracks the session and shows the
 * localized weak-connection alert.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.os.Handler
import android.os.Looper
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.Connectivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * speed is a shared mutable int. This callback writes the measured value into it, so a caller
 * holding the same reference can read it afterwards.
 */
class DownloadInfoCallback(val speed: Ref.IntRef, val activity: VisitDetailsActivity): Callback {


    override fun onFailure(call: Call, e: IOException) {
        // With 10 the > 200 checks below never pass. A failure always ends in the weak-connection
        // alert for the current network, or in the general one when neither Wi-Fi nor cellular is
        // connected.
        speed.element = 10
        val mainHandler = Handler(Looper.getMainLooper())
        val myRunnable = Runnable {
            if (Connectivity.isConnectedWifi(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "WiFi"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    // The alert text is looked up in App.hashMap, keyed by the string resource;
                    // the !! throws if that key has no entry.
                    val problem = App.hashMap[activity.resources.getString(R.string.WeakWiFiConnection)]
                    activity.showAlert(problem!!)
                }
            } else if (Connectivity.isConnectedMobile(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "Cellular"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    val problem = App.hashMap[activity.resources.getString(R.string.weakCellularConnection)]
                    activity.showAlert(problem!!)
                }
            } else {
                activity.sendTrackSession()
                val problem = App.hashMap[activity.resources.getString(R.string.weakInternet)]
                activity.showAlert(problem!!)
            }
        }
        mainHandler.post(myRunnable)
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-success status is handled like a failed download, so an alert still follows.
        if (!response.isSuccessful) {
            response.close()
            onFailure(call, IOException("Unexpected code $response"))
            return
        }
        // The body is read in 1 KB chunks into memory only to count its bytes. The finally closes
        // the stream even if a read throws.
        var inputStream = response.body!!.byteStream()
        try {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            var read = 0
            while (inputStream.read(buf).also { read = it } != -1) {
                out.write(buf, 0, read)
            }
            activity.fileSize = out.size().toLong()
        } finally {
            inputStream.close()
        }
        activity.endTime = System.currentTimeMillis()
        // Elapsed milliseconds since the activity's startTime, which must be set before the
        // request starts.
        val timeTaken = Math.floor((activity.endTime - activity.startTime).toDouble())
        // The numerator is fixed at 1024, so the result depends on elapsed time only. Example:
        // 2000 ms gives 1024 / 2.0 = 512, which is above 200. 8000 ms gives 128, which leads to
        // the weak-connection alert.
        val sp = Math.round(1024 / (timeTaken / 1000)).toInt()
        val mainHandler = Handler(Looper.getMainLooper())
        val myRunnable = Runnable {
                    // speed is written here on the main thread, just before the checks that read
                    // it.
                    speed.element = sp
                    if (Connectivity.isConnectedWifi(activity.applicationContext)) {
                        if (speed.element > 200) {
                            activity.signalType = "WiFi"
                            activity.internetSpeed = speed.element
                            activity.requestVisit()
                        } else {
                            activity.sendTrackSession()
                            val problem = App.hashMap[activity.resources.getString(R.string.WeakWiFiConnection)]
                            activity.showAlert(problem!!)
                        }
                    } else if (Connectivity.isConnectedMobile(activity.applicationContext)) {
                        if (speed.element > 200) {
                            activity.signalType = "Cellular"
                            activity.internetSpeed = speed.element
                            activity.requestVisit()
                        } else {
                            activity.sendTrackSession()
                            val problem = App.hashMap[activity.resources.getString(R.string.weakCellularConnection)]
                            activity.showAlert(problem!!)
                        }
                    } else {
                        activity.sendTrackSession()
                        val problem = App.hashMap[activity.resources.getString(R.string.weakInternet)]
                        activity.showAlert(problem!!)
                    }
                }
        mainHandler.post(myRunnable)
    }

}
