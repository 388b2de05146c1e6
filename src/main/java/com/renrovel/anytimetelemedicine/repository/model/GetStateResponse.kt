/*
 * State and country result whose private isInternational flag is read through a function that may
 * return null.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class GetStateResponse(
    var state: String? = "",
    private var isInternational:Boolean?=false,
    var country:String?=""
) { fun isInternational() = isInternational }
