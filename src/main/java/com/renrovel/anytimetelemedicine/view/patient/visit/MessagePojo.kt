/*
 * A mutable message record with an Int type and three string fields.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

class MessagePojo {
    var type: Int = 0
    var text: String = ""
    var time: String= ""
    var uuid: String= ""
}
