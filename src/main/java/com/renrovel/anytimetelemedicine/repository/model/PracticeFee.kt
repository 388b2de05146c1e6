/*
 * Declares an empty class with no fields or methods at all.
 */
package com.renrovel.anytimetelemedicine.repository.model

class PracticeFee
