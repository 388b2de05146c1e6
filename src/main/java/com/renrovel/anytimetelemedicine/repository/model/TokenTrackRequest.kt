/*
 * Holds a visit id, a token and its create and expire times, all nullable.
 */
package com.renrovel.anytimetelemedicine.repository.model

class TokenTrackRequest {
    var visitId: Int? = 0
    var TokenCreateTime: String? = ""
    var TokenExpireTime: String? = ""
    var token: String? = ""
}
