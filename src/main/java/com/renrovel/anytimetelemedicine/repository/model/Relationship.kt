/*
 * Mutable relationship record whose identity rests only on patientRelationshipId, so instances
 * compare and hash by that id alone.
 */
package com.renrovel.anytimetelemedicine.repository.model

class Relationship {
    var id: Int = 0
    var value: String = ""
    var patientRelationship: String = ""
    var patientRelationshipId: Int = 0
    var language: String = ""
    var languageId: Int = 0
    var otherRequired: Boolean = false

    var archived: Boolean = false

    constructor()

    /**
     * Builds a key-only instance whose other fields keep their defaults, enough for equality
     * lookups.
     */
    constructor(patientRelationshipId: Int) {
        this.patientRelationshipId = patientRelationshipId
    }

    override fun toString(): String {
        return value
    }

    /**
     * Only patientRelationshipId is compared: two instances with id 3 but values "A" and "B" are
     * equal, and hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Relationship

        if (patientRelationshipId != other.patientRelationshipId) return false

        return true
    }

    override fun hashCode(): Int {
        return patientRelationshipId
    }
}
