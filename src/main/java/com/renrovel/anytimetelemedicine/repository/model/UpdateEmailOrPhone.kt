/*
 * Carries an email, user id and practice id, starting empty and 0.
 */
package com.renrovel.anytimetelemedicine.repository.model

class UpdateEmailOrPhone {
    var email: String = ""
    var userId: String = ""
    var practiceId: Int = 0
}
