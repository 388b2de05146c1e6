/*
 * Holds a files limit and a file size, both nullable and defaulting to zero.
 */
package com.renrovel.anytimetelemedicine.repository.model

class S3FileSettingsResponse {
    var filesLimit: Int? = 0
    var fileSize: Int? = 0
}
