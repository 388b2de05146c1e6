/*
 * Makes the instant-invite camera and microphone screen available under this package's name.
 */
package com.renrovel.anytimetelemedicine.view.patient.profile

typealias EnableCamMicActivity = com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity
