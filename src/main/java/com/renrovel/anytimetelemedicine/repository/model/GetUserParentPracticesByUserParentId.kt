/*
 * Links a user parent to a practice, with approval, primary and insurance flags.
 */
package com.renrovel.anytimetelemedicine.repository.model

class GetUserParentPracticesByUserParentId {
    var userParent: String?=null
    var id:Int?=0
    var primaryPhysician: String?=""
    /**
     * This field and several later ones start with fixed non-empty values, so an unfilled object
     * is not blank.
     */
    var userIdentityId:String?="a35454ea-a084-4b3d-bf2e-ea4fab19f6b3"
    var isApproved:Boolean?=true
    var userParentId:Int?=122883
    var createdDate: String?=""
    var archived:Boolean?=false
    var modifiedBy: String?=""
    var practiceId:Int?=31
    var createdBy: String?=""
    var modifiedDate: String?=""
    var isPrimary:Boolean?=false
    var isInsuranceNeeded:Boolean?=false

}
