/*
 * Mirrors a notification payload: the pn_gcm object holds a data object with action, title and
 * body, each possibly null.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

class NotificationMessage {
    @SerializedName("pn_gcm")
    var pnGcm: PnGcm? = null

    class PnGcm {
        var data: Data? = null
    }

    class Data {
        var action: String? = null
        var title: String? = null
        var body: String? = null
    }
}
