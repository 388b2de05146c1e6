/*
 * Holds front and back insurance photo file names and images, with creation details.
 */
package com.renrovel.anytimetelemedicine.repository.model

import android.net.Uri

class InsurancePhoto {
    /**
     * A JVM-transient field, so serializers that honor the transient modifier leave it out.
     */
    @Transient
    var photoLocalUri: Uri? = null
    var userParentId = 0
    var frontFileName = ""
    var backFileName = ""
    var frontImage = ""
    var backImage = ""
    var createdDate = ""
    var createdBy = ""
}
