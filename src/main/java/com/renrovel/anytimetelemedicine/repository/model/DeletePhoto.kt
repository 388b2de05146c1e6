package com.renrovel.anytimetelemedicine.repository.model

/**
 * Field name starts with a capital letter, so it keeps that casing wherever the property name is
 * used as the key.
 */
class DeletePhoto {
    var FileName:String=""
}
