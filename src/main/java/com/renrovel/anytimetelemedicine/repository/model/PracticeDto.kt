/*
 * Serializable data class holding a practice id, its name and its billing and Medicaid flags. The
 * id starts at zero and every flag starts false.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

data class PracticeDto(
        var id: Long = 0,
        var name: String = "",
        var enableExternalBilling: Boolean = false,
        var allowMedicaid: Boolean = false,
        var requireMedicaidCard: Boolean = false
) : Serializable
