/*
 * Each test starts the app through Host and polls with Host.waitUntil, because labels and dialogs
 * arrive asynchronously from StandInServer. StandInServer state is changed between steps to steer
 * what LoginActivity receives.
 */
package com.renrovel.anytimetelemedicine

import Host
import android.content.DialogInterface
import android.widget.Button
import com.renrovel.anytimetelemedicine.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/** The launcher brings up the login screen with the labels the server's translation list carries. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * Reads the sign-in button's text, which tells which language the screen is showing.
     */
    private fun signInLabel(login: LoginActivity) = login.findViewById<Button>(R.id.email_sign_in_button).text.toString()

    /** Choosing Spanish relabels the screen and stores the choice; the next start shows the stored labels at once. */
    @Test
    fun loginScreenShowsServerLabelsInTheChosenLanguage() {
        val login = Host.launch()
        Host.waitForLabels(login)
        assertEquals("Sign In", signInLabel(login))
        // Position 1 of the language spinner is Spanish, as the expected label shows.
        login.spLanguage.setSelection(1)
        Host.waitUntil { signInLabel(login) == "Iniciar sesión" }

        // Emptying the shared label map forces the next activity to rely on stored labels. The
        // assertion right after create(), with no waiting, proves they were read from storage.
        App.hashMap = HashMap() // a new process holds no labels
        val next = Robolectric.buildActivity(LoginActivity::class.java).create()
        assertEquals("Iniciar sesión", signInLabel(next.get()))
        next.start().resume()
        Host.waitUntil { next.get().spLanguage.adapter != null }
        // The stored choice also puts the spinner back at position 1 once its adapter is set.
        assertEquals(1, next.get().spLanguage.selectedItemPosition)
    }

    @Test
    fun forceUpdateShowsUpdateDialog() {
        Host.waitForLabels(Host.launch())
        // Set after the first launch, so only the second LoginActivity sees the forced update.
        StandInServer.setForceUpdate(true)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } == "Update Required" }
    }

    @Test
    fun serverDownOffersTryAgainThatWorksOnceUp() {
        Host.bootApp()
        // Stopped after boot, so the first server request from LoginActivity fails.
        StandInServer.stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == login.getString(R.string.error_message) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Info", shadowOf(dialog).title.toString())
        // Restarted before the dialog's positive button is pressed. The button must then repeat
        // the request and load the labels.
        StandInServer.start()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitForLabels(login)
        assertEquals("Sign In", signInLabel(login))
    }
}
