/*
 * Serializes one language id under the key PreferredLanguageId, held as a string defaulting to
 * "1".
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

class SetPreferredLanguage {
    @SerializedName("PreferredLanguageId") var preferredLanguageId: String = "1"

}
