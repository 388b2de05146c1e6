/*
 * Holds a named registration error and its description, both empty by default.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class RegistrationError(
        var name: String = "",
        var description: String = ""
)
