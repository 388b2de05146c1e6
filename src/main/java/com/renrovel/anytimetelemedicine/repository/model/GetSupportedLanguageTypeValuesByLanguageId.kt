/*
 * One type name and value for a language; every field is nullable but starts non-null.
 */
package com.renrovel.anytimetelemedicine.repository.model

class GetSupportedLanguageTypeValuesByLanguageId {
    var languageId: Int?=0
    var typeId: Int?=0
    var valueId: Int?=0
    var typeName: String?=""
    var typeValue: String?=""

}
