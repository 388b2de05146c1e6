/*
 * Room access to the complaints table: a name-sorted one-shot read, a bulk insert that replaces
 * rows on key conflict, and a full clear.
 */
package com.renrovel.anytimetelemedicine.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrovel.anytimetelemedicine.repository.model.Complaint

import io.reactivex.Single

@Dao
interface ComplaintDao {
    
    @get:Query("SELECT * FROM complaints order by name")
    val all: Single<List<Complaint>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(complaints: List<Complaint>)

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM complaints")
    fun deleteAll(): Int
}
