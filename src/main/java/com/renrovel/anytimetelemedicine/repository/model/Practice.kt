/*
 * Mutable record of a practice and its physician's names and user id, with every field defaulting
 * to zero or an empty string.
 */
package com.renrovel.anytimetelemedicine.repository.model

class Practice {
    var practiceId: Int = 0;
    var firstName: String = "";
    var lastName: String = "";
    var practiceName: String = "";
    var physicianUserId: String = "";
    var displayName: String = "";

}
