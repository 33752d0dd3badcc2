/*
 * Robolectric tests of the Bluetooth path from a simulated hive (HiveDevice) into the app. They
 * cover scanning and connecting from the sync screen, telemetry reaching home, photos uploaded for
 * analysis, reports turned into PDFs, and the START/END framing inside ApiHealthGattCallback.
 * setUp grants the Bluetooth and location permissions, stores maria's session, builds
 * DashboardActivity and clicks cardCenterContainer, so each test begins there with hive bound to
 * that activity. Work that the app posts with a delay is awaited through waitFor, which advances
 * the main looper by 100 ms before each check of its condition.
 */
package com.example.apihealthapp

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.HiveDevice
import stubs.Host
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HiveTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DashboardActivity
    private lateinit var hive: HiveDevice

    @Before fun setUp() {
        Host.start()
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the permissions introduced in API 31;
        // syncScansOnAndroid11WithLegacyPermissions replaces them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
            .putInt("MY_USER_ID", 2).putString("MY_USERNAME", "maria").putString("MY_ROLE", "apicultor").commit()
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        hive = HiveDevice(activity)
        view(R.id.cardCenterContainer).performClick()
        // idle() runs the work posted by the click before any test step.
        shadowOf(getMainLooper()).idle()
    }

    // Espera avanzando el reloj del hilo principal (los ACK de la app van con retardo)
    private fun waitFor(what: String, condition: () -> Boolean) =
        Host.waitUntil(what) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Escanea desde la pantalla de sincronizar; la colmena se anuncia si está. */
    private fun scan(present: Boolean) {
        view(R.id.btnScan).performClick()
        // The hive advertises only after the click has started the scan. idle() then delivers the
        // result and whatever the app posts in response.
        if (present) hive.advertise()
        shadowOf(getMainLooper()).idle()
    }

    @Test fun syncFindsHiveAndTelemetryReachesHome() {
        scan(present = false)
        // After 9 s the scan is still running, and one second later it has given up. This pins the
        // scan timeout between 9 and 10 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals("🐝 Buscando colmena...", text(R.id.tvStatus))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("❌ No se encontró la colmena.", text(R.id.tvStatus))

        scan(present = true)
        assertEquals("👑 Conectando...", text(R.id.tvStatus))
        // Both toasts must already have been shown during scan's idle(), without any extra clock
        // time.
        assertTrue(ShadowToast.showedToast("Conectado") && ShadowToast.showedToast("Sincronización completa"))
        hive.sendTelemetry(24.5, 61.0)
        // Telemetry received on the sync screen must show on home after btnProfileSync is clicked,
        // with one decimal place.
        view(R.id.btnProfileSync).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("24.5 °C", text(R.id.tvTemp))
        assertEquals("61.0 %", text(R.id.tvHum))
    }

    @Test fun syncScansOnAndroid11WithLegacyPermissions() {
        // SDK_INT is set to R (API 30), BLUETOOTH_SCAN is denied, and only the older BLUETOOTH and
        // BLUETOOTH_ADMIN are granted. A scan that still reaches Conectando therefore does not
        // depend on the API 31 permission at this level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        // Leaving and reopening the sync screen makes it start again under the changed SDK level
        // and permissions.
        view(R.id.btnProfileSync).performClick(); shadowOf(getMainLooper()).idle()
        view(R.id.cardCenterContainer).performClick(); shadowOf(getMainLooper()).idle()
        scan(present = true)
        assertEquals("👑 Conectando...", text(R.id.tvStatus))
    }

    @Test fun photoFromHiveIsAnalysedByServer() {
        scan(present = true)
        hive.sendTelemetry(24.5, 61.0)
        // 1300 bytes with values cycling through 0..255, with the ASCII bytes END written at
        // offset 700. The transfer must end only on an END packet, not on END inside the data, and
        // the saved file must match byte for byte.
        val jpeg = ByteArray(1300) { it.toByte() }.also { "END".toByteArray().copyInto(it, 700) } // END dentro de los datos
        hive.sendPhoto(1, jpeg)
        waitFor("diagnóstico") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // single() requires exactly one file in Pictures.
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertArrayEquals(jpeg, photo.readBytes())
        val dialog = ShadowDialog.getLatestDialog()
        val body = dialog.findViewById<TextView>(R.id.tvDiagnosisBody).text.toString()
        // The device address is the colmena_id that the backend puts before its analysis. 24.5 °C
        // and 61.0 % are inside the ideal ranges, giving correcta and risk bajo.
        assertTrue(body, body.startsWith("Colmena ${hive.device.address}: Temperatura 24.5 °C (correcta"))
        assertEquals("Riesgo: bajo", dialog.findViewById<TextView>(R.id.tvRiskBadge).text.toString())
    }

    @Test fun reportFromHiveBecomesPdf() {
        scan(present = true)
        hive.sendReport(3, 24.1, 58.3)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The filter is applied again on every call, so waitFor sees the PDF as soon as it exists.
        val pdfs = { downloads.listFiles { f -> f.name.matches(Regex("ApiHealth_Reporte_\\d+\\.pdf")) }!! }
        waitFor("PDF") { pdfs().isNotEmpty() }
        // ISO-8859-1 turns each byte into one character, so the raw PDF can be searched for its
        // text operands.
        val pdf = pdfs().single().readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(24.1 °C)") && pdf.contains("(58.3 %)"))
    }

    @Test fun repeatedStartOnlyAcksAndEndHandsOnOnce() {
        val got = mutableListOf<String>()
        // The callback runs without any activity. The second constructor argument is an empty
        // lambda, and the third collects every message the callback hands on.
        hive.device.connectGatt(app, false, ApiHealthGattCallback(app, {}, { got += it }))
        shadowOf(getMainLooper()).idle()
        val start = "START:IMG_7.jpg".toByteArray()
        // A repeated START during a transfer must not restart it. Here "abc" and "def" arrive on
        // either side of the third START, must be joined into "abcdef", and must produce a single
        // file.
        hive.send(start, start, "abc".toByteArray(), start, "def".toByteArray(), "END".toByteArray())
        waitFor("foto") { got.size == 1 }
        assertEquals("abcdef", File(got[0].removePrefix("FILE_SAVED:")).readText())
        assertEquals(1, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.list()!!.size)
        hive.send("END".toByteArray()) // un END suelto, fuera de transferencia, no entrega nada

        val report = "START:REPORTE.TXT".toByteArray()
        // The same rule applies to a report. The JSON split across packets is reassembled and
        // handed on as one REPORT_DATA string.
        hive.send(report, report, "{\"ciclo\": 3,".toByteArray(), report, " \"temp\": 24.1}".toByteArray(), "END".toByteArray())
        waitFor("reporte") { got.size == 2 }
        // The extra second of clock time lets any late second delivery arrive before got is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("REPORT_DATA:{\"ciclo\": 3, \"temp\": 24.1}"), got.drop(1))
    }
}
