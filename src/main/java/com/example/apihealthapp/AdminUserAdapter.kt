/*
 * Renders each UserAdmin as a row with its username and role, and passes taps on the row's two
 * buttons to callbacks supplied by the owner. The adapter reads the list by reference, so it shows
 * whatever the caller has put in that list once the caller notifies it.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AdminUserAdapter(
    private val users: List<UserAdmin>,
    private val onEditClick: (UserAdmin) -> Unit, // Edita el ROL
    private val onDeleteClick: (UserAdmin) -> Unit
) : RecyclerView.Adapter<AdminUserAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvUsername)
        val tvRole: TextView = view.findViewById(R.id.tvRole)
        val btnEdit: ImageButton = view.findViewById(R.id.btnEditRole) // Se usa para cambiar Rol
        val btnDelete: ImageButton = view.findViewById(R.id.btnDeleteUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_admin, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.tvName.text = user.username
        holder.tvRole.text = "Rol: ${user.role}"

        // Listeners are replaced on every bind and capture this position's user, so a recycled row
        // reports the user it now shows.
        holder.btnEdit.setOnClickListener { onEditClick(user) }
        holder.btnDelete.setOnClickListener { onDeleteClick(user) }
    }

    override fun getItemCount() = users.size
}
