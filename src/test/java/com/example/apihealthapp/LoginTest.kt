/*
 * Robolectric tests of the login screen against the backend. A valid admin login must store the
 * user in MisPreferencias and start DashboardActivity. An empty field or a wrong password must
 * leave the user on MainActivity with no session stored. login() builds a fresh MainActivity,
 * fills both fields and clicks btnLogin; the server reply arrives asynchronously, so the tests
 * wait with Host.waitUntil.
 */
package com.example.apihealthapp

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() = Host.start()

    private fun login(user: String, pass: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUser).setText(user)
        activity.findViewById<EditText>(R.id.etPass).setText(pass)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test fun loginStoresUserAndOpensDashboard() {
        val activity = login("admin", "admin123")
        // nextStartedActivity removes the intent from the queue, so its component is asserted
        // inside the wait, at the moment it first appears.
        Host.waitUntil("panel") { shadowOf(activity).nextStartedActivity?.also { i ->
            assertEquals(DashboardActivity::class.java.name, i.component?.className) } != null }
        val prefs = activity.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        assertEquals("admin", prefs.getString("MY_USERNAME", null))
        assertEquals("admin", prefs.getString("MY_ROLE", null))
        // Only a positive id is required; the exact value comes from the seed data.
        assertEquals(true, prefs.getInt("MY_USER_ID", 0) > 0)
        // La respuesta con los datos del usuario no va al log
        assertTrue(ShadowLog.getLogs().none { "\"role\"" in it.msg })
    }

    @Test fun emptyFieldOrWrongPasswordStaysOnLogin() {
        val empty = login("admin", "")
        // This is asserted without waiting, so the empty-field check must toast before any request
        // is sent.
        assertEquals("Ingresa usuario y contraseña", ShadowToast.getTextOfLatestToast())
        val wrong = login("admin", "mala")
        // The wait ends once the toast differs from the empty-field message. The new toast is the
        // backend's error text for bad credentials.
        Host.waitUntil("mensaje del servidor") { ShadowToast.getTextOfLatestToast() != "Ingresa usuario y contraseña" }
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)
        assertNull(shadowOf(wrong).nextStartedActivity)
        // No stored role shows that the failed login wrote no session.
        assertNull(wrong.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("MY_ROLE", null))
    }
}
