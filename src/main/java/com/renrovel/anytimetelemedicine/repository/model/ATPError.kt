/*
 * Serializable error holder with a description and a name, both defaulting to empty.
 */
package com.renrovel.anytimetelemedicine.repository.model

import java.io.Serializable

data class ATPError(var description: String = "", var name: String = ""): Serializable
