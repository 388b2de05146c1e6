/*
 * Wraps one read-only Patient reference and adds no behavior.
 */
package com.renrovel.anytimetelemedicine.util

import com.renrovel.anytimetelemedicine.repository.model.Patient

class PatientClickEvent(val patient: Patient){
}
