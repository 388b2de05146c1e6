/*
 * Room access to the patients table, read as a Flowable that emits the full unordered list again
 * whenever the table changes, with single or bulk replace-inserts, a delete and a clear.
 */
package com.renrovel.anytimetelemedicine.repository.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrovel.anytimetelemedicine.repository.model.Patient

import io.reactivex.Flowable

@Dao
public interface PatientDao {

    @get:Query("SELECT * FROM patients")
    val patients: Flowable<List<Patient>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(patient: Patient)

    /**
     * Finds the row to remove by primary key.
     */
    @Delete
    fun delete(patient: Patient)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(patients: List<Patient>)

    @Query("DELETE FROM patients")
    fun clearAll()
}
