/*
 * Shows forum posts for one category at a time and lets the user publish new posts with an
 * optional gallery image. onCreateView reads the user id and role from shared preferences, builds
 * the adapter over postsList and loads the first category. Each category button goes through
 * checkPermissionsAndLoad, which sets currentCategory, toggles the create button and fetches that
 * category's posts. The create button opens a dialog whose photo button launches the gallery, and
 * the picked Uri is kept in selectedImageUri and previewed in imgPreviewInDialog. Publishing
 * copies that image to a cache file, sends a multipart request for currentCategory and reloads the
 * list on success.
 */
package com.example.apihealthapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForumFragment : Fragment() {

    private lateinit var fabCreate: FloatingActionButton
    /**
     * The same instance is passed to ForumAdapter, and loadPosts clears and refills it in place
     * before calling notifyDataSetChanged.
     */
    private val postsList = ArrayList<ForumPost>()
    private lateinit var adapter: ForumAdapter

    /**
     * Category key sent to the server; set by checkPermissionsAndLoad and read again when titling
     * and uploading a new post.
     */
    private var currentCategory = "comunicados_generales"
    /**
     * Stays 0 if preferences hold no MY_USER_ID; it is sent with both the list request and the
     * post upload.
     */
    private var currentUserId: Int = 0
    private var currentUserRole: String = "general" // Para saber si soy 'admin'

    // Variables para la imagen
    private var selectedImageUri: Uri? = null
    /**
     * Points at the preview of the most recently opened dialog, so the gallery result updates that
     * dialog; it is null before any dialog has been opened.
     */
    private var imgPreviewInDialog: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_forum, container, false)

        // 1. Recuperar datos del Login
        val prefs = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        // Read before the adapter is built, because the adapter receives the id and role when it
        // is constructed.
        currentUserId = prefs.getInt("MY_USER_ID", 0)
        currentUserRole = prefs.getString("MY_ROLE", "general") ?: "general"

        val recycler = root.findViewById<RecyclerView>(R.id.recyclerForum)
        fabCreate = root.findViewById(R.id.fabCreatePost)

        // Order matters: index 0 is the category for the initial load, and each index is paired
        // with its category key in the listeners below.
        val btns = listOf(
            root.findViewById<Button>(R.id.btnCatGeneral),
            root.findViewById<Button>(R.id.btnCatNuevas),
            root.findViewById<Button>(R.id.btnCatEnfermedades),
            root.findViewById<Button>(R.id.btnCatDudas),
            root.findViewById<Button>(R.id.btnCatNuevosUser),
            root.findViewById<Button>(R.id.btnCatAdmin)
        )

        adapter = ForumAdapter(postsList, currentUserId, currentUserRole)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // Carga inicial
        checkPermissionsAndLoad("comunicados_generales", btns[0], btns)

        // Listeners de categorías
        btns[0].setOnClickListener { checkPermissionsAndLoad("comunicados_generales", btns[0], btns) }
        btns[1].setOnClickListener { checkPermissionsAndLoad("nuevas_publicaciones", btns[1], btns) }
        btns[2].setOnClickListener { checkPermissionsAndLoad("enfermedades_reportadas", btns[2], btns) }
        btns[3].setOnClickListener { checkPermissionsAndLoad("dudas_usuarios", btns[3], btns) }
        btns[4].setOnClickListener { checkPermissionsAndLoad("nuevos_apihealth", btns[4], btns) }
        btns[5].setOnClickListener { checkPermissionsAndLoad("comunicados_admin", btns[5], btns) }

        fabCreate.setOnClickListener { showCreatePostDialog() }

        return root
    }

    // Lógica de Permisos
    private fun checkPermissionsAndLoad(category: String, selectedBtn: Button, allBtns: List<Button>) {
        // Stored first, so a post created afterwards goes to this category even while the list
        // request is still pending.
        currentCategory = category

        // REGLA 1: Si es la categoría de Admin, solo el Admin puede ver el botón +
        if (category == "comunicados_admin") {
            // Non-admins still load and read comunicados_admin; only the create button is hidden
            // from them.
            if (currentUserRole == "admin") fabCreate.show() else fabCreate.hide()
        } else {
            fabCreate.show()
        }

        // Every button is reset to the default colors before the chosen one is highlighted, so
        // exactly one looks selected.
        allBtns.forEach {
            it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ui_background))
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_text_primary))
        }
        selectedBtn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.miel_dorado))
        selectedBtn.setTextColor(Color.BLACK)

        loadPosts(category)
    }

    private fun loadPosts(category: String) {
        ApiClient.getInstance().getForumPosts(category, currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Only a body whose status is the string success replaces the list; otherwise a
                // toast appears and the current posts stay shown.
                if (body != null && body.has("status") && body.get("status").asString == "success") {
                    // Cleared only after a successful response, so a failed reload keeps the
                    // previous posts visible.
                    postsList.clear()

                    if (body.has("posts")) {
                        val array = body.getAsJsonArray("posts")
                        for (element in array) {
                            // Each element is parsed in its own try, so one malformed post is
                            // logged and skipped while the rest still load.
                            try {
                                val obj = element.asJsonObject
                                val id = if (obj.has("id")) obj.get("id").asInt else 0
                                val title = if (obj.has("title")) obj.get("title").asString else "Sin título"
                                val content = if (obj.has("content")) obj.get("content").asString else ""
                                // Falls back to the requested category when the server omits the
                                // field.
                                val cat = if (obj.has("category")) obj.get("category").asString else category
                                // A missing or JSON null username becomes Usuario # plus the post
                                // id, so post 7 shows Usuario #7.
                                val user = if (obj.has("username") && !obj.get("username").isJsonNull) obj.get("username").asString else "Usuario #$id"
                                val date = if (obj.has("created_at")) obj.get("created_at").asString else ""

                                // Leer imagen
                                val image = if (obj.has("image_path") && !obj.get("image_path").isJsonNull) obj.get("image_path").asString else null

                                val likes = if (obj.has("likes")) obj.get("likes").asInt else 0
                                val dislikes = if (obj.has("dislikes")) obj.get("dislikes").asInt else 0
                                val comments = if (obj.has("comments_count")) obj.get("comments_count").asInt else 0
                                // Accepts numeric and boolean encodings: a JSON 1 reads as the
                                // string 1 and a JSON true as true, and both give true; 0, false
                                // or an absent field give false.
                                val isLiked = if (obj.has("is_liked")) {
                                    val valStr = obj.get("is_liked").asString
                                    valStr == "1" || valStr == "true"
                                } else false

                                val isDisliked = if (obj.has("is_disliked")) {
                                    val valStr = obj.get("is_disliked").asString
                                    valStr == "1" || valStr == "true"
                                } else false

                                postsList.add(ForumPost(id, title, content, cat, user, date, image, likes, dislikes, comments, isLiked, isDisliked))

                            } catch (e: Exception) { e.printStackTrace() }
                        }
                    }
                    // Also reached when posts is absent, which leaves the list empty.
                    adapter.notifyDataSetChanged()
                } else {
                    // context ?: return skips the toast when the fragment is no longer attached by
                    // the time the response arrives.
                    Toast.makeText(context ?: return, "Error cargando foro", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(context ?: return, "Error de red: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Resultado de la galería
    private val pickImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK updates the Uri, so a cancelled pick keeps any earlier selection made
            // in the same dialog.
            selectedImageUri = result.data?.data
            imgPreviewInDialog?.setImageURI(selectedImageUri)
            imgPreviewInDialog?.visibility = View.VISIBLE
        }
    }

    // Diálogo para crear post
    private fun showCreatePostDialog() {
        // Cleared so an image picked in an earlier dialog is not uploaded with this post.
        selectedImageUri = null // Resetear imagen
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        // Builds the title from the key, so nuevas_publicaciones becomes Nuevas publicaciones.
        builder.setTitle("Nuevo Post en " + currentCategory.replace("_", " ").capitalize())

        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels, not dp.
        layout.setPadding(50, 40, 50, 20)

        val inputTitle = EditText(ctx)
        inputTitle.hint = "Título"
        layout.addView(inputTitle)

        val inputContent = EditText(ctx)
        inputContent.hint = "Mensaje..."
        inputContent.minLines = 3
        layout.addView(inputContent)

        // BOTÓN SUBIR FOTO
        val btnPhoto = Button(ctx)
        btnPhoto.text = "📷 Subir Foto"
        layout.addView(btnPhoto)

        // PREVIEW DE FOTO
        imgPreviewInDialog = ImageView(ctx)
        // The preview is 300 by 300 pixels and stays hidden until a gallery result makes it
        // visible.
        imgPreviewInDialog?.layoutParams = LinearLayout.LayoutParams(300, 300)
        imgPreviewInDialog?.visibility = View.GONE
        layout.addView(imgPreviewInDialog)

        builder.setView(layout)

        // Listener del botón foto
        btnPhoto.setOnClickListener {
            // Picks from the external images collection; the chosen Uri arrives in the
            // pickImageLauncher callback.
            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickImageLauncher.launch(pickIntent)
        }

        builder.setPositiveButton("Publicar") { _, _ ->
            val title = inputTitle.text.toString()
            val content = inputContent.text.toString()
            // Both fields must be non-empty; otherwise only a toast is shown, and the typed text
            // is lost with the closed dialog.
            if (title.isNotEmpty() && content.isNotEmpty()) {
                uploadPost(title, content)
            } else {
                Toast.makeText(ctx, "Título y contenido requeridos", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    // Enviar al servidor
    private fun uploadPost(title: String, content: String) {
        // Every text field is sent as a text/plain multipart part; the user id and category come
        // from fragment state, not from the dialog.
        val uidPart = currentUserId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val titlePart = title.toRequestBody("text/plain".toMediaTypeOrNull())
        val contentPart = content.toRequestBody("text/plain".toMediaTypeOrNull())
        val catPart = currentCategory.toRequestBody("text/plain".toMediaTypeOrNull())

        // Stays null when no image was selected, and the post is then sent without an image.
        var imagePart: MultipartBody.Part? = null

        // Si hay imagen, la preparamos para enviar
        selectedImageUri?.let { uri ->
            val file = getFileFromUri(uri)
            if (file != null) {
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                // Sent under the form field image with the cache file's name, temp_post.jpg.
                imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
            } else {
                Toast.makeText(requireContext(), "No se pudo leer la imagen; el post no se publicó", Toast.LENGTH_SHORT).show()
                // Returns before any network call, so nothing is posted when the image cannot be
                // copied.
                return
            }
        }

        ApiClient.getInstance().createPostWithImage(uidPart, titlePart, contentPart, catPart, imagePart)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Checks only the HTTP status; the JSON body is not inspected.
                    if (response.isSuccessful) {
                        Toast.makeText(context ?: return, "Publicado correctamente", Toast.LENGTH_SHORT).show()
                        // Reloads whichever category is current when the response arrives.
                        loadPosts(currentCategory)
                    } else {
                        Toast.makeText(context ?: return, "Error servidor al publicar", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(context ?: return, "Error conexión", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Copiar imagen de la galería a caché para poder enviarla
    private fun getFileFromUri(uri: Uri): File? {
        // Copies the content Uri into the app cache because the upload body is built from a File;
        // any exception yields null, which uploadPost treats as an unreadable image.
        return try {
            val inputStream = requireContext().contentResolver.openInputStream(uri)
            // Uses a fixed name, so each upload overwrites the previous copy.
            val tempFile = File(requireContext().cacheDir, "temp_post.jpg")
            // use closes both streams even if the copy throws.
            inputStream.use { input -> FileOutputStream(tempFile).use { input?.copyTo(it) } }
            tempFile
        } catch (e: Exception) { null }
    }
}
