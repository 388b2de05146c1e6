/*
 * Walks through new-account creation: login, the credentials screen, the parent step, the
 * clinician step, the insurance step and the first child, ending with signing in to the new
 * account. Helpers build on one another: openRegistration, then fill, then parentStep, then
 * toClinicianStep, then addPractice and toInsuranceStep, so each test begins at the step it
 * checks. Photos are fed back through Robolectric's activity results, either as a camera thumbnail
 * or as gallery bytes registered on the content resolver. latestMessage and clickDialogButton
 * handle both the platform's AlertDialog and appcompat's AlertDialog, because different screens
 * use different ones. Static state such as RegClinicianActivity.isInsurance lives on across tests
 * in the same run, which affects which step comes after the clinician.
 */
package com.renrovel.anytimetelemedicine.view.patient

import Host
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextPassword
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundGenderSpinnerRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinnerRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinnerRequired1
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.children.EditPatientActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.NewInsuranceActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.RegClinicianActivity
import com.renrovel.anytimetelemedicine.view.patient.visit.WarningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** Jobs 7 and 8: create an account from the login screen and go through the registration steps. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * The screen's terms link text is filled asynchronously; waiting for it means the screen has
     * finished loading.
     */
    private fun openRegistration(): RegistrationActivity {
        val login = Host.launch()
        Host.waitUntil { login.findViewById<TextView>(R.id.txtCreateNewAccount).text.isNotEmpty() }
        login.findViewById<View>(R.id.txtCreateNewAccount).performClick()
        val reg = Host.next(login) as RegistrationActivity
        Host.waitUntil { reg.findViewById<TextView>(R.id.txtLink).text.isNotEmpty() }
        return reg
    }

    /**
     * repeat defaults to password, so only the mismatch case passes a different value.
     */
    private fun fill(reg: RegistrationActivity, login: String, password: String, repeat: String = password) {
        reg.findViewById<CustomCompoundEditText>(R.id.compoundEmail).editText.setText(login)
        reg.findViewById<CustomCompoundEditTextPassword>(R.id.compoundPassword).editText.setText(password)
        reg.findViewById<CustomCompoundEditTextPassword>(R.id.compoundRepeatPassword).editText.setText(repeat)
        reg.findViewById<View>(R.id.registrationFab).performClick()
    }

    /** The next screen [from] opened for a result (the started-screens list also holds plain starts). */
    private fun forResult(from: Activity): ShadowActivity.IntentForResult {
        var started: ShadowActivity.IntentForResult? = null
        // The loop polls because the start follows an asynchronous dialog click.
        Host.waitUntil { started = shadowOf(from).nextStartedActivityForResult; started != null && started!!.requestCode != -1 }
        return started!!
    }

    /** The message of the dialog shown last (the screens use both the platform's and appcompat's AlertDialog). */
    private fun latestMessage(): String? = when (val dialog = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> shadowOf(dialog).message?.toString()
        is AlertDialog -> dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
        else -> null
    }

    /**
     * Each call gives a 40×24 bitmap filled with one color, so two photos differ by their color.
     */
    private fun pngOf(color: Int): Bitmap = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Compound fields wrap an EditText tagged "editText", and this finds it inside the view with
     * the given id.
     */
    private fun field(screen: Activity, id: Int) = screen.findViewById<View>(id).findViewWithTag<EditText>("editText")

    /** Fills the parent step (states loaded first) and goes on. */
    private fun parentStep(parent: ParentInfoActivity, email: String? = null) {
        val state = parent.findViewById<CustomCompoundSpinnerRequired1>(R.id.compoundState).spinner
        // Waiting for more than one entry tells the test the states have arrived from the server.
        Host.waitUntil { state.adapter != null && state.adapter.count > 1 }
        field(parent, R.id.compoundFirstName).setText("Nora")
        field(parent, R.id.compoundLastName).setText("Lane")
        if (email != null) field(parent, R.id.compoundEmail).setText(email)
        // The state is chosen by its label rather than its position, so the order of the list does
        // not matter; first() throws if Texas is missing.
        state.setSelection((0 until state.adapter.count).first { state.adapter.getItem(it) == "Texas" })
        // This gives the selection listener time to react before the zip code is entered.
        Host.settle(100)
        field(parent, R.id.compoundZip).setText("78701")
        parent.findViewById<View>(R.id.registrationFab).performClick()
    }

    /** A new account through the parent step, on the clinician step once it has loaded the parent's practices. */
    private fun toClinicianStep(): RegClinicianActivity {
        val reg = openRegistration()
        fill(reg, "new.parent@example.com", "Secret123")
        val parent = Host.next(reg) as ParentInfoActivity
        parentStep(parent)
        val clinician = Host.next(parent) as RegClinicianActivity
        // The close button becomes visible once the parent's practices have loaded.
        Host.waitUntil { clinician.findViewById<View>(R.id.bClose).visibility == View.VISIBLE }
        return clinician
    }

    private fun clickDialogButton(which: Int) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is AlertDialog -> dialog.getButton(which).performClick()
        }
        // This gives the click's effect time to run before the next step.
        Host.settle(50)
    }

    /** Adds the practice with [code] from the search results. */
    private fun addPractice(clinician: RegClinicianActivity, code: String) {
        clinician.findViewById<RadioButton>(R.id.radioYesPractice).performClick()
        clinician.findViewById<EditText>(R.id.editSearchPractice).setText(code)
        val results = clinician.findViewById<RecyclerView>(R.id.searchPracticeRecycler)
        // The test waits for a laid-out child as well as the adapter count, because getChildAt(0)
        // needs an actual view to click.
        Host.waitUntil { results.adapter!!.itemCount > 0 && results.childCount > 0 }
        results.getChildAt(0).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The practice counts as added only once selectedPractice is set after the confirmation.
        Host.waitUntil { clinician.practiceAdapter.selectedPractice != null }
    }

    /** Takes a card photo: the camera's thumbnail, or a picture picked in the gallery. */
    private fun addPhoto(insurance: NewInsuranceActivity, camera: Boolean, color: Int) {
        insurance.findViewById<View>(R.id.lyAddDelete).performClick()
        // In this dialog the negative button takes a photo and the positive button opens the
        // gallery.
        clickDialogButton(if (camera) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE)
        val started = forResult(insurance)
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            // The camera's result carries the bitmap in the "data" extra, as MediaStore's capture
            // intent returns a thumbnail.
            shadowOf(insurance).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", pngOf(color)))
        } else {
            // The URI is built from the color, so the two picked images have different URIs.
            val picked = Uri.parse("content://media/external/images/media/$color")
            // The bitmap is encoded as PNG and registered, so opening the picked URI returns
            // exactly these bytes.
            val bytes = ByteArrayOutputStream().also { pngOf(color).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            shadowOf(insurance.contentResolver).registerInputStream(picked, bytes.inputStream())
            shadowOf(insurance).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // This empties the list of started activities, so later forResult and Host.next calls do
        // not find leftovers from the photo flow.
        while (shadowOf(insurance).nextStartedActivity != null) Unit
    }

    private fun toInsuranceStep(): NewInsuranceActivity {
        val clinician = toClinicianStep()
        addPractice(clinician, "SUN123")
        // SUN123 needs insurance: the step after the clinician is the insurance one.
        Host.waitUntil { RegClinicianActivity.isInsurance }
        clinician.findViewById<View>(R.id.registrationFab).performClick()
        val insurance = Host.next(clinician) as NewInsuranceActivity
        // The camera and image permissions are granted up front, so adding a photo goes straight
        // to the picker.
        shadowOf(insurance.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        // The progress bar disappears once the insurance step has loaded.
        Host.waitUntil { insurance.findViewById<View>(R.id.registrationIndeterminateBar).visibility == View.GONE }
        insurance.findViewById<View>(R.id.btnYes).performClick()
        return insurance
    }

    @Test
    fun newParentRegistersThroughAllStepsAndSignsIn() {
        val insurance = toInsuranceStep()
        insurance.findViewById<View>(R.id.text2).performClick()
        addPhoto(insurance, camera = true, color = 0xFF2266AA.toInt())
        addPhoto(insurance, camera = false, color = 0xFFAA6622.toInt())
        // The second photo fills the back image.
        assertEquals(View.VISIBLE, insurance.findViewById<View>(R.id.ivBackImage).visibility)
        field(insurance, R.id.compoundSubscriberName).setText("Nora Lane")
        field(insurance, R.id.compoundSubscriberDao).setText("04/12/1990")
        field(insurance, R.id.compoundCompanyName).setText("Lone Star Health")
        field(insurance, R.id.compoundSubscriberId).setText("LSH-44821")
        insurance.findViewById<View>(R.id.registrationFab).performClick()

        val child = Host.next(insurance) as EditPatientActivity
        val relationship = child.findViewById<CustomCompoundSpinnerRequired>(R.id.compoundRelationship).spinner
        Host.waitUntil { relationship.adapter != null && relationship.adapter.count > 1 }
        field(child, R.id.compoundFirstName).setText("Milo")
        field(child, R.id.compoundLastName).setText("Lane")
        field(child, R.id.compoundDob).setText("03/15/2020")
        child.findViewById<CustomCompoundGenderSpinnerRequired>(R.id.compoundGender).spinner.setSelection(1)
        relationship.setSelection(1)
        child.findViewById<View>(R.id.registrationFab).performClick()
        assertTrue(Host.next(child) is PatientActivity)

        // The new account signs in from the login screen, and its saved profile takes it straight home.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        assertTrue(Host.signIn(login, "new.parent@example.com", "Secret123") is PatientActivity)
    }

    @Test
    fun parentRegisteredByPhoneGivesAnEmailOnTheParentStep() {
        val reg = openRegistration()
        fill(reg, "5125550199", "Secret123")
        val parent = Host.next(reg) as ParentInfoActivity
        // An account made with a phone number hides the cell field and asks for an e-mail instead.
        assertEquals(View.GONE, parent.findViewById<View>(R.id.compoundCell).visibility)
        assertEquals(View.VISIBLE, parent.findViewById<View>(R.id.compoundEmail).visibility)
        // The malformed address is refused first, then the same screen accepts a valid one.
        parentStep(parent, email = "nora.lane")
        assertEquals("Please enter a valid email.", latestMessage())
        parentStep(parent, email = "nora.lane@example.com")
        val clinician = Host.next(parent) as RegClinicianActivity
        Host.waitUntil { clinician.findViewById<View>(R.id.bClose).visibility == View.VISIBLE }
        // This gives the profile save time to finish before the sign-ins below depend on it.
        Host.settle(300)

        // The e-mail is now a login of the account, which has a complete profile; the phone it registered with stays one.
        for (name in listOf("nora.lane@example.com", "5125550199")) {
            val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
            assertTrue(Host.signIn(login, name, "Secret123") is PatientActivity)
        }
    }

    @Test
    fun clinicianStepNeedsAPracticeOrAPediatrician() {
        val clinician = toClinicianStep()
        val next = clinician.findViewById<View>(R.id.registrationFab)
        // With neither choice made, the step refuses to continue.
        next.performClick()
        assertEquals("Please complete the clinician section.", latestMessage())
        clinician.findViewById<RadioButton>(R.id.radioYesPractice).performClick()
        next.performClick()
        // Choosing a practice without selecting one asks for the selection.
        assertEquals("Select your practice", latestMessage())
        clinician.findViewById<EditText>(R.id.editSearchPractice).setText("NOPE00")
        val title = clinician.findViewById<TextView>(R.id.searchPracticeTitle)
        Host.waitUntil { title.text.toString() == "Practice not found." }

        clinician.findViewById<RadioButton>(R.id.radioNoPractice).performClick()
        clinician.findViewById<RadioButton>(R.id.radioYesPediatrician).performClick()
        assertEquals(View.VISIBLE, clinician.findViewById<View>(R.id.viewPhysicianFields).visibility)
        next.performClick()
        // A pediatrician needs a name. With name and practice but no city the step is still
        // refused, with a different message.
        assertEquals("Please enter your primary clinician.", latestMessage())
        clinician.findViewById<EditText>(R.id.parentInfoEditPediatricianName).setText("Dr. Ada Stone")
        clinician.findViewById<EditText>(R.id.parentInfoEditPracticeName).setText("Stone Family Clinic")
        next.performClick()
        assertEquals("Please enter your clinician.", latestMessage())
        clinician.findViewById<EditText>(R.id.parentInfoEditPediatricianCity).setText("Austin")
        next.performClick()
        // Insurance or the first child follows, as the last practice added in this app run asked.
        assertTrue(Host.next(clinician).let { it is NewInsuranceActivity || it is EditPatientActivity })
    }

    @Test
    fun insuranceStepTakesTwoCardPhotosOrTheDetails() {
        val insurance = toInsuranceStep()
        val next = insurance.findViewById<View>(R.id.registrationFab)
        addPhoto(insurance, camera = true, color = 0xFF2266AA.toInt())
        // A single photo is not enough; the step asks for a second one.
        next.performClick()
        assertEquals("Please click Add Photo to upload a photo of the card.", latestMessage())
        addPhoto(insurance, camera = false, color = 0xFFAA6622.toInt())
        insurance.findViewById<View>(R.id.lyAddDelete).performClick()
        // A third photo is refused once two are present.
        assertEquals("You can upload up to 2 photos.", latestMessage())

        // Deleting takes both photos off the server and the screen.
        insurance.findViewById<View>(R.id.tvDeleteInsuranceImage).performClick()
        Host.waitUntil { insurance.findViewById<View>(R.id.tvDeleteInsuranceImage).visibility == View.GONE }
        // The front image is hidden with INVISIBLE rather than removed from the layout.
        assertEquals(View.INVISIBLE, insurance.findViewById<View>(R.id.ivFrontImage).visibility)

        // Without photos, the open details form must be complete.
        insurance.findViewById<View>(R.id.text2).performClick()
        next.performClick()
        assertEquals("Please enter the subscriber name.", latestMessage())
        // Typing in a required field hides that field's "required" mark, not another's.
        field(insurance, R.id.compoundSubscriberName).setText("Nora Lane")
        // This reads the visibility of the "required" mark of a given field.
        fun required(id: Int) = insurance.findViewById<CustomCompoundEditTextRequired>(id).textRequired.visibility
        assertEquals(View.GONE, required(R.id.compoundSubscriberName))
        assertEquals(View.VISIBLE, required(R.id.compoundSubscriberId))
    }

    @Test
    fun takenEmailOrPhoneIsRefused() {
        val reg = openRegistration()
        for (login in listOf("maria.garcia@example.com", "5125550101")) {
            fill(reg, login, "Secret123")
            // The test waits for the button to return and for the dialog together, since the check
            // against the server is asynchronous.
            Host.waitUntil { reg.findViewById<View>(R.id.registrationFab).visibility == View.VISIBLE && latestMessage() != null }
            assertEquals("This user name has already been taken.", latestMessage())
            // The dialog is dismissed before the next login is tried.
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        // Neither taken login opened a next screen.
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    @Test
    fun passwordBreakingTheRulesIsRefused() {
        val reg = openRegistration()
        for ((password, repeat, message) in listOf(
            Triple("Sec12", "Sec12", "Your password must be at least 8 characters."),
            Triple("secret123", "secret123", "Password must contain at least one uppercase letter."),
            Triple("Secretabc", "Secretabc", "Password must contain at least one number."),
            Triple("Secret123", "Secret124", "The repeated password does not match."))) {
            fill(reg, "new.parent@example.com", password, repeat)
            // The message is read straight after the click without waiting, so these rules are
            // checked on the device before any request.
            assertEquals(message, latestMessage())
        }
        // This waits long enough for any late navigation to show up before checking that none
        // happened.
        Host.settle(300)
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    @Test
    fun invitedParentSetsFirstPasswordFromTheLink() {
        Host.bootApp()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://clinic-app.example/newpatient/9e1f4b6d-2a7c-4d93-8e15-6b0a3c9d7e03"))
        val login = Robolectric.buildActivity(LoginActivity::class.java, link).setup().get()
        val reg = Host.next(login) as RegistrationActivity
        val email = reg.findViewById<CustomCompoundEditText>(R.id.compoundEmail).editText
        // The address is prefilled from the id in the link after a server lookup, and it is locked
        // against editing.
        Host.waitUntil { email.text.toString() == "rosa.martinez@example.com" }
        assertFalse(email.isEnabled)
        fill(reg, email.text.toString(), "Rosa2025x")

        val parent = Host.next(reg) as ParentInfoActivity
        val first = field(parent, R.id.compoundFirstName)
        Host.waitUntil { first.text.toString() == "Rosa" }
        // The zip code is prefilled from the clinic's record of the parent, alongside the name.
        assertEquals("78666", field(parent, R.id.compoundZip).text.toString())
        parent.findViewById<View>(R.id.registrationFab).performClick()
        // The clinic's practice (RIVER7) needs no insurance: on to the child the clinic added.
        val child = Host.next(parent) as EditPatientActivity
        // The child step gets the "isInstanInvite" flag, marking a child that came with the
        // invite.
        assertTrue(child.intent.getBooleanExtra("isInstanInvite", false))

        val again = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // The test waits for the button label before typing, as the other sign-ins do.
        Host.waitUntil { again.findViewById<TextView>(R.id.email_sign_in_button).text.isNotEmpty() }
        again.findViewById<TextView>(R.id.email).text = "rosa.martinez@example.com"
        again.findViewById<TextView>(R.id.password).text = "Rosa2025x"
        again.findViewById<View>(R.id.email_sign_in_button).performClick()
        // She prefers Spanish: the app offers to switch to English, which she declines.
        Host.waitUntil { latestMessage()?.contains("English") == true }
        // Declining keeps the preferred language, and sign-in goes on to home.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(Host.next(again) is PatientActivity)
    }

    @Test
    fun termsLinkOpensTermsOfServiceInEitherLanguage() {
        val reg = openRegistration()
        val languages = reg.findViewById<Spinner>(R.id.spLanguage)
        for (position in listOf(0, 1)) {
            languages.setSelection(position)
            val link = reg.findViewById<TextView>(R.id.txtLink)
            // Position 0 gives the English text and position 1 the Spanish one, which tells the
            // test when the link has been rebuilt.
            Host.waitUntil { link.text.startsWith(if (position == 0) "By tapping" else "Al pulsar") }
            val text = link.text as Spanned
            // Exactly one clickable span covers the whole link text.
            text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(reg.findViewById(R.id.txtLink))
            val terms = Host.next(reg) as WarningActivity
            // WarningActivity opens in terms-of-service mode in either language.
            assertTrue(terms.intent.getBooleanExtra(WarningActivity.IS_TOS, false))
        }
    }
}
