/*
 * Carries a visit id, token and remarks; each is nullable but starts as 0 or empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

class VideoTokenTrackUpdateRequest {
    var visitId: Int? = 0
    var token : String? = ""
    var Remarks : String? = ""
}
