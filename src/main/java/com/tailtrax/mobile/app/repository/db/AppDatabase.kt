/*
 * A Room database declaration with four entity tables at schema version 1 and no exported schema.
 * DAOs are exposed for patients, complaints and users. UserParent has a table but no DAO here.
 */
package com.tailtrax.mobile.app.repository.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.renrovel.anytimetelemedicine.repository.db.ComplaintDao
import com.renrovel.anytimetelemedicine.repository.db.PatientDao
import com.renrovel.anytimetelemedicine.repository.db.UserDao
import com.renrovel.anytimetelemedicine.repository.model.Complaint
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent

/**
 * Any change to these entities needs a higher version, because Room checks the stored schema
 * against this number.
 */
@Database(entities = [Complaint::class, Patient::class, User::class, UserParent::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun patientDao(): PatientDao
    abstract fun complaintDao(): ComplaintDao
    abstract fun userDao(): UserDao
}
