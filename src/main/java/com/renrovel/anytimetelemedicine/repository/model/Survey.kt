/*
 * Survey record: integer response, visit id, user identity id, feedback and created date, all zero
 * or empty by default.
 */
package com.renrovel.anytimetelemedicine.repository.model

class Survey {
    var id = 0
    var response = 0
    var visitId = 0
    var userIdentityId = ""
    var feedback: String = ""
    var createdDate: String = ""
}
