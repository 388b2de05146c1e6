/*
 * Mutable device description whose type, channel and id fields start preset.
 */
package com.renrovel.anytimetelemedicine.repository.model

class UserDevice {
    var deviceType: String = "android-2.4.2-29"
    var channelId: String = "YOUR_CHANNEL_ID"
    var deviceId: String = "YOUR_DEVICE_TOKEN"
}
