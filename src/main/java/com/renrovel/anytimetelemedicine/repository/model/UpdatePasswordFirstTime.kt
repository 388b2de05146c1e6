package com.renrovel.anytimetelemedicine.repository.model

class UpdatePasswordFirstTime {
    /**
     * The key is UserIdentityid with a lowercase "d", unlike UserIdentityId elsewhere.
     */
    var UserIdentityid: String? = ""
    var Password: String? = ""
}
