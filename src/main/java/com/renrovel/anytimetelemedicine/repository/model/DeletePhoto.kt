/*
 * Carries one file name, serialized under the JSON key "FileName".
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

class DeletePhoto {
    @SerializedName("FileName") var fileName:String=""
}
