/*
 * Holds one visit's data as a flat set of mutable properties, with no behavior of its own. Because
 * it implements Serializable, whole instances can go through Java serialization, and every
 * property type here serializes too. Some ids and dates start as null while the rest start at 0,
 * false or an empty string, so callers need to null-check only the nullable ones.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

class Visit1 : Serializable {

    /**
     * The nullable ids let "not set" differ from 0, while the non-null ids such as id and
     * patientId cannot tell the two apart.
     */
    var appointmentId: Int?= null
    var beginCallDate: String? = null
    var billingTypeId: Int = 0
    var cardId: Int? = null
    var completedDate: String? = null
    var consentAccesptedDate: String? = null
    var createdDate: String? = null
    var endCallDate: String? = null
    var id: Int = 0
    var isNurseTriageVisit: Boolean = false
    var ntPracticeId: Int = 0
    var officeId: Int = 0
    var parentToken: String? = null
    var patientId: Int = 0
    var physicianToken: String? = null
    var practiceId: Int = 0
    var primaryComplaintId: Int? = null
    var startedDate: String? = null
    var statusId: Int = 0


    var name: String? = ""
    var officeName: String = ""
    var practiceName: String = ""
    var patientName: String = ""
    var statusName: String = ""
    var symptoms: String = ""
    var userIdentityId: String = ""
    var physicianUserIdentityId: String = ""
    var userChannelId: String = ""
    var commChannelId: String = ""
    var address: String = ""
    var city: String = ""
    var state: String = ""
    var zip: String = ""
    var phone: String = ""
    var parentName: String = ""
    var physicianNameAndTitle: String = ""
    /**
     * Consent starts as true, not null, so an instance that is never filled in reads as consented.
     */
    var consentAccepted: Boolean? = true
    var primaryComplaintName: String? = ""
    var localDateTime: String = ""
    var primaryPhysicianNameAndTitle: String = ""
    var currentWeight: String = ""
    var currentTemp: String = ""
    var currentMedications: String = ""
    var currentState: String = ""
    var parentDeviceType: String = ""
    var parentDeviceId: String = ""
    var PatientDeviceName: String = ""
    var PatientDeviceModel: String = ""
    var enableExternalBilling: Boolean? = false
    var spanishPrimaryComplaint: String? = ""

    var instantInvitePhysicianUserIdentityId: String? = ""

    var createdBy: String? = ""

    var isAddedByNurseTriage: Boolean = false

    companion object {
        /**
         * These are compile-time constants, so their values are inlined wherever they are read.
         */
        const val VISIT = "VISIT"
        const val PRACTICE = "PRACTICE"
        const val EXTERNAL_BILLING = "EXTERNAL_BILLING"
    }

}
