package com.example.apihealthapp

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Miniaturas de las fotos de la colmena. El clic entrega la ruta de la foto.
 */
class GalleryAdapter(
    private var images: List<String>,
    private val isMini: Boolean,
    private val onImageClick: (String) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.ivGalleryImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_image, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val path = images[position]
        // Miniatura reducida para no cargar la foto completa (más aún en la galería mini)
        val options = BitmapFactory.Options().apply { inSampleSize = if (isMini) 8 else 4 }
        holder.img.setImageBitmap(BitmapFactory.decodeFile(path, options))
        holder.itemView.setOnClickListener { onImageClick(path) }
    }

    override fun getItemCount() = images.size

    fun updateData(newImages: List<String>) {
        images = newImages
        notifyDataSetChanged()
    }
}
