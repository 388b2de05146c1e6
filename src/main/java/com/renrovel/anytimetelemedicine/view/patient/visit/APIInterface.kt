package com.renrovel.anytimetelemedicine.view.patient.visit

/**
 * Retrofit service for the presigned upload host built in ChatFragment.setServiceConnection.
 */
interface APIInterface
