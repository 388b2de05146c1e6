/*
 * Response with a result flag, a message and a list of nested Data entries.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.util.ArrayList

class UpdatePasswordPatientResponse {
    var result = false
    var data = ArrayList<Data>()
    var message: String = ""

    /**
     * Each entry carries a status flag, a name and a description.
     */
    class Data {
        var status = false
        var name: String = ""
        var description: String = ""
    }
}
