/*
 * Shows the education article list, lets admins publish new articles, and opens a full-screen
 * detail view for a tapped article. onCreateView reads the user's id, role and username from
 * shared preferences, wires EduAdapter to the fragment's own mutable list, and starts loadContent,
 * which refills that list from the server and notifies the adapter. The create dialog records the
 * chosen image in selectedUri through the pickImg launcher. uploadArticle then sends the text
 * fields and the optional image as multipart and reloads the list on success.
 */
package com.example.apihealthapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EduFragment : Fragment() {

    /**
     * Shared by reference with the adapter, so loadContent changes it in place and notifies the
     * adapter rather than building a new one.
     */
    private val articles = mutableListOf<EduArticle>()
    private lateinit var adapter: EduAdapter

    /**
     * Filled from shared preferences in onCreateView; the defaults (userId 0, role general) apply
     * when nothing is stored.
     */
    private var userId: Int = 0
    private var userRole: String = "general"
    private var myUsername: String = "Admin"
    private lateinit var fabAdd: FloatingActionButton

    /**
     * Image picked in the current create dialog. It is reset to null whenever the dialog opens, so
     * an earlier choice is not sent with a new article.
     */
    private var selectedUri: Uri? = null
    /**
     * Points at the preview of the most recently opened create dialog, so the picker callback
     * updates that dialog.
     */
    private var imgPreview: ImageView? = null
    private val BASE_URL_IMG = System.getProperty("apihealth.server", "https://backend.example/")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edu, container, false)

        val sharedPref = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        userId = sharedPref.getInt("MY_USER_ID", 0)
        userRole = sharedPref.getString("MY_ROLE", "general") ?: "general"
        myUsername = sharedPref.getString("MY_USERNAME", "Admin") ?: "Admin"

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerEdu)
        fabAdd = view.findViewById(R.id.fabCreateEdu)

        // --- AQUÍ LLAMAMOS A LA VENTANA DE DETALLE ---
        adapter = EduAdapter(articles) { article ->
            showArticleDetail(article)
        }

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // Only the exact role string admin gets the create button; every other role, including the
        // default, hides it.
        if (userRole == "admin") {
            fabAdd.visibility = View.VISIBLE
            fabAdd.setOnClickListener { showCreateDialog() }
        } else {
            fabAdd.visibility = View.GONE
        }

        loadContent()
        return view
    }

    // --- VENTANA DE DETALLE ---
    private fun showArticleDetail(article: EduArticle) {
        // Uses a full-screen theme without a title bar. The views below are looked up on the
        // dialog because they belong to dialog_edu_detail.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edu_detail)

        val ivImage = dialog.findViewById<ImageView>(R.id.ivDetailImage)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvDetailTitle)
        val tvAuthor = dialog.findViewById<TextView>(R.id.tvDetailAuthor)
        val tvContent = dialog.findViewById<TextView>(R.id.tvDetailContent)
        val fabClose = dialog.findViewById<FloatingActionButton>(R.id.fabCloseDetail)

        // Llenar datos
        tvTitle.text = article.title
        tvAuthor.text = "Por ${article.author} | Publicado: ${article.created_at}"
        tvContent.text = article.content

        // Cargar Imagen
        if (!article.card_image_path.isNullOrEmpty()) {
            var cleanPath = article.card_image_path
            if (cleanPath.startsWith("./")) cleanPath = cleanPath.substring(2)
            else if (cleanPath.startsWith("/")) cleanPath = cleanPath.substring(1)
            val finalUrl = BASE_URL_IMG + cleanPath

            Picasso.get()
                .load(finalUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.stat_notify_error)
                .into(ivImage)
        }

        fabClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Fetches all articles and replaces the list contents. A null body returns silently, and a
     * status other than success leaves the list as it was. A missing status, or a missing or
     * wrongly typed required field, throws inside the try and shows a toast.
     */
    private fun loadContent() {
        ApiClient.getInstance().getEduContent().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                try {
                    val json = response.body() ?: return
                    if (json["status"].asString == "success") {
                        // Cleared only after success is confirmed, so a non-success response keeps
                        // the old list on screen.
                        articles.clear()
                        val array = json.getAsJsonArray("articles")
                        for (item in array) {
                            val obj = item.asJsonObject

                            // card_image_path puede faltar o venir como null
                            var imgPath: String? = null
                            // Checked separately because asString on a JSON null throws. Both an
                            // absent key and a null value become null, which the adapter shows as
                            // the gallery placeholder.
                            if (obj.has("card_image_path") && !obj.get("card_image_path").isJsonNull) {
                                imgPath = obj["card_image_path"].asString
                            }

                            articles.add(EduArticle(
                                id = obj["id"].asInt,
                                title = obj["title"].asString,
                                author = obj["author"].asString,
                                introduction = obj["introduction"].asString,
                                content = obj["content"].asString,
                                card_image_path = imgPath,
                                created_at = obj["created_at"].asString
                            ))
                        }
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) { Toast.makeText(context ?: return, "Error cargando datos", Toast.LENGTH_SHORT).show() }
            }
            // context ?: return leaves the callback quietly when the fragment is no longer
            // attached, so no toast is attempted without a context.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) { Toast.makeText(context ?: return, "Error de red al cargar artículos", Toast.LENGTH_SHORT).show() }
        })
    }

    /**
     * Builds the form in code. The image button opens the gallery picker through pickImg, whose
     * result fills selectedUri and reveals the preview.
     */
    private fun showCreateDialog() {
        selectedUri = null
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Nuevo Artículo Educativo")
        val layout = LinearLayout(context); layout.orientation = LinearLayout.VERTICAL; layout.setPadding(50, 20, 50, 20)
        val inTitle = EditText(context); inTitle.hint = "Título"; layout.addView(inTitle)
        val inIntro = EditText(context); inIntro.hint = "Introducción (Breve)"; layout.addView(inIntro)
        val inBody = EditText(context); inBody.hint = "Contenido Completo"; inBody.minLines = 5; layout.addView(inBody)
        val btnImg = Button(context); btnImg.text = "📷 Elegir Portada"; layout.addView(btnImg)
        imgPreview = ImageView(context); imgPreview!!.layoutParams = LinearLayout.LayoutParams(400, 300); imgPreview!!.visibility = View.GONE; layout.addView(imgPreview)

        builder.setView(layout)
        btnImg.setOnClickListener { val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); pickImg.launch(intent) }
        // Publishes only when title and body are non-empty, while the introduction may be blank.
        // Otherwise the dialog closes and nothing is sent.
        builder.setPositiveButton("Publicar") { _, _ -> if (inTitle.text.isNotEmpty() && inBody.text.isNotEmpty()) uploadArticle(inTitle.text.toString(), inIntro.text.toString(), inBody.text.toString()) }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the fragment is created. A cancelled pick leaves selectedUri unchanged.
     */
    private val pickImg = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (it.resultCode == Activity.RESULT_OK) { selectedUri = it.data?.data; imgPreview?.setImageURI(selectedUri); imgPreview?.visibility = View.VISIBLE } }

    /**
     * Sends the user id, title, introduction, content and stored username as text/plain parts,
     * plus a part named image when a cover was picked. If a picked cover cannot be copied, a toast
     * appears and nothing is uploaded.
     */
    private fun uploadArticle(title: String, intro: String, content: String) {
        val userIdPart = userId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val titlePart = title.toRequestBody("text/plain".toMediaTypeOrNull())
        val introPart = intro.toRequestBody("text/plain".toMediaTypeOrNull())
        val contentPart = content.toRequestBody("text/plain".toMediaTypeOrNull())
        val authorPart = myUsername.toRequestBody("text/plain".toMediaTypeOrNull())
        var part: MultipartBody.Part? = null
        if (selectedUri != null) { val file = getFileFromUri(selectedUri!!); if (file != null) { val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull()); part = MultipartBody.Part.createFormData("image", file.name, reqFile) } else { Toast.makeText(requireContext(), "No se pudo leer la portada; el artículo no se publicó", Toast.LENGTH_SHORT).show(); return } }

        ApiClient.getInstance().createEduContent(userIdPart, titlePart, introPart, contentPart, authorPart, part).enqueue(object : Callback<JsonObject> {
            // On an HTTP success code the list is reloaded so the new article appears; the
            // response body is not read.
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) { if (response.isSuccessful) { Toast.makeText(context ?: return, "¡Artículo Publicado!", Toast.LENGTH_SHORT).show(); loadContent() } else { Toast.makeText(context ?: return, "Error al subir", Toast.LENGTH_SHORT).show() } }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) { Toast.makeText(context ?: return, "Fallo red", Toast.LENGTH_SHORT).show() }
        })
    }

    /**
     * Copies the picked content into the fixed cache file edu_upload.jpg, overwriting any earlier
     * copy, so the upload has a File to stream. Any exception yields null.
     */
    private fun getFileFromUri(uri: Uri): File? { return try { val input = requireContext().contentResolver.openInputStream(uri); val file = File(requireContext().cacheDir, "edu_upload.jpg"); input.use { i -> FileOutputStream(file).use { i?.copyTo(it) } }; file } catch (e: Exception) { null } }
}
