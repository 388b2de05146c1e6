/*
 * Gson maps email, password and userType to capitalized keys, authorization to its own name, and
 * sends userType as the string "0".
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName

class UserEmailAvailableRequest {
    @SerializedName("Email") var email: String = ""
    @SerializedName("Password") var password: String = ""
    var authorization: String = ""
    @SerializedName("UserType") var userType: String = "0"
}
