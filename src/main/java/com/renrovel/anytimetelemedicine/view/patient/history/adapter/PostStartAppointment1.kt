/*
 * Holds one read-only Appointment, the same shape as PostStartAppointment.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import com.renrovel.anytimetelemedicine.repository.model.Appointment

class  PostStartAppointment1(val appointment: Appointment)
