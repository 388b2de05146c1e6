/*
 * Carries the Patient posted on EventBus when a row's edit button is tapped.
 */
package com.renrovel.anytimetelemedicine.view.patient.children.adapter

import com.renrovel.anytimetelemedicine.repository.model.Patient

class EventEditPatient(var patient: Patient)
