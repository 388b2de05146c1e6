/*
 * Describes a provider file by its name, extension and temporary URL, under JSON keys of the same
 * names. Any of them may be null.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProviderFile {
    @SerializedName("fileName")
    @Expose
    var fileName: String? = null

    @SerializedName("extension")
    @Expose
    var extension: String? = null

    @SerializedName("fileTempUrl")
    @Expose
    var fileTempUrl: String? = null
}
