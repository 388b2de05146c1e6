/*
 * Gson request model with nullable visit id, patient id and FileInfo list, all null until set.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SendFilesUsingPresignedURL {
    @SerializedName("visitId")
    @Expose
    var visitId: Int? = null

    @SerializedName("patientId")
    @Expose
    var patientId: Int? = null

    @SerializedName("fileInfo")
    @Expose
    var fileInfo: List<FileInfo>? = null
}
