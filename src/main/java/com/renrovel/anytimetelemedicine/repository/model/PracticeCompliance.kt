/*
 * Data class pairing an HTML string with a show flag, defaulting to empty and false.
 */
package com.renrovel.anytimetelemedicine.repository.model

data class PracticeCompliance (
        var infoHtml: String = "",
        var show:Boolean = false
)
