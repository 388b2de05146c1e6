/*
 * Nullable boolean result and message, defaulting to false and empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class CheckPasswordResponse(
    var result: Boolean? = false,
    var message: String? = ""
)
