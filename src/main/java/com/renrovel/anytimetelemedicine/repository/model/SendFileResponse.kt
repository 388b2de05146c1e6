/*
 * Pairs a file name with a presigned response string, both empty by default.
 */
package com.renrovel.anytimetelemedicine.repository.model

class SendFileResponse {
    var fileName: String = ""
    var presignedResponse: String = ""
}
