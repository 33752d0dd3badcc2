/*
 * Shows a bottom sheet that lists a post's comments and lets the user add one. The post and user
 * ids are stored in the fragment arguments and read back through getters. When the view is created
 * it loads the comments, and every successful post reloads the whole list from the server. A
 * nested adapter binds each comment's author, text and avatar, building image URLs from a
 * configurable base.
 */
package com.example.apihealthapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsBottomSheet() : BottomSheetDialogFragment() {

    // Los ids van en los argumentos para que el sistema pueda recrear la hoja (p. ej. al girar)
    constructor(postId: Int, userId: Int) : this() {
        // Only this constructor fills the arguments; if the sheet is built with the empty
        // constructor, the getters below throw when they are read.
        arguments = Bundle().apply { putInt("postId", postId); putInt("userId", userId) }
    }
    /**
     * Read from the arguments on each access, so the values survive the sheet being recreated.
     */
    private val postId get() = requireArguments().getInt("postId")
    private val userId get() = requireArguments().getInt("userId")

    private lateinit var recycler: RecyclerView
    private lateinit var inputComment: EditText
    private lateinit var btnSend: Button
    private val commentsList = mutableListOf<CommentData>()

    // URL base para imagenes
    private val BASE_URL_IMG = System.getProperty("apihealth.server", "https://media-host.example/")

    /**
     * avatar is null when the server sends no avatar_path or sends it as null.
     */
    data class CommentData(val user: String, val text: String, val avatar: String?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_comments_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.recyclerComments)
        inputComment = view.findViewById(R.id.etNewComment)
        btnSend = view.findViewById(R.id.btnPostComment)

        recycler.layoutManager = LinearLayoutManager(context)
        // The adapter keeps a reference to commentsList, so changing that list and notifying is
        // enough to update the view.
        recycler.adapter = CommentAdapter(commentsList)

        loadComments()

        btnSend.setOnClickListener {
            val text = inputComment.text.toString().trim()
            if (text.isNotEmpty()) {
                postComment(text)
            }
        }
    }

    private fun loadComments() {
        ApiClient.getInstance().getPostComments(postId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Only a successful response replaces the list, and failures leave the old
                // comments on screen.
                if(body != null && body.get("status").asString == "success") {
                    // Cleared first because each load rebuilds the full list and does not append
                    // to it.
                    commentsList.clear()
                    val arr = body.getAsJsonArray("comments")
                    for (el in arr) {
                        val obj = el.asJsonObject

                        val uName = obj.get("username").asString
                        val text = obj.get("comment").asString

                        var avatar: String? = null
                        if(obj.has("avatar_path") && !obj.get("avatar_path").isJsonNull) {
                            avatar = obj.get("avatar_path").asString
                        }

                        commentsList.add(CommentData(uName, text, avatar))
                    }
                    recycler.adapter?.notifyDataSetChanged()
                    // Scrolls to the newest comment, the last one in the list, and skips this when
                    // the list is empty.
                    if (commentsList.isNotEmpty()) {
                        recycler.scrollToPosition(commentsList.size - 1)
                    }
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun postComment(text: String) {
        // The input is cleared before the request is sent, so a failed post drops the typed text.
        inputComment.text.clear()

        val json = JsonObject()
        json.addProperty("user_id", userId)
        json.addProperty("post_id", postId)
        json.addProperty("comment", text)

        ApiClient.getInstance().commentOnPost(json).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    // On success, the full list is fetched again to show the new comment instead
                    // of inserting it locally.
                    loadComments()
                } else {
                    // If the sheet is no longer attached, there is no context, and the callback
                    // returns without a toast.
                    Toast.makeText(context ?: return, "Error al enviar", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(context ?: return, "Error al enviar", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ADAPTADOR
    inner class CommentAdapter(private val list: List<CommentData>) : RecyclerView.Adapter<CommentAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvUser: TextView = v.findViewById(R.id.tvCommentUser)
            val tvBody: TextView = v.findViewById(R.id.tvCommentBody)
            val img: ImageView = v.findViewById(R.id.imgAvatar)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
            return VH(view)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvUser.text = item.user
            holder.tvBody.text = item.text

            if(!item.avatar.isNullOrEmpty()) {
                var path = item.avatar
                // Drops one leading slash before joining with the base, whose default ends in a
                // slash; for example "/uploads/a.jpg" becomes "uploads/a.jpg".
                if (path.startsWith("/")) path = path.substring(1)
                val url = BASE_URL_IMG + path
                // Picasso shows the default icon while the image loads.
                Picasso.get().load(url).placeholder(android.R.drawable.sym_def_app_icon).into(holder.img)
            } else {
                // Rows without an avatar are reset to the default icon so a recycled view does not
                // keep an earlier row's image.
                holder.img.setImageResource(android.R.drawable.sym_def_app_icon)
            }
        }
        override fun getItemCount() = list.size
    }
}
