/*
 * Holds response, visit id and feedback only, a subset of Survey's fields.
 */
package com.renrovel.anytimetelemedicine.repository.model

class SurveyModel {

    var response = 0
    var visitId = 0
    var feedback: String = ""

}
