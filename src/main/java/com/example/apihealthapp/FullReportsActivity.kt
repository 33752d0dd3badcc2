/*
 * Lists PDF reports from the public Downloads folder whose names start with "ApiHealth", newest
 * first, in a ReportsAdapter. Each row is built from the file name, a day/month/year date taken
 * from its last-modified time, and its absolute path. Tapping a row passes that path to
 * openPdfFile, which wraps the file in a FileProvider content URI and offers it to PDF viewers
 * through a chooser. The list is read once, in onCreate, so files added later appear only when the
 * screen is opened again.
 */
package com.example.apihealthapp

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FullReportsActivity : AppCompatActivity() {

    private lateinit var recyclerFullReports: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var reportsAdapter: ReportsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_reports)

        // Ocultar barra superior
        supportActionBar?.hide()

        recyclerFullReports = findViewById(R.id.recyclerFullReports)
        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener { finish() } // Cerrar ventana

        // setupList must run first, because loadAllReports writes into the lateinit reportsAdapter
        // and would throw if it were not yet set.
        setupList()
        loadAllReports()
    }

    private fun setupList() {
        recyclerFullReports.layoutManager = LinearLayoutManager(this)
        // Reutilizamos tu ReportsAdapter mejorado
        reportsAdapter = ReportsAdapter(emptyList()) { path ->
            openPdfFile(path)
        }
        recyclerFullReports.adapter = reportsAdapter
    }

    private fun loadAllReports() {
        try {
            // listFiles returns null when this folder cannot be listed, and then the adapter keeps
            // its empty list with no message.
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The match is case-sensitive, so names such as "apihealth.pdf" or "ApiHealth.PDF" are
            // left out.
            val files = path.listFiles { _, name ->
                name.startsWith("ApiHealth") && name.endsWith(".pdf")
            }

            if (files != null) {
                // Ordenar por fecha (nuevo a viejo)
                val sortedFiles = files.sortedByDescending { it.lastModified() }

                // Convertir a lista de modelos
                val listaPdf = sortedFiles.map { file ->
                    ReportModel(
                        file.name,
                        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(file.lastModified())),
                        file.absolutePath
                    )
                }

                // onCreate already runs on the main thread, so this block runs at once rather than
                // being posted.
                runOnUiThread {
                    reportsAdapter.updateData(listaPdf)
                }
            }
        } catch (e: Exception) {
            // Any exception during listing or mapping ends here, and the list stays as it was.
            Toast.makeText(this, "Error cargando lista completa", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openPdfFile(path: String) {
        try {
            val file = File(path)
            // The authority must match a provider declared as the package name plus ".provider". A
            // file outside that provider's configured paths makes this call throw, which lands in
            // the same catch as a missing viewer.
            val uri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // NO_HISTORY keeps the viewer out of the back stack, and GRANT_READ_URI_PERMISSION
                // lets the chosen app read the content URI.
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(Intent.createChooser(intent, "Abrir reporte con:"))
        } catch (e: Exception) {
            Toast.makeText(this, "No hay visor de PDF instalado", Toast.LENGTH_SHORT).show()
        }
    }
}
