/*
 * Shows chat messages in a RecyclerView. Every row inflates one layout that holds both a sent
 * bubble and a received bubble, and it shows only the one that matches the message's isSentByUser
 * flag. The adapter only reads the list by position and size and never changes it.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChatAdapter(private val messages: List<Message>) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutReceive: LinearLayout = view.findViewById(R.id.layout_receive)
        val textReceive: TextView = view.findViewById(R.id.text_receive)
        val tvSenderName: TextView = view.findViewById(R.id.tvSenderName) // Necesario para mostrar quién habla

        val layoutSent: LinearLayout = view.findViewById(R.id.layout_sent)
        val textSent: TextView = view.findViewById(R.id.text_sent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val msg = messages[position]

        // Each branch sets both visibilities, because a recycled holder keeps whatever the
        // previous message showed.
        if (msg.isSentByUser) {
            // --- Mensaje enviado (Lo mío) ---
            holder.layoutSent.visibility = View.VISIBLE
            holder.layoutReceive.visibility = View.GONE
            holder.textSent.text = msg.text
        } else {
            // --- Mensaje recibido ---
            holder.layoutReceive.visibility = View.VISIBLE
            holder.layoutSent.visibility = View.GONE
            holder.textReceive.text = msg.text

            // Mostrar el nombre del remitente si existe
            if (msg.username.isNotEmpty()) {
                holder.tvSenderName.visibility = View.VISIBLE
                holder.tvSenderName.text = msg.username
            } else {
                holder.tvSenderName.visibility = View.GONE
            }
        }
    }

    override fun getItemCount() = messages.size
}
