/*
 * Pairs a device identifier with its device type as a plain push-token record.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class PushToken(
        var deviceId: String = "",
        var deviceType: String = ""
)
