package com.renrovel.anytimetelemedicine.repository.model

/**
 * Fields are nullable yet default to empty strings, so callers must handle both null and empty.
 */
data class ChangePassword1 (
    var UserIdentityId: String? = "",
    var OldPassword: String? = "",
    var NewPassword: String? = ""
        )
