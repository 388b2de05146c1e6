/*
 * Tests the parent profile tab after a password sign-in. Covered here are adding, editing and
 * deleting the card, the rules for changing the password, the expiry field, the language switch,
 * the login email and phone dialogs, parent and insurance edits, and the camera check button.
 * profileTab must run first in each test: it sets the shared home and profile fields and waits
 * until the profile shows the parent's name and login email. Helpers wrap the common steps:
 * reading text, typing, opening and saving the card screen, and reading and dismissing the latest
 * dialog. typePasswordsAndSave temporarily runs Rx io work on the calling thread so the server
 * checks happen in order.
 */
package com.renrovel.anytimetelemedicine.view.patient.profile

import Host
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.view.patient.registration.InsuranceActivity
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.profile.fragment.ParentProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import standin.StandInServer
import java.time.Duration

/** The parent's profile from the home tab nav_parent_profile. */
@RunWith(RobolectricTestRunner::class)
class ParentProfileTest {
    /**
     * Both are lateinit, filled in by profileTab. profile is fetched again whenever the profile
     * fragment is rebuilt, as after switching tabs.
     */
    private lateinit var home: PatientActivity
    private lateinit var profile: View

    private fun profileTab() {
        home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_parent_profile
        // The tab's fragment is attached after the selection, so the test waits for it before
        // reading its view.
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.frag_container) is ParentProfileFragment }
        profile = home.supportFragmentManager.findFragmentById(R.id.frag_container)!!.requireView()
        Host.waitUntil { text(R.id.txtNameField) == "Maria Garcia" && text(R.id.txttxtMyloginEmailField).isNotEmpty() }
    }

    /**
     * Looks in the profile fragment first and falls back to the activity when the id is not there.
     * txtTitle, for example, is read through this fallback.
     */
    private fun text(id: Int) = profile.findViewById<TextView>(id)?.text?.toString() ?: home.findViewById<TextView>(id).text.toString()

    /**
     * Focuses the field before setting its text, as typing by hand would.
     */
    private fun type(id: Int, value: String) = profile.findViewById<EditText>(id).run { requestFocus(); setText(value) }

    /** Types into the password fields with the app's background calls made in turn (io work on the calling thread),
     *  so each server check of the old password has answered before the next field is typed; then saves, if the
     *  screen lets it. */
    private fun typePasswordsAndSave(vararg fields: Pair<Int, String>) {
        // trampoline runs each io task on the calling thread, so the old-password check for one
        // field has finished before the next field is typed.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            for ((id, value) in fields) { type(id, value); shadowOf(Looper.getMainLooper()).idle() }
            // Save is tapped only if the screen enabled it. When a rule disabled it, only the
            // dialog with the reason is left to read.
            profile.findViewById<View>(R.id.txtSaveNewPassword).run { if (isEnabled) performClick() }
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Passing null restores the default io scheduler. The finally block does this even if
            // typing or a click throws, so later tests are not left on trampoline.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    private fun latestMessage(): String {
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Dismissing the dialog makes isShowing false, so the next call waits for a newly shown
        // dialog instead of returning this message again.
        return dialog.findViewById<TextView>(android.R.id.message).text.toString().also { dialog.dismiss() }
    }

    /**
     * Returns the EditText inside the compound field view with that id.
     */
    private fun field(screen: Activity, id: Int) = screen.findViewById<CustomCompoundEditText>(id).editText

    private fun openCard(button: Int): Activity {
        profile.findViewById<View>(button).performClick()
        // Tapping the button starts the card screen, and Host.next returns it.
        return Host.next(home)
    }

    /** Saves the card form and returns to the profile once the screen has closed itself. */
    private fun saveCard(screen: Activity) {
        screen.findViewById<View>(R.id.registrationFabCenter).performClick()
        // The progress bar disappearing shows the save request has answered. The next second and a
        // half of main-looper time lets the screen close itself afterwards.
        Host.waitUntil { screen.findViewById<View>(R.id.ccIndeterminateBar).visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(screen.isFinishing)
        // Returns to the profile once the card screen is finishing.
        Host.back(home)
    }

    @Test
    fun deleteAddAndEditTheCard() {
        profileTab()
        // The card ending 4242 is on file before the test starts, so deleting it is possible.
        Host.waitUntil { text(R.id.txtCreditCardField) == "**** **** **** 4242" }
        profile.findViewById<View>(R.id.bDeleteCreditCardInfo).performClick()
        Host.waitUntil { text(R.id.txtNameOnCardField) == "No billing information" }
        assertEquals("Card deleted successfully.", ShadowToast.getTextOfLatestToast())
        // With no card left, the add button is shown.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.bAddCreditCardInfo).visibility)

        val add = openCard(R.id.bAddCreditCardInfo)
        field(add, R.id.compoundSubscriberName).setText("Maria Garcia")
        field(add, R.id.compoundSubscriberDao).setText("5555555555554444")
        field(add, R.id.compoundCompanyName).setText("123")
        field(add, R.id.compoundSubscriberId).setText("12/2030")
        field(add, R.id.compoundSubscriberGroup).setText("78701")
        saveCard(add)
        // The profile shows only the last four digits: 5555555555554444 appears as "**** **** ****
        // 4444".
        Host.waitUntil { text(R.id.txtCreditCardField) == "**** **** **** 4444" }
        assertEquals("12/2030", text(R.id.txtExpirationField))

        val edit = openCard(R.id.bEditCreditCardInfo)
        // The edit screen shows the stored number as twelve stars and the last four digits, and
        // the field is disabled, so the number cannot be changed.
        Host.waitUntil { field(edit, R.id.compoundSubscriberDao).text.toString() == "************4444" }
        assertFalse(field(edit, R.id.compoundSubscriberDao).isEnabled)
        field(edit, R.id.compoundSubscriberName).setText("Maria L Garcia")
        field(edit, R.id.compoundSubscriberId).setText("11/2031")
        saveCard(edit)
        Host.waitUntil { text(R.id.txtNameOnCardField) == "Maria L Garcia" }
        assertEquals("11/2031", text(R.id.txtExpirationField))
        // Editing the name and expiry leaves the card number unchanged.
        assertEquals("**** **** **** 4444", text(R.id.txtCreditCardField))
    }

    @Test
    fun changePasswordThenSignInWithIt() {
        profileTab()
        profile.findViewById<View>(R.id.ivLogin).performClick()
        // The old, new and repeat fields are typed in that order, each after the previous check
        // has answered.
        typePasswordsAndSave(R.id.etPassword to "Parent123", R.id.etNewPassword to "Sunflower88", R.id.etRepeatPassword to "Sunflower88")
        assertEquals("Password changed successfully.", latestMessage())
        // After a successful change the password section is collapsed.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.rlLoginPassword).visibility)

        profile.findViewById<View>(R.id.bCloseSession).performClick()
        val login = Host.next(home) as LoginActivity
        // Signing out opens the login screen and finishes the home screen.
        assertTrue(home.isFinishing)
        assertTrue(Host.signIn(login, "maria.garcia@example.com", "Sunflower88") is PatientActivity)
    }

    @Test
    fun wrongOldPasswordAndPasswordRules() {
        profileTab()
        profile.findViewById<View>(R.id.ivLogin).performClick()
        typePasswordsAndSave(R.id.etPassword to "Parent999", R.id.etNewPassword to "Sunflower88", R.id.etRepeatPassword to "Sunflower88")
        // A wrong old password shows the message and leaves Save disabled.
        assertEquals("Your old password does not match.", latestMessage())
        assertFalse(profile.findViewById<View>(R.id.txtSaveNewPassword).isEnabled)

        // The all-lowercase "sunflower" fails the password rules, even though the old password is
        // right this time.
        typePasswordsAndSave(R.id.etPassword to "Parent123", R.id.etNewPassword to "sunflower", R.id.etRepeatPassword to "sunflower")
        assertEquals("The password does not meet the requirements.", latestMessage())
        assertFalse(profile.findViewById<View>(R.id.txtSaveNewPassword).isEnabled)

        // The old password field still holds "Parent123" from the previous call, so only the new
        // and repeat fields are typed again.
        typePasswordsAndSave(R.id.etNewPassword to "Parent123", R.id.etRepeatPassword to "Parent123")
        assertEquals("The new password cannot be the same as the current password.", latestMessage())
    }

    @Test
    fun invalidExpiryDateIsRefused() {
        profileTab()
        val edit = openCard(R.id.bEditCreditCardInfo)
        val expiry = field(edit, R.id.compoundSubscriberId)
        // The edit screen loads the stored expiry before the test types into the field.
        Host.waitUntil { expiry.text.toString() == "08/2029" }
        expiry.setText("13")
        // "13" is cleared from the field as it is typed.
        assertEquals("", expiry.text.toString())
        expiry.setText("122031") // digits without the slash
        // "122031" is reformatted to "12/2031".
        assertEquals("12/2031", expiry.text.toString())
        expiry.setText("01/2020")
        edit.findViewById<View>(R.id.registrationFabCenter).performClick()
        // "01/2020" stays in the field as typed but is refused when saved, and the screen stays
        // open.
        assertEquals("Please enter a valid expiration date.", latestMessage())
        assertFalse(edit.isFinishing)
        edit.finish()
        Host.back(home)
        // Leaving without saving keeps the stored expiry of 08/2029.
        Host.waitUntil { text(R.id.txtExpirationField) == "08/2029" }
    }

    @Test
    fun cardChargedThisWeekIsNotDeleted() {
        profileTab()
        StandInServer.endVisit(1) // the clinician ends a card-billed visit: the card is charged now
        profile.findViewById<View>(R.id.bDeleteCreditCardInfo).performClick()
        // The delete is refused with this toast, and the card stays on the profile.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Within the last 7 days" }
        assertEquals("**** **** **** 4242", text(R.id.txtCreditCardField))
    }

    @Test
    fun switchLanguageRelabelsTheTabs() {
        profileTab()
        profile.findViewById<View>(R.id.ivLanguage).performClick()
        val languages = profile.findViewById<RecyclerView>(R.id.rvLangeuge)
        // The language list has two rows. Tapping the second row's radio button switches the
        // labels to Spanish.
        Host.waitUntil { languages.childCount == 2 }
        languages.getChildAt(1).findViewById<View>(R.id.rbItem).performClick()
        val tabs = home.findViewById<BottomNavigationView>(R.id.navigation).menu
        Host.waitUntil { tabs.findItem(R.id.nav_providers).title == "Consultorios" }
        assertEquals("Mi perfil", tabs.findItem(R.id.nav_parent_profile).title)
        assertEquals("Padre, madre o tutor", text(R.id.txtTitle))
        // Waits until the cached complaints are reloaded: the cache must be non-empty and every
        // entry must have languageId 2. blockingGet runs the database read on an io thread and
        // blocks this thread until it returns.
        Host.waitUntil {
            App.complaintRepository.getComplaintsFromDb().subscribeOn(Schedulers.io()).blockingGet()
                .let { cached -> cached.isNotEmpty() && cached.all { it.languageId == 2 } }
        }

        val navigation = home.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.selectedItemId = R.id.nav_providers
        // Moving to another tab and back rebuilds the profile fragment, so its view is fetched
        // again below before its text is read.
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.frag_container) !is ParentProfileFragment }
        assertEquals("Mis consultorios", home.findViewById<TextView>(R.id.txtTitle).text)
        navigation.selectedItemId = R.id.nav_parent_profile
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.frag_container) is ParentProfileFragment }
        profile = home.supportFragmentManager.findFragmentById(R.id.frag_container)!!.requireView()
        Host.waitUntil { text(R.id.txttxtMyloginEmailField) == "maria.garcia@example.com" }
        // The rebuilt profile shows the Spanish heading above the unchanged login email.
        assertEquals("CORREO ELECTRÓNICO DE INICIO DE SESIÓN", text(R.id.txtMyloginEmail))
    }

    @Test
    fun updateLoginEmailAndOneThatIsTaken() {
        profileTab()
        fun update(email: String): String {
            // Each call opens a new dialog from etUpdateEmail. The same address goes into both
            // fields, and the toast shown once the dialog closes is returned.
            home.findViewById<View>(R.id.etUpdateEmail).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.compoundEmail).setText(email)
            dialog.findViewById<EditText>(R.id.compoundEmailConfirm).setText(email)
            dialog.findViewById<View>(R.id.etEmailUpdate).performClick()
            Host.waitUntil { !dialog.isShowing }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("is already taken for login.", update("alex.johnson@example.com"))
        // An address that is already taken leaves the login email unchanged.
        assertEquals("maria.garcia@example.com", text(R.id.txttxtMyloginEmailField))
        assertEquals("Updated successfully.", update("maria.g@example.com"))
        Host.waitUntil { text(R.id.txttxtMyloginEmailField) == "maria.g@example.com" }

        home.findViewById<View>(R.id.etSendEmail).performClick()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Text/email sent successfully." }
        // Sending the welcome message should put a message containing "Welcome" in the server's
        // outbox.
        assertTrue(StandInServer.outbox().any { it.contains("Welcome") })
    }

    @Test
    fun loginPhoneMustBeTenMatchingDigits() {
        profileTab()
        home.findViewById<View>(R.id.etUpdatePass).performClick()
        // The same dialog is reused for every update call below. Only the last call closes it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fun update(phone: String, confirm: String): String? {
            dialog.findViewById<EditText>(R.id.compoundPhone).setText(phone)
            dialog.findViewById<EditText>(R.id.compoundPhoneConfirm).setText(confirm)
            dialog.findViewById<View>(R.id.etEmailUpdate).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // Nine digits fail the ten-digit check before the two numbers are compared.
        assertEquals("Please enter a valid 10 digit phone number.", update("512555010", "512555010"))
        assertEquals("The phone numbers do not match.", update("5125550199", "5125550198"))
        // Both refused attempts keep the dialog open.
        assertTrue(dialog.isShowing)
        update("5125550199", "5125550199")
        Host.waitUntil { !dialog.isShowing }
        // Ten matching digits close the dialog, and the profile then shows the new number.
        Host.waitUntil { text(R.id.txtMyLoginMobileNumberField) == "5125550199" }
    }

    @Test
    fun editParentDataAndInsuranceFromProfile() {
        profileTab()
        profile.findViewById<View>(R.id.bEditParentInfo).performClick()
        val parent = Host.next(home)
        val street = parent.findViewById<CustomCompoundOptionalEditText>(R.id.compoundStreet).editText
        Host.waitUntil { street.text.toString() == "1200 Oak Street" }
        street.setText("55 Elm Street")
        parent.findViewById<View>(R.id.bSave).performClick()
        // The progress bar disappearing shows the save has answered. The next second and a half of
        // looper time lets the screen close itself.
        Host.waitUntil { parent.findViewById<View>(R.id.registrationIndeterminateBar).visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(parent.isFinishing)
        Host.back(home)
        // Back on the profile, the new street shows once the parent data has been read again.
        Host.waitUntil { text(R.id.txtAddressField) == "55 Elm Street" }

        profile.findViewById<View>(R.id.bEditInsuranceInfo).performClick()
        val insurance = Host.next(home)
        assertTrue(insurance is InsuranceActivity)
        val company = insurance.findViewById<CustomCompoundEditTextRequired>(R.id.compoundCompanyName).editText
        Host.waitUntil { company.text.toString() == "Blue Cross Blue Shield of Texas" }

        // saved, then reopened from the profile: all five fields come back, the birth date as it was typed
        insurance.findViewById<View>(R.id.btnYes).performClick()
        insurance.findViewById<View>(R.id.text2).performClick() // the details
        company.setText("Lone Star Health")
        insurance.findViewById<View>(R.id.bSave).performClick()
        // Each poll ticks the clock, so the screen's delayed close can run.
        Host.waitUntil { Host.tick(); insurance.isFinishing }
        Host.back(home)
        // the profile has read the parent back (until then the screen takes no touch)
        Host.waitUntil { (home.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 }
        profile.findViewById<View>(R.id.bEditInsuranceInfo).performClick()
        val again = Host.next(home)
        // Each compound field's inner EditText is found by its "editText" tag. fields[2] is the
        // company name, which is waited on below.
        val fields = listOf(R.id.compoundSubscriberName, R.id.compoundSubscriberDao, R.id.compoundCompanyName, R.id.compoundSubscriberId,
            R.id.compoundSubscriberGroup).map { again.findViewById<View>(it).findViewWithTag<EditText>("editText") }
        Host.waitUntil { fields[2].text.toString() == "Lone Star Health" }
        // The five fields are checked in the order of the list above.
        assertEquals(listOf("Maria Garcia", "06/02/1988", "Lone Star Health", "XGB884512201", "GRP-22018"), fields.map { it.text.toString() })

        // no insurance: saved on the server, and the reopened screen has the switch on
        again.findViewById<View>(R.id.btnYes).performClick()
        again.findViewById<View>(R.id.text2).performClick()
        // Turns on the no-insurance switch before saving.
        again.findViewById<CompoundButton>(R.id.switchInsurance).performClick()
        again.findViewById<View>(R.id.bSave).performClick()
        Host.waitUntil { Host.tick(); again.isFinishing }
        Host.back(home)
        // An empty provider name on the profile shows that the no-insurance state was saved.
        Host.waitUntil { text(R.id.txtProviderNameField).isEmpty() }
        profile.findViewById<View>(R.id.bEditInsuranceInfo).performClick()
        // The reopened insurance screen should show the switch on.
        assertTrue(Host.next(home).findViewById<CompoundButton>(R.id.switchInsurance).isChecked)
    }

    @Test
    fun testAudioAndVideoOpensTheCameraCheck() {
        profileTab()
        profile.findViewById<View>(R.id.btnTest).performClick()
        // The test audio and video button opens the same camera and microphone check used by the
        // invite flow.
        assertTrue(Host.next(home) is com.renrovel.anytimetelemedicine.view.instantinvite.EnableCamMicActivity)
    }
}
