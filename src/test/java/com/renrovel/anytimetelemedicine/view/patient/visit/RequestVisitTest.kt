/*
 * End-to-end Robolectric tests of the visit request flow. The flow runs from a child's "Request
 * visit" through the permission or warning screen, the state and practice choice, the compliance
 * screen, the complaint and visit details, the practice's payment screens and the camera and
 * microphone check, to the visit room. Results are checked against StandInServer's record of visit
 * status, the waiting queue and uploaded photos. The helpers chain together: tapRequestVisit,
 * chooseStateAndPractice, visitDetails, payment and enterRoom each return the next screen, and
 * startVisit joins the first two. Every screen is reached through next, which records it in
 * opened, so that leaveScreens can take it and its fragments off the default EventBus after each
 * test.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import Host
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundOptionalEditText
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinner
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.greenrobot.eventbus.EventBus
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** A parent requests a visit for a child, from the children list's "Request visit" to the visit room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RequestVisitTest {
    /**
     * Granted up front by most tests and withheld in one. The permission request shown there must
     * list them in this order.
     */
    private val camMic = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** The phone's clock moves on, so delayed steps and screen layout run. */
    private fun until(done: () -> Boolean) = Host.waitUntil { Host.tick(); done() }
    /**
     * Only a dialog still showing counts, so a dismissed dialog that is still the latest one reads
     * as null; callers use this to tell whether a dialog is up.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * Texts are joined with spaces so that `contains` checks can span several text views.
     */
    private fun dialogText() = Host.texts(dialog()!!.window!!.decorView).joinToString(" ")
    /**
     * getButton is declared on the AppCompat and the framework AlertDialog separately, so each
     * type is matched on its own. With any other dialog, or none, nothing is clicked, but the
     * clock still ticks.
     */
    private fun press(which: Int) {
        when (val d = dialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        Host.tick()
    }
    private val opened = mutableListOf<Activity>()
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity): T {
        // peekNextStartedActivity waits without consuming the intent, so Host.next can still take
        // it. The `as T` cast is unchecked, so a wrong screen type fails only where the caller
        // uses the result as that type.
        until { shadowOf(from).peekNextStartedActivity() != null }
        return Host.next(from).also { opened += it; Host.tick() } as T
    }

    /** The screens are left, as the phone leaves them: they no longer take the app's events (EventBus outlives a test). */
    @After
    fun leaveScreens() {
        val bus = EventBus.getDefault()
        // Each recorded activity and its support fragments are candidates; only those the bus
        // reports as registered are unregistered.
        for (a in opened) (listOf<Any>(a) + ((a as? FragmentActivity)?.supportFragmentManager?.fragments ?: emptyList()))
            .filter { bus.isRegistered(it) }.forEach { bus.unregister(it) }
        // Cleared so that a second call, as cancelOnEachLaterScreenCancelsTheVisit makes after
        // every round, does not touch screens from earlier rounds.
        opened.clear()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { Host.tick() }
    /**
     * Screens up to the payment ones carry the visit under "VISIT"; the visit room reads it from
     * "VISIT_ARGUMENT".
     */
    private fun visitOf(a: Activity) = a.intent.getSerializableExtra("VISIT") as Visit

    /** Signs in (the permissions the visit asks for already given, as a phone remembers them) and taps the child's
     *  "Request visit" on the home screen's children list. Returns the screen that opens. */
    private fun tapRequestVisit(child: String, vararg granted: String): Activity {
        // Granted before launch, so every permission check during the flow already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        opened += home
        val list = home.findViewById<RecyclerView>(R.id.list)
        // `contains` on the list of texts needs a text that equals the child's name exactly, not
        // one that only includes it.
        until { (0 until list.childCount).any { Host.texts(list.getChildAt(it)).contains(child) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { Host.texts(it).contains(child) }
            .findViewById<Button>(R.id.bStartVisit).performClick()
        // The tap leads either to a dialog or straight to a new screen; when a dialog appears, it
        // is accepted first, and next then takes the screen that follows.
        until { dialog() != null || shadowOf(home).peekNextStartedActivity() != null }
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE) // not on Wi-Fi: the video quality notice
        return next(home)
    }

    /** Past the emergency warning, picks [state] (the parent's own is preselected) and [practice]: the visit is created,
     *  the practice's consent, policy and terms load, and the complaint screen opens. */
    private fun chooseStateAndPractice(warning: Activity, practice: String, state: String? = null,
                                       onCompliance: (WarningActivity) -> Unit = {}): SymptomsActivity {
        until { warning.findViewById<Button>(R.id.bContinue).isEnabled }
        assertEquals("Continue", warning.findViewById<Button>(R.id.bContinue).text.toString())
        click(warning, R.id.bContinue)
        val select = next<SelectStateActivity>(warning)
        val practices = select.findViewById<RecyclerView>(R.id.practiceRecycler)
        // Switching state replaces the practice list. So the test waits for the home state's
        // practices to load and the progress bar to hide, then selects the spinner position whose
        // item equals the state; `first` throws if the state is not offered.
        if (state != null) { // once the parent's state has its practices listed
            val spinner = select.findViewById<CustomCompoundSpinner>(R.id.compoundSpinner).spinner
            until { Host.texts(practices).isNotEmpty() && select.findViewById<View>(R.id.indeterminateBar).visibility == View.GONE }
            Host.settle(300)
            spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == state })
        }
        until { (0 until practices.childCount).any { Host.texts(practices.getChildAt(it)).contains(practice) } }
        (0 until practices.childCount).map { practices.getChildAt(it) }.first { Host.texts(it).contains(practice) }
            .findViewById<RadioButton>(R.id.addPracticeCheckbox).performClick()
        Host.tick()
        // The compliance screen comes next. onCompliance lets a test act there; the default does
        // nothing and relies on that screen moving on to the complaint screen by itself.
        click(select, R.id.btnCall)
        val compliance = next<WarningActivity>(select)
        onCompliance(compliance)
        return next(compliance)
    }

    /**
     * Granting the camera, microphone, media and phone-state permissions makes the tap lead
     * straight to the emergency warning, skipping AccessPermissionActivity.
     */
    private fun startVisit(practice: String, state: String? = null): SymptomsActivity =
        chooseStateAndPractice(tapRequestVisit("Noah Garcia", *camMic, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_PHONE_STATE), practice, state)

    /** Keeps the first complaint of the list and goes on to the visit details. */
    private fun visitDetails(symptoms: SymptomsActivity): VisitInfoActivity {
        until { symptoms.findViewById<Button>(R.id.btnCall).isEnabled }
        click(symptoms, R.id.btnCall)
        return next(symptoms)
    }

    private fun weight(info: VisitInfoActivity) = info.findViewById<CustomCompoundEditTextRequired>(R.id.compoundCurrentWeight).editText

    /** Enters a weight and continues to the payment screen the practice asks for. */
    private fun payment(info: VisitInfoActivity, kg: String = "18.5"): Activity {
        // The default 18.5 kg lies inside the 1 to 800 range that
        // missingOrOutOfRangeWeightIsRefused checks.
        weight(info).setText(kg)
        click(info, R.id.btnCall)
        return next(info)
    }

    /** The camera and microphone check, then the visit room; returns the room after checking the visit waits there. */
    private fun enterRoom(camMicCheck: Activity): ChatAndVisitActivity {
        // Every payment path that completes ends on this check screen before the room.
        assertTrue(camMicCheck is NormalEnableCamMicActivity)
        click(camMicCheck, R.id.llContinue)
        val room = next<ChatAndVisitActivity>(camMicCheck)
        val visit = room.intent.getSerializableExtra("VISIT_ARGUMENT") as Visit
        assertEquals(1, StandInServer.visitStatus(visit.id)) // requested: the clinician's queue shows it
        assertTrue(StandInServer.waitingVisits().contains(visit.id))
        return room
    }

    @Test
    fun visitPaidByCardReachesTheVisitRoom() {
        val symptoms = startVisit("Sunrise Pediatrics")
        // The visit exists on the server as soon as the complaint screen opens, with the same
        // status it keeps while the details are refused later.
        assertEquals(97, StandInServer.visitStatus(visitOf(symptoms).id))
        val card = payment(visitDetails(symptoms)) as CurrentCardActivity
        // The continue button shows only once the saved card has loaded; the card is listed by its
        // masked last four digits.
        until { card.findViewById<Button>(R.id.ccBtnCall).visibility == View.VISIBLE }
        assertTrue(Host.texts(card).contains("**** **** **** 4242"))
        click(card, R.id.ccBtnCall)
        val room = enterRoom(next(card))
        val visit = room.intent.getSerializableExtra("VISIT_ARGUMENT") as Visit
        // The card path records billing type 2 on the visit; the manual Medicaid path records 3.
        assertEquals(2, visit.billingTypeId)
        assertEquals("Sunrise Pediatrics", visit.practiceName)
        assertEquals("18.5", visit.currentWeight)
    }

    @Test
    fun visitWithManualMedicaidDataReachesTheVisitRoom() {
        // Gulf Coast Kids Care bills externally and takes Medicaid; it serves Florida, not the parent's Texas
        val medicaid = payment(visitDetails(startVisit("Gulf Coast Kids Care", state = "Florida")))
        assertTrue(medicaid is MedicaidInformationActivity)
        // For this practice the continue button shows before any photo is taken, unlike the
        // practice in medicaidCardPhotoIsTakenUploadedShownAndRetaken.
        assertEquals(View.VISIBLE, medicaid.findViewById<View>(R.id.btnContinueMedicaidInformation).visibility) // card photo optional
        click(medicaid, R.id.btnEnterInformationManually)
        val manual = next<ManualMedicaidInformationActivity>(medicaid)
        manual.findViewById<CustomCompoundEditText>(R.id.compoundSubscriberName).editText.setText("Florida Medicaid")
        manual.findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId).editText.setText("FLM-448812")
        manual.findViewById<CustomCompoundOptionalEditText>(R.id.compoundSubscriberGroup).editText.setText("G-7")
        click(manual, R.id.btnContinueManualMedicaidInformation)
        val room = enterRoom(next(manual))
        assertEquals(3, (room.intent.getSerializableExtra("VISIT_ARGUMENT") as Visit).billingTypeId)
    }

    @Test
    fun manualMedicaidWithoutTheOptionalGroupNumberIsAccepted() {
        val medicaid = payment(visitDetails(startVisit("Gulf Coast Kids Care", state = "Florida")))
        click(medicaid, R.id.btnEnterInformationManually)
        val manual = next<ManualMedicaidInformationActivity>(medicaid)
        manual.findViewById<CustomCompoundEditText>(R.id.compoundSubscriberName).editText.setText("Florida Medicaid")
        manual.findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId).editText.setText("FLM-448812")
        click(manual, R.id.btnContinueManualMedicaidInformation) // subscriber group left blank
        until { dialog() != null || shadowOf(manual).peekNextStartedActivity() != null }
        // dialogText runs only if a dialog is showing, so the assertion passes only when no dialog
        // came up.
        assertNull(dialog()?.let { dialogText() }) // no "Please enter a valid subscriber group number"
        enterRoom(next(manual))
    }

    @Test
    fun consentToTreatNotYetAcceptedIsShownBeforeTheComplaint() {
        val warning = tapRequestVisit("Noah Garcia", *camMic, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE)
        assertTrue(App.injectSymptomsViewModel().consentInfoAccepted(false).blockingGet()) // as Maria: not accepted yet
        val symptoms = chooseStateAndPractice(warning, "Sunrise Pediatrics") { consent ->
            until { consent.findViewById<View>(R.id.warningDialogMainView).visibility == View.VISIBLE ||
                shadowOf(consent).peekNextStartedActivity() != null }
            assertNull(shadowOf(consent).peekNextStartedActivity())
            assertTrue(Host.texts(consent).contains("Consent to Treat"))
            assertTrue(shadowOf(consent.findViewById<WebView>(R.id.txtText)).lastLoadDataWithBaseURL.data
                .contains("I consent to a telemedicine visit with the clinicians of Sunrise Pediatrics"))
            // Continue stays disabled until the agree switch is turned on.
            assertFalse(consent.findViewById<Button>(R.id.bContinue).isEnabled)
            click(consent, R.id.switchAgree)
            click(consent, R.id.bContinue)
        }
        assertEquals("Sunrise Pediatrics", visitOf(symptoms).practiceName)
    }

    @Test
    fun medicaidCardPhotoIsTakenUploadedShownAndRetaken() {
        // This practice offers a choice between card and Medicaid, so payment opens the selection
        // screen.
        val choice = payment(visitDetails(startVisit("River Valley Children's Clinic")))
        assertTrue(choice is PaymentSelectionActivity) // card or Medicaid
        click(choice, R.id.rdoMedicaid)
        click(choice, R.id.btnContinuePaymentSelection)
        val medicaid = next<MedicaidInformationActivity>(choice)
        val visitId = visitOf(medicaid).id
        val continueButton = medicaid.findViewById<View>(R.id.btnContinueMedicaidInformation)
        assertEquals(View.GONE, continueButton.visibility) // this practice needs the card photo
        // The capture button is tapped only once the camera provider's future is done.
        until { ProcessCameraProvider.getInstance(medicaid).isDone } // the camera is up, as the parent sees its preview
        Host.tick()
        click(medicaid, R.id.btnGetMedicaidCardImage)
        until { medicaid.findViewById<View>(R.id.imgMedicaidCard).visibility == View.VISIBLE }
        // Each capture uploads one photo. Retaking deletes it on the server, then hides the image
        // and the continue button again.
        assertEquals(1, StandInServer.photos(visitId).size)
        assertEquals(View.VISIBLE, continueButton.visibility)
        click(medicaid, R.id.btnRetakePhoto)
        until { StandInServer.photos(visitId).isEmpty() }
        assertEquals(View.GONE, medicaid.findViewById<View>(R.id.imgMedicaidCard).visibility)
        assertEquals(View.GONE, continueButton.visibility)
        click(medicaid, R.id.btnGetMedicaidCardImage)
        until { continueButton.visibility == View.VISIBLE }
        click(medicaid, R.id.btnContinueMedicaidInformation) // speed test, then the camera and microphone check
        enterRoom(next(medicaid))
        // After a retake and a continue, exactly one photo remains for the visit.
        assertEquals(1, StandInServer.photos(visitId).size)
    }

    @Test
    fun missingOrOutOfRangeWeightIsRefused() {
        val info = visitDetails(startVisit("Sunrise Pediatrics"))
        val visitId = visitOf(info).id
        val continueButton = info.findViewById<Button>(R.id.btnCall)
        assertFalse(continueButton.isEnabled)
        // The weight's input filter refuses a second decimal, so the still empty field stays
        // empty.
        weight(info).setText("18.55") // one decimal at most
        assertEquals("", weight(info).text.toString())
        // Each value enables continue, but submitting sets the field's error and starts no screen:
        // 0 is below the minimum of 1, and 800.5 is above 800. nextStartedActivity consumes the
        // intent, so each round checks afresh.
        for ((kg, message) in listOf("0" to "Minimum weight is 1", "800.5" to "Maximum weight is 800")) {
            weight(info).setText(kg)
            assertTrue(continueButton.isEnabled)
            click(info, R.id.btnCall)
            Host.settle(300)
            assertEquals(message, weight(info).error.toString())
            assertNull(shadowOf(info).nextStartedActivity)
        }
        val temp = info.findViewById<CustomCompoundOptionalEditText>(R.id.compoundCurrentTemp).editText
        weight(info).setText("18.5")
        temp.setText(".") // the temperature's input filter lets a lone point through
        assertEquals(".", temp.text.toString())
        click(info, R.id.btnCall)
        Host.settle(300)
        // The lone point passes the filter but is refused on submit against the temperature
        // minimum.
        assertEquals("Minimum temperature is 95.0", temp.error.toString())
        assertNull(shadowOf(info).nextStartedActivity)
        assertEquals(97, StandInServer.visitStatus(visitId)) // nothing sent
    }

    @Test
    fun visitDetailsTakeUpToThreePhotos() {
        val info = visitDetails(startVisit("Sunrise Pediatrics"))
        val visitId = visitOf(info).id
        // When an AppCompat dialog mentioning Camera appears, the negative button picks the
        // camera, and a 120 by 90 bitmap is returned under "data" as the camera app's thumbnail.
        // Any other dialog is left showing for the caller, which is how the fourth tap's limit
        // message is read.
        fun takePhoto() {
            click(info, R.id.txtAddPhoto)
            if (dialog() is androidx.appcompat.app.AlertDialog && dialogText().contains("Camera")) {
                press(DialogInterface.BUTTON_NEGATIVE) // Camera: the phone's camera app returns a thumbnail
                val capture = shadowOf(info).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
                shadowOf(info).receiveResult(capture.intent, Activity.RESULT_OK,
                    Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)))
            }
        }
        // withIndex pairs n = 0, 1, 2 with the delete links txtDel1 to txtDel3. Each photo shows
        // its own link, and the server count reaches n + 1.
        for ((n, delete) in listOf(R.id.txtDel1, R.id.txtDel2, R.id.txtDel3).withIndex()) {
            takePhoto()
            until { info.findViewById<View>(delete).visibility == View.VISIBLE } // shown with its delete link
            assertEquals(n + 1, StandInServer.photos(visitId).size)
        }
        takePhoto()
        assertEquals("You can upload up to 3 photos.", dialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        dialog()!!.dismiss()
        // The second photo's server entry is kept so the test can check it is the one removed.
        // After deleting it, the third slot hides as the remaining photos shift up.
        val second = StandInServer.photos(visitId)[1]
        click(info, R.id.txtDel2)
        until { info.findViewById<View>(R.id.txtDel3).visibility == View.GONE } // the others move up
        assertEquals(2, StandInServer.photos(visitId).size)
        assertFalse(StandInServer.photos(visitId).contains(second))
    }

    @Test
    fun invalidCardNumberIsRefused() {
        val card = payment(visitDetails(startVisit("Sunrise Pediatrics"))) as CurrentCardActivity
        until { card.findViewById<Button>(R.id.ccBtnCall).visibility == View.VISIBLE }
        click(card, R.id.bEditCreditCardInfo)
        // Fills every card field, submits, waits for the resulting dialog, and returns its text
        // after accepting it.
        fun save(number: String): String {
            card.findViewById<EditText>(R.id.ccName).setText("Maria Garcia")
            card.findViewById<EditText>(R.id.ccNumber).setText(number)
            card.findViewById<EditText>(R.id.ccCCV).setText("123")
            card.findViewById<EditText>(R.id.ccExpiration).setText("09/2031")
            card.findViewById<EditText>(R.id.ccBilling).setText("78701")
            click(card, R.id.ccBtnCall)
            until { dialog() != null }
            return dialogText().also { press(DialogInterface.BUTTON_POSITIVE) }
        }
        assertTrue(save("4242 4242").contains("Please enter a valid credit card number.")) // too short: not sent
        assertTrue(save("4242424242424241").contains("The credit card information is incorrect.")) // the server's check
        // Neither refused save starts another screen.
        assertNull(shadowOf(card).nextStartedActivity)
        // A valid save replaces the listed card with the new masked number.
        assertTrue(save("4000056655665556").contains("Credit card saved successfully."))
        until { Host.texts(card).contains("**** **** **** 5556") }
    }

    @Test
    fun cancelOnTheComplaintScreenCancelsTheVisit() {
        val symptoms = startVisit("Sunrise Pediatrics")
        val visitId = visitOf(symptoms).id
        click(symptoms, R.id.txtCancel)
        assertTrue(dialogText().contains("Are you sure you want to cancel this visit?"))
        press(DialogInterface.BUTTON_POSITIVE)
        until { symptoms.isFinishing }
        // Cancelling sets status 4 and takes the visit out of the waiting queue.
        assertEquals(4, StandInServer.visitStatus(visitId))
        assertFalse(StandInServer.waitingVisits().contains(visitId))
    }

    @Test
    fun withoutCameraAndMicrophoneTheVisitAsksForThemFirst() {
        val access = tapRequestVisit("Noah Garcia", Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE)
        assertTrue(access is AccessPermissionActivity)
        click(access, R.id.btnCall)
        // With camera and microphone missing, the tap opens AccessPermissionActivity, and its
        // button asks the system for exactly those two permissions.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(access).nextStartedActivity.action) // the system asks
        val request = shadowOf(access).lastRequestedPermission
        assertEquals(camMic.toList(), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*camMic)
        // Robolectric does not deliver the result on its own, so it is passed in directly; 0 is
        // PackageManager.PERMISSION_GRANTED for both permissions.
        access.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        val warning = next<WarningActivity>(access)
        // The warning screen receives the child's name as an extra.
        assertEquals("Noah Garcia", warning.intent.getStringExtra("name"))
        assertEquals("Sunrise Pediatrics", visitOf(chooseStateAndPractice(warning, "Sunrise Pediatrics")).practiceName)
    }

    @Test
    fun cancelOnEachLaterScreenCancelsTheVisit() {
        fun cancelOn(screen: Activity, cancel: Int) {
            // The visit is read from either extra key, since screens before and after the payment
            // step use different keys.
            val visit = (screen.intent.getSerializableExtra("VISIT") ?: screen.intent.getSerializableExtra("VISIT_ARGUMENT")) as Visit
            click(screen, cancel)
            assertTrue(dialogText().contains("Are you sure you want to cancel this visit?"))
            press(DialogInterface.BUTTON_POSITIVE)
            // Each round waits for the screen to finish and for status 4, then leaves its screens
            // so the next round's fresh sign-in starts with no old subscribers.
            until { screen.isFinishing && StandInServer.visitStatus(visit.id) == 4 }
            leaveScreens()
        }
        fun card() = (payment(visitDetails(startVisit("Sunrise Pediatrics"))) as CurrentCardActivity)
            .also { until { it.findViewById<Button>(R.id.ccBtnCall).visibility == View.VISIBLE } }
        fun medicaid() = payment(visitDetails(startVisit("Gulf Coast Kids Care", state = "Florida")))
        // Rounds cover the visit details, payment selection, card, Medicaid and manual Medicaid
        // screens, and the camera and microphone check reached from the card.
        cancelOn(visitDetails(startVisit("Sunrise Pediatrics")), R.id.txtCancel)
        cancelOn(payment(visitDetails(startVisit("River Valley Children's Clinic"))), R.id.txtCancelPaymentSelection)
        cancelOn(card(), R.id.txtCancelCC)
        cancelOn(medicaid(), R.id.txtCancelMedicaidInformation)
        cancelOn(medicaid().let { click(it, R.id.btnEnterInformationManually); next(it) }, R.id.txtCancelManualMedicaidInformation)
        // Continuing from the card screen opens the camera and microphone check, whose cancel is
        // llCancle.
        cancelOn(card().let { click(it, R.id.ccBtnCall); next(it) }, R.id.llCancle)
    }
}
