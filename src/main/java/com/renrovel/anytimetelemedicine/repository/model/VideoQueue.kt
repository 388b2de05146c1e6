/*
 * Holds one queued video-visit entry with caller details, symptoms and an integer status.
 */
package com.renrovel.anytimetelemedicine.repository.model

/**
 * created_at stays a plain string, not a Date.
 */
data class VideoQueue (

    var id: Int =0,
    var vSeeUserID : String = "",
    var name : String = "",
    var created_at : String = "",
    var symptoms : String = "",
    var parentName : String = "",
    var city : String = "",
    var state : String = "",
    var phone : String = "",
    var status : Int = 0,
    var userId : Int = 0,
    var additionalInfo : String  = "",
)
