/*
 * Reports whether the device's active, connected network is Wi-Fi or mobile, using
 * ConnectivityManager.
 */
package com.renrovel.anytimetelemedicine.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells which kind of network the device is connected through.
 */
object Connectivity {

    /**
     * Gives the active network's type only while it is connected and null otherwise, so both
     * checks answer false when the device is offline.
     */
    private fun activeNetworkType(context: Context): Int? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return if (info != null && info.isConnected) info.type else null
    }

    fun isConnectedWifi(context: Context): Boolean =
        activeNetworkType(context) == ConnectivityManager.TYPE_WIFI

    fun isConnectedMobile(context: Context): Boolean =
        activeNetworkType(context) == ConnectivityManager.TYPE_MOBILE
}
