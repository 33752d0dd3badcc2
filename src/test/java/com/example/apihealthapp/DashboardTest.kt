/*
 * Robolectric tests for DashboardActivity's screen switching. Each test saves a session with a
 * chosen role, builds the activity, taps a control and checks which fragment sits in the
 * container. shown idles the main looper first, because fragment transactions are committed later
 * on the main thread. The sync test also checks that both bars are hidden while the sync screen is
 * shown and visible again after leaving it.
 */
package com.example.apihealthapp

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before fun setUp() = Host.start()

    private fun open(role: String): DashboardActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
            .putInt("MY_USER_ID", 3).putString("MY_USERNAME", "juan").putString("MY_ROLE", role).commit()
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private fun DashboardActivity.shown(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    @Test fun navigationShowsEachScreen() {
        val activity = open("general")
        assertTrue(activity.shown() is Fragment_dashboard)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // nav_dashboard comes last, which checks that the dashboard can be reached again after the
        // other screens.
        mapOf(R.id.nav_edu to EduFragment::class.java, R.id.nav_forum to ForumFragment::class.java,
            R.id.nav_live_chat to ChatLiveFragment::class.java, R.id.nav_dashboard to Fragment_dashboard::class.java
        ).forEach { (item, screen) ->
            nav.selectedItemId = item
            // Classes are compared exactly, so a subclass of the expected fragment would fail.
            assertEquals(screen, activity.shown()?.javaClass)
        }
        activity.findViewById<View>(R.id.btnNavMarket).performClick()
        assertTrue(activity.shown() is PlanesFragment)
        // For the "general" role the admin button is not even laid out.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnAdminMode).visibility)
    }

    @Test fun adminControlOnlyForAdmins() {
        val activity = open("admin")
        val btnAdmin = activity.findViewById<View>(R.id.btnAdminMode)
        assertEquals(View.VISIBLE, btnAdmin.visibility)
        btnAdmin.performClick()
        assertTrue(activity.shown() is AdminFragment)
    }

    @Test fun syncScreenHidesBarsUntilItLeaves() {
        val activity = open("general")
        // Tapping the dashboard's center card is the way into the sync screen.
        activity.shown()!!.requireView().findViewById<View>(R.id.cardCenterContainer).performClick()
        val sync = activity.shown()
        assertTrue(sync is SyncFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topNavbar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
        // The profile button on the sync screen is expected to bring back the dashboard and both
        // bars.
        sync!!.requireView().findViewById<View>(R.id.btnProfileSync).performClick()
        assertTrue(activity.shown() is Fragment_dashboard)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.topNavbar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    }
}
