package com.renrovel.anytimetelemedicine.repository.model

class SetPreferredLanguage {
    /**
     * The language id is sent as a string and defaults to "1".
     */
    var PreferredLanguageId: String = "1"

}
