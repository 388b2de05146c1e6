/*
 * Room access to the users and user_parent tables. Reads go through one-shot Singles, and writes
 * use replace-on-conflict inserts, which return the written row id.
 */
package com.renrovel.anytimetelemedicine.repository.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent

import io.reactivex.Single

@Dao
interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUserParent(userParent: UserParent): Long

    /**
     * LIMIT 0, 1 picks the lowest-id row; on an empty table the Single emits an error instead of a
     * value.
     */
    @Query("SELECT * FROM user_parent ORDER BY id ASC LIMIT 0, 1")
    fun getSavedUserParent(): Single<UserParent>

    @Query("SELECT * FROM users ORDER BY id ASC")
    fun getUsers(): Single<List<User>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: List<User>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User): Long

    @Query("DELETE FROM users")
    fun deleteAll()

    @Delete
    fun delete(user: User)

    @Query("SELECT * FROM users WHERE id=:id")
    fun getUserById(id: Long): Single<User>
}
