/*
 * A patient profile stored as a Room row in the patients table, and Serializable so it can be
 * passed whole.
 */
package com.renrovel.anytimetelemedicine.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "patients")
data class Patient(
    @PrimaryKey var id: Int = 0,
    var firstName: String = "",
    var lastName: String = "",
    var dateOfBirth: String = "",
    var gender: Int = 0,
    var allergies: String? = "",
    var medications: String? = "",
    var otherMedical: String? = "",
    var relationshipId: Int? = 0,
    var relationshipName: String? = "",
    var otherRelationship: String? = ""
) : Serializable
