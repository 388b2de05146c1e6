/*
 * Room entity for the complaints table, keyed by id, with its text stored in the name column.
 */
package com.renrovel.anytimetelemedicine.repository.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "complaints")
data class Complaint(
    @PrimaryKey var id: Long,
    var primaryComplaintId: Long,
    var languageId: Int,
    @ColumnInfo(name = "name") var value: String = "",
    var archived: Boolean = false
) {
    /**
     * Renders as the bare name text only.
     */
    override fun toString() = value
    /**
     * Only id is compared, so complaints sharing an id but differing in name, language or archived
     * flag are equal, matching hashCode.
     */
    override fun equals(other: kotlin.Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Complaint

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
