package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class TrackConnection: Serializable {
    /**
     * Serializable lets a whole instance be passed through a Bundle or Intent extra.
     */
    var VisitId: Int = 0
    var InternetSpeed: Int = 0
    var UserType: Int = 0
    var UserIdentityId: String = ""
    var DeviceType: String = ""
    var SignalType: String = ""
}
