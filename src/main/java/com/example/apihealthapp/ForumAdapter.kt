/*
 * Binds a list of forum posts to rows and handles the actions on each row. Binding fills in the
 * text and counts, loads the image with Picasso when a path exists, and sets up the like, dislike,
 * comment and delete buttons. A like or dislike changes the post object and redraws its row right
 * away, then sends the reaction to the server without waiting for the reply. Deleting waits for
 * the server's answer and only then removes the post. The list passed in is changed in place, so
 * the caller sees these changes.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForumAdapter(
    private val posts: MutableList<ForumPost>,
    private val userId: Int,
    private val userRole: String
) : RecyclerView.Adapter<ForumAdapter.ViewHolder>() {

    /**
     * The system property apihealth.server is read once per adapter; if it is missing, a fixed
     * default is used. The value needs a trailing slash, because image paths are appended to it
     * after their leading slash is removed.
     */
    private val BASE_URL_IMG = System.getProperty("apihealth.server", "https://backend.example/")

    /**
     * Each holder looks up all of its child views once, so binding only sets values on them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvPostTitle)
        val content: TextView = view.findViewById(R.id.tvPostContent)
        val author: TextView = view.findViewById(R.id.tvAuthor)
        val date: TextView = view.findViewById(R.id.tvDate)
        val img: ImageView = view.findViewById(R.id.imgPost)
        val btnLike: View = view.findViewById(R.id.btnLikeLayout)
        val tvLikes: TextView = view.findViewById(R.id.tvLikeCount)
        val btnDislike: View = view.findViewById(R.id.btnDislikeLayout)
        val tvDislikes: TextView = view.findViewById(R.id.tvDislikeCount)
        val btnComment: View = view.findViewById(R.id.btnCommentLayout)
        val tvComments: TextView = view.findViewById(R.id.tvCommentCount)
        val btnDelete: View = view.findViewById(R.id.btnDeletePost)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_forum_post, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val post = posts[position]

        holder.title.text = post.title
        holder.content.text = post.content
        holder.author.text = "Por: ${post.username}"
        holder.date.text = post.created_at
        holder.tvLikes.text = post.likes.toString()
        holder.tvDislikes.text = post.dislikes.toString()
        holder.tvComments.text = post.comments_count.toString()
        // The selected state of each button shows whether this user has already liked or disliked
        // the post.
        holder.btnLike.isSelected = post.is_liked
        holder.btnDislike.isSelected = post.is_disliked

        // Only one leading prefix is removed. For example, "./uploads/a.jpg" and "/uploads/a.jpg"
        // both become "uploads/a.jpg" before being appended to the base URL.
        if (!post.image_path.isNullOrEmpty()) {
            var cleanPath = post.image_path
            if (cleanPath.startsWith("./")) cleanPath = cleanPath.substring(2)
            else if (cleanPath.startsWith("/")) cleanPath = cleanPath.substring(1)
            holder.img.visibility = View.VISIBLE
            Picasso.get()
                .load(BASE_URL_IMG + cleanPath)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.stat_notify_error)
                .into(holder.img)
        } else {
            // Holders are reused, so the image has to be hidden explicitly here; otherwise an
            // image from an earlier post could stay visible.
            holder.img.visibility = View.GONE
        }

        // Like y dislike se excluyen: activar uno quita el otro
        holder.btnLike.setOnClickListener {
            // For example, with likes 3 and dislikes 1 and the post currently disliked, a tap on
            // like gives likes 4 and dislikes 0. Tapping like again gives likes 3.
            if (post.is_liked) { post.is_liked = false; post.likes-- } else {
                post.is_liked = true; post.likes++
                if (post.is_disliked) { post.is_disliked = false; post.dislikes-- }
            }
            // The position is read when the click happens rather than taken from bind time,
            // because deletions can shift rows after the listener was set.
            notifyItemChanged(holder.adapterPosition)
            // The counts on screen are already updated before the request goes out; the server
            // reply does not change them.
            react(post, "like")
        }
        holder.btnDislike.setOnClickListener {
            if (post.is_disliked) { post.is_disliked = false; post.dislikes-- } else {
                post.is_disliked = true; post.dislikes++
                if (post.is_liked) { post.is_liked = false; post.likes-- }
            }
            notifyItemChanged(holder.adapterPosition)
            react(post, "dislike")
        }

        holder.btnComment.setOnClickListener {
            // The cast requires the row to be shown inside a FragmentActivity, because the sheet
            // needs its fragment manager.
            val activity = holder.itemView.context as FragmentActivity
            // The sheet gets the post id and the user id, and the "comments" tag lets it be found
            // again after the activity is recreated.
            CommentsBottomSheet(post.id, userId).show(activity.supportFragmentManager, "comments")
        }

        // Solo el admin puede borrar publicaciones
        holder.btnDelete.visibility = if (userRole == "admin") View.VISIBLE else View.GONE
        // The listener is set on every row, but only admins can see the button.
        holder.btnDelete.setOnClickListener { deletePost(holder, post) }
    }

    /**
     * The request carries the reaction type ("like" or "dislike"). The server works out the toggle
     * from this type, as the local state above does.
     */
    private fun react(post: ForumPost, type: String) {
        val json = JsonObject()
        json.addProperty("user_id", userId)
        json.addProperty("post_id", post.id)
        json.addProperty("type", type)
        ApiClient.getInstance().reactToPost(json).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {}
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    /**
     * The role is sent with the request, so the server receives the caller's claimed role along
     * with the ids.
     */
    private fun deletePost(holder: ViewHolder, post: ForumPost) {
        val json = JsonObject()
        json.addProperty("post_id", post.id)
        json.addProperty("user_id", userId)
        json.addProperty("role", userRole)
        ApiClient.getInstance().deletePost(json).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Removal happens only when the reply has a body whose status is "success"; any
                // other reply shows the failure toast.
                if (body != null && body.get("status").asString == "success") {
                    // The post is looked up again when the reply arrives, because the list may
                    // have changed while the request was pending. If the post is no longer there,
                    // nothing is removed.
                    val index = posts.indexOf(post)
                    if (index >= 0) { posts.removeAt(index); notifyItemRemoved(index) }
                } else {
                    Toast.makeText(holder.itemView.context, "No se pudo borrar", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(holder.itemView.context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getItemCount() = posts.size
}
