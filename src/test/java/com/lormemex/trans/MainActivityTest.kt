/*
 * Robolectric tests of the main screen against the local backend: that it opens on the home tab
 * and switches to the user tab and back even while home reloads its list, and that the
 * force-update dialog still opens its update address after the activity is recreated.
 */
package com.lormemex.trans

import android.os.Looper
import android.view.View
import com.lormemex.trans.dialog.ForceUpdateDialog
import com.lormemex.trans.fragment.HomeFragment
import com.lormemex.trans.fragment.UserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestSupport.useBackend()

    @Test
    fun startsOnHomeAndSwitchesTabs() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val tabBar = activity.findViewById<CustomTabBar>(R.id.customTabBar)
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        assertTrue(shown() is HomeFragment)
        assertTrue(activity.findViewById<View>(R.id.simultaneousCard).isShown)

        // Home reloads its list on every resume. Leaving the tab while that list is on its way to
        // the main thread must not size the list of a fragment that is already gone.
        controller.pause().resume()
        // Waits until the resume has posted work to the main looper, so the tab switch lands while
        // the list is still on its way.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        activity.findViewById<View>(R.id.userTab).performClick()
        TestSupport.waitUntil { shown() is UserFragment }
        assertTrue(activity.findViewById<View>(R.id.loggedOutContainer).isShown)

        activity.findViewById<View>(R.id.keyinTab).performClick()
        TestSupport.waitUntil { shown() is HomeFragment }
        // Going back to home selects the first tab.
        assertTrue(tabBar.getSelectedIndex() == 0)
    }

    @Test
    fun forceUpdateDialogStillOpensTheUpdateAfterRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ForceUpdateDialog.newInstance("https://example.com/update") {}.show(controller.get().supportFragmentManager, "forceUpdate")
        shadowOf(Looper.getMainLooper()).idle()
        // Recreation restores the dialog from the fragment manager, so its click must still reach
        // the address it was given.
        controller.recreate()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("forceUpdate") as ForceUpdateDialog
        dialog.requireView().findViewById<View>(R.id.confirmButton).performClick()
        // The confirm button starts an activity whose data is the update address.
        assertEquals("https://example.com/update", shadowOf(controller.get()).nextStartedActivity.dataString)
    }
}
