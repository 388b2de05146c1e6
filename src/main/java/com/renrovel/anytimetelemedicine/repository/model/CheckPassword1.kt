/*
 * Gson request body that pairs a user identity id with the old password under capitalized JSON
 * keys.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

data class CheckPassword1 (
    @SerializedName("UserIdentityId") var userIdentityId: String? = "",
    @SerializedName("OldPassword") var oldPassword: String? = ""
    )
