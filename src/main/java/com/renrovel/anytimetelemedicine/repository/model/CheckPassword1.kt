package com.renrovel.anytimetelemedicine.repository.model

/**
 * Same shape as ChangePassword1 without NewPassword; either field may be null or empty.
 */
data class CheckPassword1 (
    var UserIdentityId: String? = "",
    var OldPassword: String? = ""
    )
