package com.example.apihealthapp

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Shows images from the app's external Pictures folder, newest first, in pages of ITEMS_PER_PAGE
 * on a 3-column grid.
 */
class FullGalleryActivity : AppCompatActivity() {

    // Componentes
    private lateinit var btnBack: ImageButton
    private lateinit var recyclerFullGallery: RecyclerView
    private lateinit var btnPrevPage: Button
    private lateinit var btnNextPage: Button
    private lateinit var tvPageIndicator: TextView
    private lateinit var tvTotalCount: TextView

    // Variables de Paginación
    private var currentPage = 0
    /**
     * Page count is ceil(size / 15). For example, 31 images make 3 pages, and the last page holds
     * 1.
     */
    private val ITEMS_PER_PAGE = 15 // Tu cuota elegida
    /**
     * Absolute paths sorted newest first. Each page is a slice of this list.
     */
    private val allImages = mutableListOf<String>() // Guardaremos la lista completa aquí
    private lateinit var galleryAdapter: GalleryAdapter // Reutilizamos tu adaptador actual

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_gallery)

        // Ocultar barra superior por defecto
        supportActionBar?.hide()

        // Inicializar vistas
        recyclerFullGallery = findViewById(R.id.recyclerFullGallery)
        btnBack = findViewById(R.id.btnBack)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
        tvPageIndicator = findViewById(R.id.tvPageIndicator)
        tvTotalCount = findViewById(R.id.tvTotalCount)

        // Botón Atrás
        btnBack.setOnClickListener { finish() }

        // Must run before loadAllPhotos. Loading calls galleryAdapter, which would throw while the
        // lateinit is unset.
        setupGridGallery()
        loadAllPhotos()

        // --- EVENTOS DE PAGINACIÓN ---
        btnNextPage.setOnClickListener {
            // Keeps currentPage from moving past the last page.
            if (hasNextPage()) {
                currentPage++
                updateGalleryPage() // Actualizar solo imágenes (no necesitamos recontar total)
            }
        }
        btnPrevPage.setOnClickListener {
            if (currentPage > 0) {
                currentPage--
                updateGalleryPage()
            }
        }
    }

    private fun setupGridGallery() {
        // Usamos 3 columnas para que se vean grandes y bonitas
        recyclerFullGallery.layoutManager = GridLayoutManager(this, 3)

        // Inicializamos el adaptador (reutilizando tu clase existente)
        // El click abre la foto en GRANDE
        galleryAdapter = GalleryAdapter(emptyList(), false) { imagePath ->
            showFullScreenImage(imagePath)
        }
        recyclerFullGallery.adapter = galleryAdapter
    }

    private fun loadAllPhotos() {
        try {
            val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            allImages.clear()

            if (path != null && path.exists()) {
                // Extensions are matched case-insensitively. listFiles returns null if the folder
                // can't be read.
                val files = path.listFiles { _, name ->
                    name.lowercase().endsWith(".jpg") ||
                            name.lowercase().endsWith(".jpeg") ||
                            name.lowercase().endsWith(".png")
                }

                // Both a null result and no matching files lead to the empty state.
                if (files != null && files.isNotEmpty()) {
                    // Ordenamos de más reciente a más antigua
                    val sortedFiles = files.sortedByDescending { it.lastModified() }
                    sortedFiles.forEach { file -> allImages.add(file.absolutePath) }

                    // Reset paginación
                    currentPage = 0
                    // Starts again at the first page every time the list is reloaded.
                    updateGalleryPage()
                } else {
                    handleEmptyGallery()
                }
            } else {
                handleEmptyGallery()
            }

            // --- ACTUALIZAR CONTADOR TOTAL ---
            updateTotalCounter()

        } catch (e: Exception) {
            // Any failure only shows a short toast. The total counter below is skipped in that
            // case.
            e.printStackTrace()
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Función auxiliar para mostrar el total
    private fun updateTotalCounter() {
        // runOnUiThread runs at once when already on the main thread, so this is also safe from
        // onCreate.
        runOnUiThread {
            val total = allImages.size
            if (total == 0) {
                tvTotalCount.text = "No hay fotos guardadas"
            } else {
                tvTotalCount.text = "Total fotos en colmena: $total"
            }
        }
    }

    private fun handleEmptyGallery() {
        runOnUiThread {
            // Disables both buttons but leaves their alpha as it was.
            tvPageIndicator.text = "0 / 0"
            galleryAdapter.updateData(emptyList()) // Limpiar grid
            btnPrevPage.isEnabled = false
            btnNextPage.isEnabled = false
        }
    }

    private fun updateGalleryPage() {
        val totalItems = allImages.size

        if (totalItems == 0) {
            handleEmptyGallery()
            return
        }

        // 15 items give 1 page and 16 give 2.
        val totalPages = Math.ceil(totalItems.toDouble() / ITEMS_PER_PAGE).toInt()

        // Ajustes de seguridad
        if (currentPage >= totalPages) currentPage = totalPages - 1
        // Clamps the page index so it stays in range even if the list shrank.
        if (currentPage < 0) currentPage = 0

        // Calcular índices
        val startIndex = currentPage * ITEMS_PER_PAGE
        // Page index 2 with 31 items gives start 30 and end 31.
        val endIndex = minOf(startIndex + ITEMS_PER_PAGE, totalItems)

        if (startIndex <= totalItems) {
            val pageImages = allImages.subList(startIndex, endIndex)

            runOnUiThread {
                // Actualizar Grid
                galleryAdapter.updateData(pageImages)

                // Actualizar Indicador "Pág X / Y"
                tvPageIndicator.text = "Pág ${currentPage + 1} / $totalPages"

                // Habilitar/Deshabilitar botones
                btnPrevPage.isEnabled = (currentPage > 0)
                // Same test as hasNextPage, because endIndex is (currentPage + 1) * 15 unless it
                // was capped at totalItems.
                btnNextPage.isEnabled = (endIndex < totalItems)

                // Pintar de gris los botones deshabilitados
                btnPrevPage.alpha = if (btnPrevPage.isEnabled) 1.0f else 0.5f
                btnNextPage.alpha = if (btnNextPage.isEnabled) 1.0f else 0.5f
            }
        }
    }

    // Función auxiliar para no repetir código de verificación
    private fun hasNextPage(): Boolean {
        // With exactly 15 images on page 0, 15 < 15 is false, so there is no second page.
        return (currentPage + 1) * ITEMS_PER_PAGE < allImages.size
    }

    /**
     * Decodes the image at full size into a dialog that fills the screen. Any exception is dropped
     * without telling the user.
     */
    private fun showFullScreenImage(imagePath: String) {
        try {
            val dialog = android.app.Dialog(this)

            // Sin barra de título
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)

            dialog.setContentView(R.layout.dialog_fullscreen_image)

            // Hacer que el fondo sea transparente
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Ajustar tamaño para que use toda la pantalla
            dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)

            val ivFull = dialog.findViewById<ImageView>(R.id.ivFullScreen)
            val btnClose = dialog.findViewById<View>(R.id.btnClose)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvFullTitle)

            val imgFile = File(imagePath)
            // If the file is gone, the dialog still opens, but with no image and no title.
            if (imgFile.exists()) {
                // decodeFile returns null for unreadable data, which leaves the image view empty.
                val bitmap = BitmapFactory.decodeFile(imagePath)
                ivFull.setImageBitmap(bitmap)
                tvTitle.text = imgFile.name
            }

            // Cerrar al tocar la "x"
            btnClose.setOnClickListener { dialog.dismiss() }

            dialog.show()

        } catch (e: Exception) {
            // No mostramos error si falla, para no molestar
        }
    }
}
