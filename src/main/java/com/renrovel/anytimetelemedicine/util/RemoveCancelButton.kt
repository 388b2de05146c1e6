/*
 * Declares an empty class with no members or behaviour.
 */
package com.renrovel.anytimetelemedicine.util

class RemoveCancelButton
