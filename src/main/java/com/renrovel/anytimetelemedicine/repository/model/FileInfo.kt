/*
 * Carries a file's name and content type under the JSON keys fileName and contentType; either may
 * be null.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FileInfo {
    @SerializedName("fileName")
    @Expose
    var fileName: String? = null

    @SerializedName("contentType")
    @Expose
    var contentType: String? = null
}
