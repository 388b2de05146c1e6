/*
 * Carries one read-only flag, hasAppointment, which is fixed when the object is built.
 */
package com.renrovel.anytimetelemedicine.view.patient

class NotifyChangeIcon(val hasAppointment: Boolean)
