/*
 * Holds a single nullable token string, empty by default.
 */
package com.renrovel.anytimetelemedicine.repository.model

class UpdatePasswordFirstTimeResponse {
    var token: String? = ""
}
