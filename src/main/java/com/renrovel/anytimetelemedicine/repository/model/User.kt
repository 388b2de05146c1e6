/*
 * Holds one user's account, contact, practice and insurance details as a Room entity in the
 * "users" table. It implements Serializable, so a whole instance can go through Java
 * serialization.
 */
package com.renrovel.anytimetelemedicine.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "users")
data class User(
        @PrimaryKey var id: Long = 0L,
        var password: String? = "",
        var authorization: String? = "",
        var userType: Int = 0,
        var email: String? = "",
        var userStatus: Int? = 0,
        var firstName: String? = "",
        var lastName: String? = "",
        var companyId: Long? = 0L,
        var officeId: Long? = 0L,
        var address: String? = "",
        var city: String? = "",
        var state: String? = "",
        var zip: String? = "",
        var phone: String? = "",
        var stripeId: String? = "",
        var userId: String? = "",
        var userChannelId: String? = "",
        var officeName: String? = "",
        var practiceName: String? = "",
        var practiceCity: String? = "",
        var practiceState: String? = "",
        var physicianName: String? = "",
        var insuranceName: String? = "",
        var insurancePolicyNumber: String? = "",
        var title: String? = "",
        var displayName: String? = "",
        var practiceId: String? = "",
        var primaryPhysician: String? = null,
        var systemCreated: Boolean? = false,
        var userIdentityId: String? = ""
) : Serializable
