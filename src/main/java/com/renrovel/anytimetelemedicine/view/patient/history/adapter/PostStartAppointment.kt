/*
 * Holds a single read-only Appointment and nothing else.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import com.renrovel.anytimetelemedicine.repository.model.Appointment

class  PostStartAppointment(val appointment: Appointment)
