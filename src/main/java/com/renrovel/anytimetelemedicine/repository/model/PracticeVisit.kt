/*
 * Mutable record of one practice's name, hours and phone, plus flags for open status, nurse
 * triage, external billing and Medicaid, all of which default to false.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PracticeVisit {
    var practiceId: Int = 0;
    var practiceName: String = "";
    var isOpenNow = false;
    var hoursOfOperation: String = "";
    var practicePhone: String = "";
    var isNurseTriageVisit = false;
    var enableExternalBilling = false;
    var allowMedicaid: Boolean = false
    var requireMedicaidCard: Boolean = false
}
