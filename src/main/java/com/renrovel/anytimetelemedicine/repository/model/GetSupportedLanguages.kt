/*
 * One language entry: nullable id and name plus a non-null archived flag.
 */
package com.renrovel.anytimetelemedicine.repository.model

class GetSupportedLanguages {
    var archived:Boolean=false
    var id:Int?=0
    var languageName:String?=""

}
