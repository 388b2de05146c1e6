/*
 * Gson request body that sends a user identity id with the old and new passwords under capitalized
 * JSON keys.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

data class ChangePassword1 (
    @SerializedName("UserIdentityId") var userIdentityId: String? = "",
    @SerializedName("OldPassword") var oldPassword: String? = "",
    @SerializedName("NewPassword") var newPassword: String? = ""
        )
