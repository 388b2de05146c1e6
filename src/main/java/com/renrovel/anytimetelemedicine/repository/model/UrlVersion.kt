/*
 * Holds a URL and whether an update is forced, false by default.
 */
package com.renrovel.anytimetelemedicine.repository.model

class UrlVersion {
    var url: String? = null
    var forceUpdate: Boolean = false
}
