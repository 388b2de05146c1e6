/*
 * Holds current email, new email and password, all empty by default, keyed by property name.
 */
package com.renrovel.anytimetelemedicine.repository.model

class UpdatePasswordPatient {
    var newemail: String = ""
    var email: String = ""
    var Password: String = ""
}
