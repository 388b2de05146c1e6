/*
 * Robolectric tests of the practice tab on the patient home screen. Each test first calls
 * providersTab, which signs the seeded parent in, switches the bottom navigation to the providers
 * tab and waits until the practice list is ready. The tests then drive that list and the screens
 * it opens: adding a practice by its code, removing one after a confirmation, searching for a code
 * that matches nothing, and dialing a practice or opening its details. The names, row and search
 * helpers read rows or start a search without each test repeating the lookups.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers

import Host
import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.children.fragment.ChildrenListFragmentNew
import com.renrovel.anytimetelemedicine.view.patient.providers.adapter.ProviderRecyclerViewAdapter
import com.renrovel.anytimetelemedicine.view.patient.providers.fragment.ProviderListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The parent's practices from the home tab nav_providers. */
@RunWith(RobolectricTestRunner::class)
class ProviderListTest {
    /**
     * The wait for two children assumes the seeded account starts with exactly two practices;
     * later counts in the tests build on that: three after an add, one after a removal.
     */
    private fun providersTab(): Pair<PatientActivity, RecyclerView> {
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_providers
        // The fragment swap is not assumed to be immediate, so the list is looked up only once the
        // container holds the providers fragment.
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.frag_container) is ProviderListFragment }
        val list = home.supportFragmentManager.findFragmentById(R.id.frag_container)!!.requireView().findViewById<RecyclerView>(R.id.list)
        Host.waitUntil { list.childCount == 2 }
        return home to list
    }

    /** The practices listed, also those below the screen's end. */
    private fun names(list: RecyclerView): List<String> {
        val adapter = list.adapter as ProviderRecyclerViewAdapter
        // A fresh holder is bound for every adapter position instead of reading the RecyclerView's
        // children, because children exist only for rows that are laid out. With three items,
        // positions 0, 1 and 2 each get their own holder, and each holder's txtProvider text is
        // read. View type 0 is passed for every position.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.txtProvider.text.toString() }
    }

    /**
     * Only attached children are searched, so the named practice must be laid out; `first` throws
     * NoSuchElementException when no row carries that exact name.
     */
    private fun row(list: RecyclerView, name: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.txtProvider).text == name }

    /**
     * Waits for the result list's adapter before typing the code. Returns the list so the caller
     * can wait on its contents.
     */
    private fun search(add: android.app.Activity, code: String): RecyclerView {
        val results = add.findViewById<RecyclerView>(R.id.searchPracticeRecycler)
        Host.waitUntil { results.adapter != null }
        add.findViewById<EditText>(R.id.editSearchPractice).setText(code)
        return results
    }

    @Test
    fun addPracticeByCodeThenRequestVisit() {
        val (home, list) = providersTab()
        // The seeded practices, in the order the adapter holds them.
        assertEquals(listOf("Sunrise Pediatrics", "River Valley Children's Clinic"), names(list))
        home.findViewById<View>(R.id.buttonAddNewProvider).performClick()
        val add = Host.next(home)
        val results = search(add, "PINES9")
        Host.waitUntil { results.childCount == 1 }
        val found = results.getChildAt(0)
        assertEquals("Pine Hills Family Health", found.findViewById<TextView>(R.id.practiceContentName).text)
        found.performClick()
        // The latest alert dialog is the confirmation raised by tapping the search result; its
        // text must name the practice.
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(Host.texts(confirm.window!!.decorView).any { it.contains("Pine Hills Family Health") })
        // -1 is DialogInterface.BUTTON_POSITIVE. Accepting marks the result row's checkbox once
        // the add has gone through.
        confirm.getButton(-1).performClick()
        Host.waitUntil { results.getChildAt(0)?.findViewById<CheckBox>(R.id.addPracticeCheckbox)?.isChecked == true }
        add.findViewById<View>(R.id.bClose).performClick()
        assertTrue(add.isFinishing)
        Host.back(home)
        // Back on the home screen the list should refresh from two practices to three.
        Host.waitUntil { list.adapter?.itemCount == 3 }
        assertTrue(names(list).contains("Pine Hills Family Health"))

        // bStartVisit on the practice tab leads to the children list and moves the bottom
        // navigation to nav_profile.
        home.findViewById<View>(R.id.bStartVisit).performClick()
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.frag_container) is ChildrenListFragmentNew }
        assertEquals(R.id.nav_profile, home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun removePracticeAfterConfirmation() {
        val (_, list) = providersTab()
        row(list, "River Valley Children's Clinic").findViewById<View>(R.id.btnRemoveProvider).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(Host.texts(confirm.window!!.decorView).any { it.contains("remove River Valley Children's Clinic from your practices") })
        // -2 is DialogInterface.BUTTON_NEGATIVE. After a short settle the count must still be 2,
        // which shows that cancelling removes nothing; the second tap is then confirmed and must
        // remove the practice.
        confirm.getButton(-2).performClick()
        Host.settle(300)
        assertEquals(2, list.adapter!!.itemCount)
        row(list, "River Valley Children's Clinic").findViewById<View>(R.id.btnRemoveProvider).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        Host.waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Sunrise Pediatrics"), names(list))
    }

    @Test
    fun codeThatFindsNothing() {
        val (home, _) = providersTab()
        // lblAdd is a second way onto the same add screen that buttonAddNewProvider opens.
        home.findViewById<View>(R.id.lblAdd).performClick()
        val add = Host.next(home)
        val results = search(add, "NOPE42")
        val title = add.findViewById<TextView>(R.id.searchPracticeTitle)
        Host.waitUntil { title.text == "Practice not found." }
        assertEquals(0, results.adapter!!.itemCount)
        // With no match, the secondary title is hidden and the list holds no items.
        assertEquals(View.GONE, add.findViewById<View>(R.id.searchPracticeTitle1).visibility)
    }

    @Test
    fun phoneTapDialsAndDetailsShowThePractice() {
        val (home, list) = providersTab()
        val phone = row(list, "Sunrise Pediatrics").findViewById<TextView>(R.id.txtProviderContactNumber)
        phone.performClick()
        // Without CALL_PHONE the first tap only requests the permission, and Robolectric records
        // that request as a started activity with the REQUEST_PERMISSIONS action. Once the
        // permission is granted, the same tap starts ACTION_CALL with a tel: URI built from the
        // row's number.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        phone.performClick()
        val call = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:5125550100", call.dataString)

        row(list, "Sunrise Pediatrics").findViewById<View>(R.id.editProviderButton).performClick()
        val details = Host.next(home)
        assertTrue(details is EditProviderActivity)
        val texts = Host.texts(details)
        // The full list of visible texts serves as the failure message, so a mismatch shows what
        // the details screen actually showed.
        assertTrue(texts.toString(), texts.containsAll(listOf("Every day: open 24 hours", "Dr. Sarah Chen, MD")))
        details.findViewById<View>(R.id.txtProviderContactNumber).performClick()
        assertEquals("tel:5125550100", shadowOf(details).nextStartedActivity.dataString)
        // btnEditProvider closes the details screen.
        details.findViewById<View>(R.id.btnEditProvider).performClick()
        assertTrue(details.isFinishing)
    }
}
