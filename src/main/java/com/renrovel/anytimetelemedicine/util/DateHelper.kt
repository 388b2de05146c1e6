/*
 * Returns the current instant as an ISO-8601-style UTC string ending in a literal Z. The
 * SimpleDateFormat is forced to UTC, so the device's time zone never shifts the clock fields.
 */
package com.renrovel.anytimetelemedicine.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

fun getLocalDateTimeInUtc(): String {
    val date = Date()
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    val dateStringUTC = dateFormat.format(date)
    val dateFinalResult = dateStringUTC.replace("a. m.", "AM").replace("p. m.", "PM")
        .replace("p.m.", "PM").replace("a.m.", "AM")
    return dateFinalResult
}
