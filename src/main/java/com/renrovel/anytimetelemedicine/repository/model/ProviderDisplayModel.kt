/*
 * Holds one provider's details for display, with Gson mapping the JSON keys isApproved and
 * isPrimary onto approved and primary. Every field has a default, so the class can be created with
 * no arguments, and Serializable lets it be passed as a whole object.
 */
package com.renrovel.anytimetelemedicine.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProviderDisplayModel(
    var parentUserIdentityId: String = "",
    var providerId: Int = 0,
    var userParentProviderId: Int = 0,
    @SerializedName("isApproved") var approved: Boolean = false,
    @SerializedName("isPrimary") var primary: Boolean = false,
    var patientId: Int = 0,
    var userParentId: Int = 0,
    var providerName: String = "",
    var providerAddress1: String = "",
    var providerAddress2: String = "",
    var providerCity: String = "",
    var providerState: String = "",
    var providerZip: String = "",
    var providerPhone: String = "",
    var clinicianId: Int = 0,
    var clinicianUserId: String = "",
    var clinicianName: String = "",
    var userParentPractice: UserParentPractice = UserParentPractice(),
    var hoursOfOperation: Array<String> = emptyArray(),
    var practiceProfile: PracticeProfile = PracticeProfile(),
    var existingProvider: Boolean = false,
    var practiceCode: String = "",
    var byAppointmentOnly: Boolean = false
): Serializable {
    /**
     * Equality rests on providerId alone, so two instances with providerId 5 are equal even when
     * their names, addresses or clinicians differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ProviderDisplayModel
        if (providerId != other.providerId) return false
        return true
    }

    /**
     * Hashes only providerId to stay consistent with equals, so equal instances share a hash in
     * sets and maps.
     */
    override fun hashCode(): Int {
        return providerId.hashCode()
    }
}
