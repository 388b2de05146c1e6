/*
 * Holds visits plus a totalRecords count kept apart from the list's size.
 */
package com.renrovel.anytimetelemedicine.repository.model

class GetAllCompletedVisitsResponse {
    var totalRecords=0
    var visits: ArrayList<Visit> = ArrayList()
}
