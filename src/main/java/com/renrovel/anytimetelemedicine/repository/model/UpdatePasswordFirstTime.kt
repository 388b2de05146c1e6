/*
 * Gson maps the two nullable fields to the keys UserIdentityid and Password, both empty by
 * default.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

class UpdatePasswordFirstTime {
    @SerializedName("UserIdentityid") var userIdentityid: String? = ""
    @SerializedName("Password") var password: String? = ""
}
