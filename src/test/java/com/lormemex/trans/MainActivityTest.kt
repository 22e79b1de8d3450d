package com.lormemex.trans

import android.view.View
import com.lormemex.trans.fragment.HomeFragment
import com.lormemex.trans.fragment.UserFragment
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestSupport.useBackend()

    @Test
    fun startsOnHomeAndSwitchesTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabBar = activity.findViewById<CustomTabBar>(R.id.customTabBar)
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        assertTrue(shown() is HomeFragment)
        assertTrue(activity.findViewById<View>(R.id.simultaneousCard).isShown)

        activity.findViewById<View>(R.id.userTab).performClick()
        TestSupport.waitUntil { shown() is UserFragment }
        assertTrue(activity.findViewById<View>(R.id.loggedOutContainer).isShown)

        activity.findViewById<View>(R.id.keyinTab).performClick()
        TestSupport.waitUntil { shown() is HomeFragment }
        assertTrue(tabBar.getSelectedIndex() == 0)
    }
}
