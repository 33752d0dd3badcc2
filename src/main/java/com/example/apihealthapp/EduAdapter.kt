/*
 * Binds a list of education articles to RecyclerView rows inflated from item_edu. Each row gets
 * the title, an author line, the introduction and a cover image that Picasso loads from a server
 * base URL plus the article's relative path. The caller supplies the list and a click callback,
 * and tapping either the read-more button or the image hands that row's article back to the
 * callback.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class EduAdapter(
    private val articles: List<EduArticle>,
    private val onArticleClick: (EduArticle) -> Unit
) : RecyclerView.Adapter<EduAdapter.ViewHolder>() {

    /**
     * Base for cover URLs, read from the system property apihealth.server with a built-in
     * fallback. Paths are appended to it directly, so the base must supply the separating slash.
     */
    private val BASE_URL_IMG = System.getProperty("apihealth.server", "https://backend.example/")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val article = articles[position]

        holder.title.text = article.title
        holder.author.text = "Por: ${article.author}"
        holder.intro.text = article.introduction

        // Strips one leading "./" or "/" before joining. For example, "./uploads/a.jpg" and
        // "/uploads/a.jpg" both become base + "uploads/a.jpg".
        if (!article.card_image_path.isNullOrEmpty()) {
            var cleanPath = article.card_image_path
            if (cleanPath.startsWith("./")) cleanPath = cleanPath.substring(2)
            else if (cleanPath.startsWith("/")) cleanPath = cleanPath.substring(1)
            val finalUrl = BASE_URL_IMG + cleanPath

            Picasso.get()
                .load(finalUrl)
                .fit().centerCrop()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.stat_notify_error)
                .into(holder.img)
        } else {
            // Set explicitly so that a recycled row does not keep the previous article's cover.
            holder.img.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // Ambos clics abren el detalle del artículo
        holder.btn.setOnClickListener { onArticleClick(article) }
        holder.img.setOnClickListener { onArticleClick(article) }
    }

    override fun getItemCount(): Int = articles.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgArticle)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val author: TextView = view.findViewById(R.id.tvAuthor)
        val intro: TextView = view.findViewById(R.id.tvIntro)
        val btn: Button = view.findViewById(R.id.btnReadMore)
    }
}
