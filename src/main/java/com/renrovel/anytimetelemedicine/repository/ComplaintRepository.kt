package com.renrovel.anytimetelemedicine.repository

import android.annotation.SuppressLint
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.db.ComplaintDao
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Thin layer over the API and the Room complaint cache; holds no state of its own beyond the two
 * injected sources.
 */
class ComplaintRepository(
    val requestInterface: RequestInterface,
    val complaintDao: ComplaintDao
) {

    // Fetch complaint list data from the API in languages in users preferences
    fun getComplaintsFromApi(): Observable<List<Complaint>> =
        requestInterface.getComplaints(App.prefs!!.languages)

    // Fetch cached complaint list data from room db
    fun getComplaintsFromDb(): Single<List<Complaint>> = complaintDao.all

    // Save complaint list data to room db
    fun saveAll(list: List<Complaint>) = complaintDao.insertAll(list)

    // Delete complaint list data from room db - cached data
    fun deleteAll() = complaintDao.deleteAll()

    // Get all complaint data from the api and cache them
    @SuppressLint("CheckResult")
    fun getAllAndSaveThem() {
        // Runs on the io scheduler and resubscribes up to 2 more times, so at most 3 API attempts
        // before the error is only logged.
        getComplaintsFromApi()
            .subscribeOn(Schedulers.io())
            .retry(2)
            .subscribe({ complaintList ->
                if (complaintList.isNotEmpty()) {
                    // An empty response leaves the old cache intact; otherwise the cache is wiped
                    // before inserting, so it never mixes old and new lists.
                    deleteAll()
                    saveAll(complaintList)
                }
            }, { error ->
                Timber.e(error.toString())
            })
    }

}
