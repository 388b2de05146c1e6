/*
 * Holds a parent user's profile, contact, insurance-subscriber and practice details as one Room
 * row in the user_parent table, and implements Serializable so a whole instance can be written out
 * and read back by Java serialization.
 */
package com.renrovel.anytimetelemedicine.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "user_parent")
data class UserParent(
    @PrimaryKey var id: Int = 0,
    var userIdentityId: String = "",
    var firstName: String? = "",
    var lastName: String? = "",
    var practiceId: Int? = 0,
    var address: String? = "",
    var city: String? = "",
    var state: String? = "",
    var zip: String? = "",
    var loginPhone: String? = "",
    var phone: String? = "",
    var stripeId: String? = "",
    var email: String? = "",
    var userChannelId:String?="",
    var noInsurance: Boolean? = false,
    var subscriberName:String? = "",
    var subscriberDateOfBirth:String? = "",
    var subscriberInsuranceName:String? = "",
    var subscriberIdNumber:String? = "",
    var subscriberGroupNumber:String? = "",
    var primaryPhysician: String? = "",
    var primaryPhysicianDisplayName: String? = "",
    var primaryPracticeName: String? = "",
    var physicianName: String? = "",
    var practiceName: String? = "",
    var practiceCity: String? = "",
    var practiceState: String? = null,
    var createdDate: String? = "",
    var preferredLanguageId:Int?=0,
    var createdBy:String? = ""
) : Serializable {}
