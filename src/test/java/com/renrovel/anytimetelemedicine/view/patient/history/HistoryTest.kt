/*
 * Tests the history tab after a password sign-in: the scheduled list, the paged visit history, a
 * visit's photo slider and file list, keeping state across activity recreation, and the rule on
 * when a scheduled visit can start. history() advances the clock until both lists hold their first
 * data and returns the home activity that every test works on. swipe builds a horizontal drag from
 * raw touch events to page the SliderView. The @Config screen size keeps both scheduled rows and
 * the history rows laid out, so their view holders exist.
 */
package com.renrovel.anytimetelemedicine.view.patient.history

import Host
import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.ShowHistoryFragment
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.ShowImageFragment1
import com.renrovel.anytimetelemedicine.view.patient.visit.SymptomsActivity
import com.smarteist.autoimageslider.SliderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The history tab's scheduled visits, paged visit history and a visit's photos and files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: two appointments leave room for the history below them
class HistoryTest {
    /** The phone's clock moves on, so the screen's delayed loads run. */
    private fun history(): PatientActivity {
        // The cast holds only if the sign-in lands on PatientActivity.
        val home = Host.signIn(Host.launch(), "maria.garcia@example.com", "Parent123") as PatientActivity
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_history
        // Each poll advances the clock, so delayed loads run. The wait passes once the history
        // shows its first page of 10 rows and the scheduled list shows 2.
        Host.waitUntil {
            Host.tick()
            // visitHistoryRecycler is read with ?. because the history tab's views may not exist
            // yet on the first polls.
            home.findViewById<RecyclerView>(R.id.visitHistoryRecycler)?.adapter?.itemCount == 10 &&
                home.findViewById<RecyclerView>(R.id.scheduledRecycler).adapter?.itemCount == 2
        }
        // Three more ticks let delayed work that is still queued run before the tests look at the
        // screen.
        repeat(3) { Host.tick() }
        return home
    }

    private fun swipe(view: SliderView, fromX: Float, toX: Float) {
        // All four events share the down time t. Their event times step 50 ms apart, from t to t +
        // 150.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50f, 0))
        // A drag from 300 to 20 passes the midpoint 160 here, at the fixed height 50. A drag to
        // the left moves the slider forward a page and a drag to the right moves it back.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 50f, 0))
    }

    @Test
    fun historyShowsFirstPageAndLoadsTheNextOnScroll() {
        val home = history()
        val visits = home.findViewById<RecyclerView>(R.id.visitHistoryRecycler)
        assertEquals("Lucas", visits.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txtPatient).text)
        visits.scrollToPosition(9)
        // Scrolling to row 9, the last of the first 10 rows, makes the list ask for the next page.
        // 12 rows means that page held 2 visits.
        Host.waitUntil { Host.tick(); visits.adapter?.itemCount == 12 }
        // the short page was the last: scrolling on asks for nothing more
        visits.scrollToPosition(0); Host.settle(100); visits.scrollToPosition(11)
        repeat(20) { Host.tick() }
        assertEquals(12, visits.adapter!!.itemCount)
    }

    @Test
    fun visitPhotosOpenAndPage() {
        val home = history()
        val visits = home.findViewById<RecyclerView>(R.id.visitHistoryRecycler)
        visits.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txtPhotoAndFiles).performClick()
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew) is ShowHistoryFragment }
        val shown = home.supportFragmentManager.findFragmentById(R.id.containerNew)!!.requireView()
        val slider = shown.findViewById<SliderView>(R.id.imageSlider)
        val files = shown.findViewById<TextView>(R.id.photosText1)
        // childCount and the "(2)" suffix on the files heading are waited on because both fill in
        // after the fragment opens.
        Host.waitUntil { slider.childCount == 1 && files.text.endsWith("(2)") }
        assertEquals("Photos (2)", shown.findViewById<TextView>(R.id.photosText2).text.toString())
        assertEquals("Files Requested From Patient (1)", shown.findViewById<TextView>(R.id.photosText).text.toString())
        assertEquals("Files Sent to Patient (2)", files.text.toString())

        swipe(slider, 300f, 20f)
        // A right-to-left swipe moves the slider from page 0 to page 1.
        assertEquals(1, slider.currentPagePosition)
        slider.getChildAt(0).findViewById<ImageView>(R.id.slider_image).performClick()
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew) is ShowImageFragment1 }
        Host.settle(200)
        val full = home.supportFragmentManager.findFragmentById(R.id.containerNew)!!.requireView()
            .findViewById<SliderView>(R.id.imageSlider)
        // The full-screen slider opens at the page chosen in the small one, which is 1.
        assertEquals(1, full.currentPagePosition)
        swipe(full, 20f, 300f)
        assertEquals(0, full.currentPagePosition)
        swipe(full, 20f, 300f)
        // A second left-to-right swipe leaves the page at 0, so the slider does not wrap back to
        // the last photo.
        assertEquals(0, full.currentPagePosition)
    }

    @Test
    fun turningThePhoneKeepsTheSignInAndTheOpenPhotosAndFiles() {
        var home = history()
        home.findViewById<RecyclerView>(R.id.visitHistoryRecycler).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.txtPhotoAndFiles).performClick()
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew) is ShowHistoryFragment }
        // Host.recreate returns the new activity instance. home is reassigned so later lookups use
        // the new screen.
        home = Host.recreate(home) as PatientActivity
        assertTrue(Prefs(home).loggedIn)
        val shown = (home.supportFragmentManager.findFragmentById(R.id.containerNew) as ShowHistoryFragment).requireView()
        val slider = shown.findViewById<SliderView>(R.id.imageSlider)
        Host.waitUntil { slider.childCount == 1 && shown.findViewById<TextView>(R.id.photosText1).text.endsWith("(2)") }
        assertEquals("Photos (2)", shown.findViewById<TextView>(R.id.photosText2).text.toString())

        // the full-screen photo, then a file's image, come back at the same place
        swipe(slider, 300f, 20f)
        slider.getChildAt(0).findViewById<ImageView>(R.id.slider_image).performClick()
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew) is ShowImageFragment1 }
        home = Host.recreate(home) as PatientActivity
        // After recreation the full-screen photo must come back on page 1, where the swipe above
        // left it.
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew)?.view?.findViewById<SliderView>(R.id.imageSlider)?.currentPagePosition == 1 }
        // Popping the back stack returns from the full-screen photo to the photos and files
        // fragment, whose file list is used next.
        home.supportFragmentManager.popBackStackImmediate()
        val files = home.supportFragmentManager.findFragmentById(R.id.containerNew)!!.requireView().findViewById<RecyclerView>(R.id.rvshowFile)
        Host.waitUntil { Host.tick(); files.findViewHolderForAdapterPosition(0) != null }
        files.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a file replaces the photos and files fragment. Its class is saved so the next
        // recreation can be checked against it.
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew) !is ShowHistoryFragment }
        val image = home.supportFragmentManager.findFragmentById(R.id.containerNew)!!.javaClass
        home = Host.recreate(home) as PatientActivity
        Host.waitUntil { home.supportFragmentManager.findFragmentById(R.id.containerNew)?.javaClass == image }
    }

    @Test
    fun startAppointmentOnlyFromThirtyMinutesBefore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val home = history()
        val scheduled = home.findViewById<RecyclerView>(R.id.scheduledRecycler)
        // Drains every intent started so far, so the assertNull below sees only what the tapped
        // button starts.
        while (shadowOf(home).nextStartedActivity != null) Unit

        // three days ahead: too early, a dialog tells from when the visit can start
        scheduled.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.buttonStartVisit).performClick()
        Host.settle(300)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.startsWith("We look forward to seeing you on"))
        // Too early to start means no screen is launched; only the dialog appears.
        assertNull(shadowOf(home).nextStartedActivity)

        // in twenty minutes: the visit is created and the complaint screen opens
        scheduled.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.buttonStartVisit).performClick()
        val symptoms = Host.next(home)
        assertTrue(symptoms is SymptomsActivity)
        val visit = symptoms.intent.getSerializableExtra("VISIT") as Visit
        // The Visit passed in the VISIT extra should have status 97 and point at appointment 1. An
        // id above zero shows the server created it.
        assertEquals(97, visit.statusId)
        assertEquals(1, visit.appointmentId)
        assertTrue(visit.id > 0)
    }
}
