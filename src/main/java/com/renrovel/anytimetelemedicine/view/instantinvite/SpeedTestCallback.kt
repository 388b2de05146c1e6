/*
 * Finishes a download-based speed test for EnableCamMicActivity. On a successful response it
 * drains the body, records the size and end time on the activity and turns the elapsed time since
 * the activity's startTime into a rate. On the main thread it then compares that rate with 200 for
 * the active connection type. A rate above 200 stores the signal type and speed and requests a
 * visit. A lower rate, or no Wi-Fi or cellular connection, sends a track session and shows a
 * translated weak-connection alert.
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
import kotlin.math.floor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Callback for calculating the speed test asynchronously
class SpeedTestCallback(private val speed: Ref.IntRef, private val activity: EnableCamMicActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Fixed at 10, which is never above 200, so every failure ends in a track session and an
        // alert, not a visit request.
        speed.element = 10
        // OkHttp runs these callbacks off the main thread, so the activity is touched only inside
        // the posted block.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            if (Connectivity.isConnectedWifi(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "WiFi"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.WeakWiFiConnection)]!!)
                }
            } else if (Connectivity.isConnectedMobile(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "Cellular"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.weakCellularConnection)]!!)
                }
            } else {
                activity.sendTrackSession()
                activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.weakInternet)]!!)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-success status is handled like a failed download, so an alert still follows.
        if (!response.isSuccessful) {
            // Closed here because this path never reads the body.
            response.close()
            onFailure(call, IOException("Unexpected code $response"))
            return
        }
        val bis = response.body!!.byteStream()
        val length: Int = try {
            val baf = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var read = 0
            // Reads 1024-byte chunks until read returns -1 at the end of the stream, so length is
            // the total number of bytes received.
            while (bis.read(buffer).also { read = it } != -1) {
                baf.write(buffer, 0, read)
            }
            baf.size()
        } finally {
            // Runs even when a read throws, so the stream is always closed.
            bis.close()
        }

        activity.fileSize = length.toLong()
        activity.endTime = System.currentTimeMillis() //time
        // Divides 1024 by the elapsed seconds. For example, 2500 ms gives 1024 / 2.5 = 409.6,
        // rounded to 410, which passes the 200 check, while 6000 ms gives 171 and an alert.
        val bitRate = Math.round(1024 / (floor((activity.endTime - activity.startTime).toDouble()) / 1000)).toInt()

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            // Written inside the posted block, so the shared IntRef changes on the main thread
            // before it is compared.
            speed.element = bitRate
            if (Connectivity.isConnectedWifi(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "WiFi"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.WeakWiFiConnection)]!!)
                }
            } else if (Connectivity.isConnectedMobile(activity.applicationContext)) {
                if (speed.element > 200) {
                    activity.signalType = "Cellular"
                    activity.internetSpeed = speed.element
                    activity.requestVisit()
                } else {
                    activity.sendTrackSession()
                    activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.weakCellularConnection)]!!)
                }
            } else {
                activity.sendTrackSession()
                activity.showAlert(App.hashMap!![activity.applicationContext.getResources().getString(R.string.weakInternet)]!!)
            }
        }
    }
}
