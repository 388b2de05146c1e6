package com.renrovel.anytimetelemedicine

import Host
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the launcher brings up the login screen with the labels the server's translation list carries. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    fun loginScreenShowsServerLabels() {
        val activity = Host.launch()
        val signIn = activity.findViewById<Button>(R.id.email_sign_in_button)
        Host.waitUntil { signIn.text.isNotEmpty() }
        assertEquals("Sign In", signIn.text.toString())
    }
}
