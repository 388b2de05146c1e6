/*
 * Flat holder for a user parent's profile, insurance, practice, consent and device fields, plus a
 * nested patient object and a list of practice strings. Every field is mutable and has a default,
 * so a partly filled response still gives a usable object.
 */
package com.renrovel.anytimetelemedicine.repository.model

class GetUserParentByUserIdentityIdResponse {
    /**
     * The first twelve fields default to null while the later ones default to empty strings, false
     * or 0, so an absent value reads differently depending on the field.
     */
    var authToken: String?=null
    var emailConfirmationStatus: String?=null
    var isAddedByClinician: String?=null
    var loginPhone: String?=null
    var password: String?=null
    var physicianName: String?=null
    var policyInfoAcceptedDate: String?=null
    var subscriberDateOfBirth: String?=null
    var subscriberGroupNumber: String?=null
    var subscriberIdNumber: String?=null
    var subscriberInsuranceName: String?=null
    var subscriberName: String?=null
    var lastName:String?=""
    var consentInfoAccepted:Boolean?=false
    var id:Int?=0
    var stripeId:String?=""
    var practiceName:String?=""
    var practiceCity:String?=""
    var state:String?=""
    var createdDate:String?=""
    var firstName: String?=""
    var address: String?=""
    var promoCode: String?=""
    var patient = patient1()
    var archived:Boolean?=false
    var modifiedBy: String?=""
    var primaryPhysician: String?=""
    var appointmentTime: String?=""
    var deviceId: String?=""
    var email: String?=""
    var noInsurance:Boolean?=false
    var modifiedDate: String?=""
    /**
     * Defaults to 298 rather than 0, so an unfilled instance already carries that practice id.
     */
    var practiceId:Int?=298
    var createdBy: String?=""
    var zip: String?=""
    var city: String?=""
    var deviceType: String?=""
    var primaryPracticeState: String?=""
    var policyInfoAccepted:Boolean?=false
    var userChannelId: String?=""
    var systemCreated:Boolean?=false
    var userParentPractices: ArrayList<String> = ArrayList()
    var primaryPracticeCity: String?=""
    var consentInfoAcceptedDate: String?=""
    var primaryPracticeName: String?=""
    var isFirstInstantInviteVisit:Boolean?=false
    var phone: String?=""
    var practiceState: String?=""
    var userIdentityId: String?=""
}
