/*
 * Groups patient and provider file lists read by Gson; each list stays null when its JSON key is
 * absent.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReceiveFile {

    @SerializedName("patientFiles")
    @Expose
    var patientFiles: List<PatientFile>? = null

    @SerializedName("providerFiles")
    @Expose
    var providerFiles: List<ProviderFile>? = null
}
