/*
 * Holds a patient message, the current practice and the practices listed by state, and every one
 * of these fields is nullable.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PracticeStateResponse {
    var patientMessage: String? = "";
    var currentPractice: PracticeVisit? = null;
    /**
     * It starts as an empty list, but null can still be assigned.
     */
    var practiceByState: List<PracticeVisit>? = ArrayList();
}
