/*
 * Serializable data class holding a practice's logo file name, the logo data as a string and three
 * colour strings. Every field defaults to zero or an empty string.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

data class PracticeProfile(
        var id: Int = 0,
        var practiceId: Int = 0,
        var logoFileName: String = "",
        var logoFileData: String = "",
        var primaryColor: String = "",
        var secondaryColor: String = "",
        var tertiaryColor: String = ""
) : Serializable
