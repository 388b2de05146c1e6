/*
 * Holds one patient's profile and insurance details as mutable properties, with no behavior. Every
 * property is nullable, so any value can be missing even where its default is 0, false or empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

class patient1{
    var lastVisit: String? = null
    var modifiedBy: String? = ""
    var dateOfBirth:  String?  = ""
    var relationshipId: Int?  = 0
    var useParentInsurance: Boolean? = false
    var relationshipName: String? = null
    var archived: Boolean? = false
    var modifiedDate: String? = ""
    var id: Int? = 0
    var userIdentityId: String? = ""
    var gender: Int? = 0
    var allergies: String? = null
    var otherMedical: String? = null
    var legalAuthorityAgreement: Boolean? = false
    /**
     * The subscriber insurance fields start as null, unlike the name fields, which start as empty
     * strings.
     */
    var subscriberInsuranceName: String? = null
    var firstName: String? = ""
    var subscriberIdNumber: String? = null
    var otherRelationship: String? = null
    var createdDate: String? = ""
    var subscriberGroupNumber: String? = null
    var createdBy: String? = ""
    var lastName: String? = ""

}
