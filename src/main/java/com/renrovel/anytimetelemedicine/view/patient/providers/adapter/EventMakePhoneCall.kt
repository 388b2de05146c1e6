package com.renrovel.anytimetelemedicine.view.patient.providers.adapter

/**
 * Posted by the adapter when the practice's phone number is tapped.
 */
class EventMakePhoneCall(var phoneNumber: String)
