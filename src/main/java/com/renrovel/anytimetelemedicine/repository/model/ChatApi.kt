/*
 * Mutable holder for publish, subscribe and cipher key strings, each initially empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

class ChatApi {
    var publishKey: String = ""
    var subscribeKey: String = ""
    var cipherKey: String = ""

    constructor()
}
