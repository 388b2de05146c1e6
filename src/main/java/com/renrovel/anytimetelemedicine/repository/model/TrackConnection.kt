/*
 * Serializable connection record for a visit, with internet speed, user type, identity, device and
 * signal type.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TrackConnection: Serializable {
    @SerializedName("VisitId") var visitId: Int = 0
    @SerializedName("InternetSpeed") var internetSpeed: Int = 0
    /**
     * UserType has no SerializedName, so Gson uses the property name as it stands; the others map
     * to the annotated capitalized keys.
     */
    var UserType: Int = 0
    @SerializedName("UserIdentityId") var userIdentityId: String = ""
    @SerializedName("DeviceType") var deviceType: String = ""
    @SerializedName("SignalType") var signalType: String = ""
}
