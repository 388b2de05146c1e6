/*
 * Holds one telemedicine visit record as a flat set of mutable properties with defaults, so an
 * instance can be created empty and filled in field by field. It implements Serializable, so whole
 * instances can go through Java serialization. Every property is a primitive, a String or a
 * nullable boxed value, and each of those types is itself serializable. Dates are kept as plain
 * strings and are never parsed here.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class Visit : Serializable {
    var id: Int = 0
    /**
     * Nullable ids such as this one default to null rather than 0, so "not set" stays distinct
     * from a real id.
     */
    var appointmentId: Int? = null
    var isAddedByNurseTriage: Boolean = false
    var practiceId: Int = 0
    var name: String? = ""
    var officeId: Int = 0
    var completedDate: String? = null
    var officeName: String = ""
    var practiceName: String = ""
    var patientName: String = ""
    var billingTypeId: Int = 0
    var statusId: Int = 0
    var statusName: String = ""
    var symptoms: String = ""
    var userIdentityId: String = ""
    var physicianUserIdentityId: String = ""
    var userChannelId: String = ""
    var commChannelId: String = ""
    var patientId: Int = 0
    var address: String = ""
    var city: String = ""
    var state: String = ""
    var zip: String = ""
    var phone: String = ""
    var cardId: Int? = null
    var physicianToken: String? = null
    var parentToken: String? = null
    var consentAccesptedDate: String? = null
    var isNurseTriageVisit: Boolean = false
    var parentName: String = ""
    var physicianNameAndTitle: String = ""
    /**
     * Defaults to true rather than null, so a new instance reads as consented until a caller
     * overwrites it.
     */
    var consentAccepted: Boolean? = true
    var primaryComplaintId: Int? = null
    var startedDate : String? = null
    var createdDate: String? = null
    var endCallDate: String? = null
    var beginCallDate: String? = null
    var primaryComplaintName : String? =""
    var localDateTime : String = ""
    var primaryPhysicianNameAndTitle : String = ""
    var currentWeight: String = ""
    var currentTemp: String = ""
    var currentMedications: String = ""
    var currentState: String = ""
    var parentDeviceType: String = ""
    var parentDeviceId: String = ""
    var PatientDeviceName: String = ""
    var PatientDeviceModel: String = ""
    var enableExternalBilling: Boolean?=false
    var spanishPrimaryComplaint: String? = ""
    var instantInvitePhysicianUserIdentityId : String? = ""
    var createdBy : String ?= ""

    /**
     * Holds three string constants; nothing in this class reads them.
     */
    companion object {
        const val EXTERNAL_BILLING = "EXTERNAL_BILLING"
        const val VISIT = "VISIT"
        const val PRACTICE = "PRACTICE"
    }
}
