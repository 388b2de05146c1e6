/*
 * Holds one photo's ids, file names and data string. The local Uri and Bitmap are marked
 * transient, so field-based serializers skip them.
 */
package com.renrovel.anytimetelemedicine.repository.model

import android.graphics.Bitmap
import android.net.Uri

class Photo {
    var id: Int = 0;
    var filename: String = "";
    var s3FileName: String = "";
    var patientId: Int = 0;
    var visitId: Int = 0;
    var data: String = "";
    @Transient
    var photoLocalUri: Uri? = null;
    @Transient
    var path:Bitmap? = null
}
