package com.renrovel.anytimetelemedicine.view

import Host
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2 and 9: a parent with a complete profile signs in and reaches home. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun parentSignsInToHome() {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123")
        assertTrue(home is PatientActivity)
    }
}
