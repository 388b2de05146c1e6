/*
 * Holds one appointment as a Kotlin data class where every field except the last three is
 * nullable, so readers must handle missing values, while the three trailing mutable fields default
 * to false, false and 0 and can be set after construction.
 */
package com.renrovel.anytimetelemedicine.repository.model

/**
 * Generated equals, hashCode and copy cover all constructor properties, including the three var
 * fields, so changing one of them changes equality.
 */
data class Appointment(
    val id: Number?,
    val practiceId: Number?,
    val physicianUserIdentityId: String?,
    val physicianNameAndTitle: String?,
    val appointmentDate: String?,
    val appointmentTime: String?,
    val visitReason: String?,
    val visitReasonId: Number?,
    val durationMinutes: Number?,
    val userIdentityId: String?,
    val userEmail: String?,
    val firstName: String?,
    val lastName: String?,
    val phoneNumber: String?,
    val insuranceName: String?,
    val insurancePolicyNumber: String?,
    val relationshipToPatient: String?,
    val hasRegistered: Boolean?,
    val patientId: Number?,
    val patientFirstName: String?,
    val patientLastName: String?,
    val gender: Number?,
    val dateOfBirth: String?,
    val newPatient: Boolean?,
    val createdDate: String?,
    val createdBy: String?,
    val archived: Boolean?,
    val cancelledDate: String?,
    val cancelledBy: String?,
    val practiceDisplayName: String?,
    var isNurseTriageVisit: Boolean = false,
    var isAddedByNurseTriage: Boolean = false,
    var ntPracticeId: Int = 0
)
