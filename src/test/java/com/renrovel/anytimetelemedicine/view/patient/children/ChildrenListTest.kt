/*
 * Drives the children tab of the patient home screen end to end under Robolectric. Each test signs
 * in, switches the bottom navigation to the profile tab and waits for the first 20 children. The
 * helpers share one flow: homeList or reopenList returns the list, scrollToEnd pulls later pages,
 * editScreen opens the add or edit form, and save presses save and waits for the form to close or
 * for a fresh dialog. message reads whatever dialog save left behind, so it must be called after
 * save.
 */
package com.renrovel.anytimetelemedicine.view.patient.children

import Host
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextDateOfBirthRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextFristNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditTextLastNameRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundGenderSpinnerRequired
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundSpinnerRequired
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.LocalDate
import java.time.LocalDateTime

/** The home tab's paged list of children, adding and editing a child. */
@RunWith(RobolectricTestRunner::class)
class ChildrenListTest {
    /** The phone's clock moves on, so the screen's delayed loads run. */
    private fun homeList(): Pair<PatientActivity, RecyclerView> {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_profile
        // The wait ends only when the adapter holds exactly 20 rows, which is the first page. The
        // condition ticks the clock each time it is checked, so every poll also moves pending work
        // forward.
        Host.waitUntil { Host.tick(); home.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 20 }
        // Three more ticks let layout and any follow-up posts finish after the page is bound.
        repeat(3) { Host.tick() }
        return home to home.findViewById(R.id.list)
    }

    /** Leaves the tab and comes back to it, so the list loads again from the server. */
    private fun reopenList(home: PatientActivity): RecyclerView {
        val nav = home.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.nav_history
        // The 300 ms settle lets the first tab switch complete before switching back.
        Host.settle(300)
        nav.selectedItemId = R.id.nav_profile
        Host.waitUntil { Host.tick(); home.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 20 }
        repeat(3) { Host.tick() }
        return home.findViewById(R.id.list)
    }

    private fun scrollToEnd(list: RecyclerView, total: Int) {
        // Scrolling to the last loaded row requests the next page. The wait then holds until the
        // adapter reaches total, for example 22 for a 20-row first page plus a 2-row second page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Host.waitUntil { Host.tick(); list.adapter?.itemCount == total }
        // The second scroll brings the newly appended rows into view so their holders are bound
        // and their text can be read.
        list.scrollToPosition(total - 1)
        repeat(3) { Host.tick() }
    }

    private fun editScreen(home: PatientActivity, open: () -> Unit): EditPatientActivity {
        open()
        // Host.next must follow the click that started the form. The cast fails if some other
        // screen opened.
        val edit = Host.next(home) as EditPatientActivity
        // The relationship spinner gets its six choices after the screen opens. Tests select
        // positions 1 and 5 by index, so they must wait for all six.
        Host.waitUntil { edit.findViewById<CustomCompoundSpinnerRequired>(R.id.compoundRelationship).spinner.adapter?.count == 6 }
        return edit
    }

    private fun message() =
        ShadowDialog.getLatestDialog().let { it.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: it.toString() }

    private fun save(edit: EditPatientActivity) {
        // Keeping the previous dialog lets the wait below tell a new dialog from one left over by
        // an earlier save. Identity is compared, not equality.
        val before = ShadowDialog.getLatestDialog()
        edit.findViewById<Button>(R.id.bSave).performClick()
        // Either outcome ends the wait. isFinishing means the save succeeded and closed the form.
        // A new showing dialog means the save was refused.
        Host.waitUntil { edit.isFinishing || ShadowDialog.getLatestDialog()?.let { it !== before && it.isShowing } == true }
    }

    @Test
    fun listShowsFirstPageAndLoadsTheSecondOnScroll() {
        val (home, list) = homeList()
        // One child from the first page is listed and one from the second is not, which shows that
        // only 20 rows were loaded.
        assertTrue(Host.texts(list).contains("Lucas Garcia"))
        assertFalse(Host.texts(list).contains("Mateo Garcia"))
        // the seed's appointment in 20 minutes shows among today's (unless those minutes cross midnight)
        val today = LocalDate.now() == LocalDateTime.now().plusMinutes(20).toLocalDate()
        assertEquals(if (today) View.VISIBLE else View.GONE, home.findViewById<View>(R.id.llToDays).visibility)
        // 22 is the full count: the 20-row first page plus a 2-row last page.
        scrollToEnd(list, 22)
        assertTrue(Host.texts(list).contains("Mateo Garcia"))
        // a short page ends paging: scrolling again asks for nothing more
        list.scrollToPosition(0); Host.settle(100); list.scrollToPosition(21)
        repeat(20) { Host.tick() }
        // Twenty ticks give any stray page request time to answer, yet the count must still be 22.
        assertEquals(22, list.adapter!!.itemCount)

        // the help menu's support hours
        home.findViewById<ImageView>(R.id.ivInfo).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu's click listener is invoked directly through the shadow with the support-hours
        // item. That should show an alert with the live-support title.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.supportHours))
        assertEquals("Anytime Live Support", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun addChildAndSeeItListed() {
        val (home, _) = homeList()
        val add = editScreen(home) { home.findViewById<Button>(R.id.buttonAddNewChild).performClick() }
        add.findViewById<CustomCompoundEditTextFristNameRequired>(R.id.compoundFirstName).editText.setText("Valentina")
        add.findViewById<CustomCompoundEditTextLastNameRequired>(R.id.compoundLastName).editText.setText("Garcia")
        val dob = add.findViewById<CustomCompoundEditTextDateOfBirthRequired>(R.id.compoundDob).editText
        dob.setText("02/30/2020") // no such day
        // Gender and relationship are chosen by adapter position, which only works because
        // editScreen waited for the relationship list to fill.
        add.findViewById<CustomCompoundGenderSpinnerRequired>(R.id.compoundGender).spinner.setSelection(2)
        add.findViewById<CustomCompoundSpinnerRequired>(R.id.compoundRelationship).spinner.setSelection(1)
        save(add)
        assertFalse(add.isFinishing)
        assertEquals("Invalid date.", message())
        // The invalid-date dialog is dismissed, and the form stays open with its other fields
        // kept, so only the date needs retyping.
        ShadowDialog.getLatestDialog().dismiss()
        dob.setText("03/14/2024")
        save(add)
        // If the form did not close, the text of any dialog becomes the assertion's failure
        // message, showing why the save was refused.
        assertTrue(ShadowDialog.getLatestDialog()?.let { message() } ?: "", add.isFinishing)

        val list = reopenList(home)
        // 23 is the earlier 22 plus the added child, who shows up once the last page is loaded.
        scrollToEnd(list, 23)
        assertTrue(Host.texts(list).contains("Valentina Garcia"))
    }

    @Test
    fun editChild() {
        val (home, list) = homeList()
        val edit = editScreen(home) {
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.editPatientButton).performClick()
        }
        val first = edit.findViewById<CustomCompoundEditTextFristNameRequired>(R.id.compoundFirstName).editText
        // The form is filled from the first row's child: the name, the date as MM/dd/yyyy, gender
        // at spinner position 1 and the relationship by its label.
        assertEquals("Lucas", first.text.toString())
        assertEquals("03/04/2016", edit.findViewById<CustomCompoundEditTextDateOfBirthRequired>(R.id.compoundDob).editText.text.toString())
        assertEquals(1, edit.findViewById<CustomCompoundGenderSpinnerRequired>(R.id.compoundGender).spinner.selectedItemPosition)
        assertEquals("Mother", edit.findViewById<CustomCompoundSpinnerRequired>(R.id.compoundRelationship).spinner.selectedItem)
        first.setText("Lukas")
        save(edit)
        assertTrue(ShadowDialog.getLatestDialog()?.let { message() } ?: "", edit.isFinishing)

        val again = reopenList(home)
        // The new name must show and the old one be gone, so the edit replaced the record instead
        // of adding one.
        assertTrue(Host.texts(again).contains("Lukas Garcia"))
        assertFalse(Host.texts(again).contains("Lucas Garcia"))
    }

    @Test
    fun requiredFieldsLeftEmptyAreNamedAndNothingIsSaved() {
        val (home, _) = homeList()
        val add = editScreen(home) { home.findViewById<Button>(R.id.buttonAddNewChild).performClick() }
        add.findViewById<CustomCompoundEditTextLastNameRequired>(R.id.compoundLastName).editText.setText("Garcia")
        add.findViewById<CustomCompoundEditTextDateOfBirthRequired>(R.id.compoundDob).editText.setText("03/14/2024")
        add.findViewById<CustomCompoundGenderSpinnerRequired>(R.id.compoundGender).spinner.setSelection(1)
        save(add)
        // Validation reports one missing field at a time, the first name before the relationship.
        assertEquals("Please enter a valid first name.", message())

        add.findViewById<CustomCompoundEditTextFristNameRequired>(R.id.compoundFirstName).editText.setText("Valentina")
        ShadowDialog.getLatestDialog().dismiss()
        save(add)
        assertEquals("Select a relationship", message())

        // "Other" asks for the relationship in words
        add.findViewById<CustomCompoundSpinnerRequired>(R.id.compoundRelationship).spinner.setSelection(5)
        ShadowDialog.getLatestDialog().dismiss()
        save(add)
        // With Other chosen but its text left empty, the save is still refused and the form stays
        // open.
        assertEquals("This field is required.", message())
        assertFalse(add.isFinishing)

        val list = reopenList(home)
        // The total stays 22, because none of the refused saves created a child.
        scrollToEnd(list, 22)
        assertFalse(Host.texts(list).contains("Valentina Garcia"))
    }
}
