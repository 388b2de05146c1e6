package com.renrovel.anytimetelemedicine.repository.model

class UserEmailAvailableRequest {
    var Email: String = ""
    var Password: String = ""
    var authorization: String = ""
    /**
     * UserType is a String here, while User.userType is an Int.
     */
    var UserType: String = "0"
}
