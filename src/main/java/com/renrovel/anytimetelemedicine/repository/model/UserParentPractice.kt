/*
 * Holds one link between a user identity, a practice and a patient, with primary, approval and
 * archive flags plus audit fields.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable
import java.util.Date

/**
 * Every property has a default, so a no-argument instance works; both dates default to
 * construction time.
 */
data class UserParentPractice (
    var id : Int = 0,
    var userIdentityId : String = "",
    var practiceId : Int = 0,
    var primaryPhysician : String = "",
    var patientId : Int = 0,
    var isPrimary: Boolean = false,
    var isApproved: Boolean = false,
    var createdDate : Date = Date(),
    var createdBy : String = "",
    var archived : Boolean = false,
    var modifiedDate  : Date = Date(),
    var modifiedBy : String = "",
    var userParentId : Int = 0
) : Serializable
