/*
 * Robolectric tests that drive the dashboard's secondary screens (the statistical PDF, the report
 * list, the photo gallery, the automatic analysis and the web report) against the in-process
 * backend. Each test starts from home(), which saves maria's session (id 2, role apicultor) in
 * MisPreferencias and then builds DashboardActivity. open() clicks a dashboard button and builds
 * whatever activity that click started. setUp calls Host.start() and reloads the backend seed with
 * BackendServer.reset(), so every test begins with no stored readings. PDF contents are checked
 * through the text operands that texts() extracts, and server-side readings are created through
 * BeeService.analyzeHive in storeReading().
 */
package com.example.apihealthapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URL
import java.nio.charset.Charset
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
import stubs.BackendServer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class HiveScreensTest {
    @Before fun setUp() { Host.start(); BackendServer.reset() }

    // Inicio de maria (id 2), como tras el login
    private fun home(): DashboardActivity {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the session is stored before the activity is built on
        // the next line.
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
            .putInt("MY_USER_ID", 2).putString("MY_USERNAME", "maria").putString("MY_ROLE", "apicultor").commit()
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    // Toca un botón del inicio y abre la actividad que lanza
    private inline fun <reified T : Activity> open(home: Activity, button: Int): T {
        home.findViewById<View>(button).performClick()
        // The click must have started exactly T. nextStartedActivity removes that intent from the
        // shadow's queue, and the same intent is passed to buildActivity so T receives its extras;
        // webReportLoadsUserPage reads USER_ID from them.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun rows(list: RecyclerView): List<View> {
        // RecyclerView only creates child views during layout, so without this measure and layout
        // pass childCount stays 0. measure(0, 0) is an unspecified spec, and the fixed 1080x1920
        // box decides which rows get laid out and returned.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    // Informe que PdfGenerator acaba de guardar (su nombre sale en el aviso) y sus textos
    private fun lastReport(): File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        ShadowToast.getTextOfLatestToast().toString().removePrefix("PDF Guardado: "))

    /**
     * Reads the bytes as windows-1252, one character per byte, and collects every literal string
     * drawn with Tj, in file order. The pattern allows escaped characters inside the parentheses,
     * and the replace then drops each backslash, so (a\)b) Tj yields a)b.
     */
    private fun texts(pdf: File) = Regex("""\(((?:\\.|[^\\)])*)\) Tj""").findAll(String(pdf.readBytes(), Charset.forName("windows-1252")))
        .map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()

    // Una lectura de la colmena de maria subida con su foto, como tras FILE_SAVED
    private fun storeReading(home: Activity, temp: Double, hum: Double) {
        val photo = File(home.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Either callback sets saved, so the wait ends on success or on error alike. A failed
        // upload does not stop the test here; it only surfaces in the later assertions.
        var saved: String? = null
        // The 2 is the same user id that home() stores, and the backend files each reading under
        // the user id it receives. The later analysis and the web report filter readings by that
        // id.
        BeeService.analyzeHive(photo.path, temp, hum, 2, "AA:BB", object : BeeAnalysisCallback {
            override fun onSuccess(diagnosis: String, risk: String, count: Int) { saved = diagnosis }
            override fun onError(error: String) { saved = error }
        })
        Host.waitUntil("lectura guardada") { saved != null }
    }

    @Test fun reportIsListedAndOpensThroughFileProvider() {
        val home = home()
        // Cycle 3 at 24.1 °C and 58.3 %. lastReport() takes the file name from the latest toast,
        // so no other toast may appear between this call and the next line.
        PdfGenerator.createStatisticalReport(home, 3, 24.1, 58.3)
        val pdf = lastReport()
        assertTrue(pdf.name.matches(Regex("ApiHealth_Reporte_\\d+\\.pdf")) && texts(pdf).containsAll(listOf("24.1 °C", "58.3 %")))
        val reports = open<FullReportsActivity>(home, R.id.btnViewAllReports)
        // single() fails if the list shows any row besides the report just written.
        val row = rows(reports.findViewById(R.id.recyclerFullReports)).single()
        assertEquals(pdf.name, row.findViewById<TextView>(R.id.tvReportTitle).text.toString())
        row.performClick()
        // The row click starts a chooser that wraps an ACTION_VIEW intent for application/pdf.
        val chooser = shadowOf(reports).nextStartedActivity
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, "application/pdf"), listOf(chooser.action, view.action, view.type))
        // The expected URI fixes both the provider authority and the descargas path name. Renaming
        // either in the FileProvider setup breaks this assertion.
        assertEquals("content://com.example.apihealthapp.provider/descargas/${pdf.name}", view.data.toString())
    }

    @Test fun reportShowsBandsAndAdvice() {
        val home = home()
        val atencion = "Atención: Las condiciones ambientales actuales limitan la actividad (Polinización < 40%)."
        val regular = listOf("Condiciones Regulares (Polinización estimada 50-75%).", "Los parámetros están estables pero podrían mejorar.")
        // Each case maps (temperature, humidity) to the expected temperature band, the humidity
        // band, and every string after the diagnosis heading. Neighbouring pairs pin the band
        // edges: 30.0 °C is still EXCELENTE while 30.1 °C is ALERTA, and 16.0 °C is MEDIA while
        // 15.9 °C is POBRE. The last case expects the warning with no bullet line, because a high
        // temperature with normal humidity adds no advice.
        val cases = mapOf(
            (23.0 to 70.0) to listOf("EXCELENTE", "EXCELENTE", "¡Condiciones ideales! Se espera una tasa de polinización del 80-95%.",
                "Recomendación: Mantener monitoreo pasivo, la colmena está productiva."),
            (30.0 to 80.0) to listOf("EXCELENTE", "MEDIA") + regular,
            (16.0 to 40.0) to listOf("MEDIA", "MEDIA") + regular,
            (30.1 to 80.1) to listOf("ALERTA", "HÚMEDO", atencion, "• Humedad alta (80.1%): Verifique ventilación para evitar hongos."),
            (15.9 to 50.0) to listOf("POBRE", "EXCELENTE", atencion, "• Temperatura baja (15.9°C): Considere reducir espacio o aislar."),
            (9.9 to 39.9) to listOf("CRÍTICO", "SECO", atencion, "• Temperatura baja (9.9°C): Considere reducir espacio o aislar."),
            (9.9 to 60.0) to listOf("CRÍTICO", "EXCELENTE", atencion, "• Temperatura baja (9.9°C): Considere reducir espacio o aislar."),
            (30.1 to 60.0) to listOf("ALERTA", "EXCELENTE", atencion))
        for ((values, expected) in cases) {
            PdfGenerator.createStatisticalReport(home, 3, values.first, values.second)
            val t = texts(lastReport())
            // Each band is read two strings after its label, and the string in between is not
            // checked. The advice is every string after "Diagnóstico Inteligente". If one of these
            // labels appeared earlier in the PDF, indexOf would find that earlier copy and shift
            // every index.
            val shown = listOf(t[t.indexOf("Temperatura") + 2], t[t.indexOf("Humedad") + 2]) + t.drop(t.indexOf("Diagnóstico Inteligente") + 1)
            // The message names the failing case, for example "(30.1, 80.1)".
            assertEquals("$values", expected, shown)
        }
    }

    @Test fun galleryPagesSixteenPhotos() {
        val home = home()
        val dir = home.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Sixteen one-byte photos with rising modification times: foto_0 is oldest at 1,000,000 ms
        // and foto_15 newest at 16,000,000 ms.
        repeat(16) { File(dir, "foto_$it.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(1_000_000L * (it + 1)) } }
        val gallery = open<FullGalleryActivity>(home, R.id.btnViewAllGallery)
        val prev = gallery.findViewById<View>(R.id.btnPrevPage)
        val next = gallery.findViewById<View>(R.id.btnNextPage)
        val grid = gallery.findViewById<RecyclerView>(R.id.recyclerFullGallery)
        fun page() = listOf(text(gallery, R.id.tvPageIndicator), grid.adapter!!.itemCount, prev.isEnabled, next.isEnabled)
        assertEquals("Total fotos en colmena: 16", text(gallery, R.id.tvTotalCount))
        // At 15 photos per page, 16 photos make 2 pages, 15 on the first and 1 on the second. Prev
        // is disabled on page 1.
        assertEquals(listOf("Pág 1 / 2", 15, false, true), page())
        // Prev on the first page must leave the page unchanged.
        prev.performClick()
        assertEquals(listOf("Pág 1 / 2", 15, false, true), page())
        // The first Next reaches page 2. The second must do nothing, since there is no page 3.
        next.performClick(); next.performClick()
        assertEquals(listOf("Pág 2 / 2", 1, true, false), page())
        // La más antigua queda sola en la página 2 y se abre a pantalla completa
        rows(grid).single().performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // foto_0 alone on the last page means the gallery lists the newest photos first.
        assertEquals("foto_0.jpg", dialog.findViewById<TextView>(R.id.tvFullTitle).text.toString())
    }

    @Test fun automaticAnalysisUsesStoredReadings() {
        val home = home()
        home.findViewById<View>(R.id.btnMaiaCenter).performClick()
        // The expected text is the error message the backend returns from api_bee_smart when the
        // user has no readings.
        Host.waitUntil("error sin lecturas") { ShadowToast.getTextOfLatestToast() == "No hay lecturas de colmena para este usuario" }
        // 35.0 °C is 5 over the ideal 30 and 80.0 % is 10 over 70. The score is 5 + 10/2 = 10,
        // which is above 5 and so gives alto. Varroa is 5·3 + 10 = 25.
        storeReading(home, 35.0, 80.0)
        home.findViewById<View>(R.id.btnMaiaCenter).performClick()
        Host.waitUntil("diálogo") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // endsWith skips the prefix "Promedio de 1 lectura." that the backend adds before the rule
        // text.
        assertTrue(dialog.findViewById<TextView>(R.id.tvDiagnosisBody).text.endsWith(
            "Temperatura 35.0 °C (alta, ideal 23-30 °C), humedad 80.0 % (alta, ideal 50-70 %). Riesgo alto, varroa estimada: 25."))
        assertEquals("Riesgo: alto", dialog.findViewById<TextView>(R.id.tvRiskBadge).text.toString())
        assertEquals("Varroa estimada: 25", dialog.findViewById<TextView>(R.id.tvVarroaCount).text.toString())
    }

    @Test fun webReportLoadsUserPage() {
        val web = open<ApiBeeActivity>(home(), R.id.btnOpenPdf)
        assertEquals(2, web.intent.getIntExtra("USER_ID", 0))
        // The WebView is taken as the first child of the content view, so the activity must set it
        // directly as its content.
        val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("${BackendServer.url}ver_reporte_movil.php?uid=2", shadowOf(webView).lastLoadedUrl)
        // readText fetches the same URL from the backend again, outside the WebView.
        assertTrue(URL(shadowOf(webView).lastLoadedUrl).readText().contains("Aún no hay lecturas de colmena."))
        // Two readings average to (24 + 34)/2 = 29.0 °C and (60 + 80)/2 = 70.0 %. Both fall inside
        // the ideal ranges (70 % is not above 70), so the diagnosis reads correcta.
        storeReading(web, 24.0, 60.0)
        storeReading(web, 34.0, 80.0)
        val page = URL(shadowOf(webView).lastLoadedUrl).readText()
        assertTrue(page, listOf("Informe de maria", "Lecturas: 2", "Temperatura media: 29.0 °C", "Humedad media: 70.0 %",
            "Diagnóstico: Temperatura 29.0 °C (correcta").all { it in page })
    }
}
