package com.renrovel.anytimetelemedicine.view.patient.registration

/**
 * The insurance step as opened from the profile; the same screen as NewInsuranceActivity.
 */
class InsuranceActivity : NewInsuranceActivity()
