/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.fragment

class UpdateHistory {
}
