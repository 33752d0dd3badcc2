/*
 * Shows a user administration screen where the stored role lets the admin list all users, change a
 * user's role, delete a user, or wipe the global chat. onCreateView reads the role from shared
 * preferences once, builds the adapter over the shared usersList and starts the first load. Every
 * request carries that role and runs asynchronously through ApiClient. A successful role change
 * and any delete response both call loadUsers, which refills usersList in place and notifies the
 * adapter.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdminFragment : Fragment() {

    private lateinit var adapter: AdminUserAdapter
    /**
     * The adapter receives this same list instance, so loadUsers clears and refills it rather than
     * replacing it; notifyDataSetChanged then shows the new contents.
     */
    private val usersList = mutableListOf<UserAdmin>()
    /**
     * Holds "general" until onCreateView reads preferences; after that it is sent as the role in
     * every request.
     */
    private var myRole: String = "general"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_admin, container, false)

        val prefs = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        // getString's signature allows null, so the elvis fallback keeps myRole non-null.
        myRole = prefs.getString("MY_ROLE", "general") ?: "general"

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerUsers)
        val btnClear = view.findViewById<Button>(R.id.btnClearChat)

        // The adapter must exist before loadUsers runs, because its callback calls
        // adapter.notifyDataSetChanged on the lateinit field.
        adapter = AdminUserAdapter(usersList,
            onEditClick = { user -> showChangeRoleDialog(user) },
            onDeleteClick = { user -> confirmDelete(user) }
        )

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // The request is asynchronous, so the list stays empty until the response arrives.
        loadUsers()

        btnClear.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("¿ESTÁS SEGURO?")
                .setMessage("Esto borrará TODOS los mensajes del chat global.")
                .setPositiveButton("SÍ, BORRAR") { _, _ -> clearChat() }
                .setNegativeButton("Cancelar", null).show()
        }

        return view
    }

    /**
     * The list is rebuilt only when the body has status "success". It is cleared first and then
     * refilled from the "users" array, and each element must supply id, username, email, role and
     * created_at. A null body or any other status leaves the current list and shows nothing.
     */
    fun loadUsers() {
        ApiClient.getInstance().getAllUsers(myRole).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                if (body != null && body["status"].asString == "success") {
                    usersList.clear()
                    val array = body.getAsJsonArray("users")
                    for (el in array) {
                        val obj = el.asJsonObject
                        usersList.add(UserAdmin(
                            obj["id"].asInt, obj["username"].asString, obj["email"].asString,
                            obj["role"].asString, obj["created_at"].asString
                        ))
                    }
                    adapter.notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // If the fragment has no context, the elvis return skips the toast.
                Toast.makeText(context ?: return, "Error de red al cargar usuarios", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showChangeRoleDialog(user: UserAdmin) {
        // The dialog reports the tapped index, so this array order decides the role; which = 2
        // sends "apicultor".
        val roles = arrayOf("admin", "general", "apicultor", "profesional")
        AlertDialog.Builder(context).setTitle("Cambiar rol a ${user.username}")
            .setItems(roles) { _, which -> updateRole(user.id, roles[which]) }.show()
    }

    private fun updateRole(targetId: Int, newRole: String) {
        val body = JsonObject()
        body.addProperty("admin_role", myRole)
        body.addProperty("target_user_id", targetId)
        body.addProperty("new_role", newRole)

        ApiClient.getInstance().updateUserRole(body).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Only the HTTP status is checked; the body is not read before the toast and the
                // reload.
                if (response.isSuccessful) {
                    Toast.makeText(context ?: return, "Rol actualizado", Toast.LENGTH_SHORT).show()
                    loadUsers()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(context ?: return, "Error de red: el rol no cambió", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun confirmDelete(user: UserAdmin) {
        AlertDialog.Builder(context).setTitle("Eliminar Usuario").setMessage("¿Eliminar a ${user.username}? No hay vuelta atrás.")
            .setPositiveButton("Eliminar") { _, _ ->
                val body = JsonObject()
                body.addProperty("admin_role", myRole)
                body.addProperty("target_user_id", user.id)
                ApiClient.getInstance().deleteUser(body).enqueue(object : Callback<JsonObject> {
                    // Every response, whatever its status, just reloads the list, so a refused
                    // deletion shows the unchanged list with no message.
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) { loadUsers() }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Toast.makeText(context ?: return, "Error de red: el usuario no se eliminó", Toast.LENGTH_SHORT).show()
                    }
                })
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun clearChat() {
        val body = JsonObject()
        body.addProperty("admin_role", myRole)
        ApiClient.getInstance().clearChatGlobal(body).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The safe calls turn a missing body, a missing field or any status other than
                // "success" into false.
                val done = response.body()?.get("status")?.asString == "success"
                Toast.makeText(context ?: return, if (done) "Chat Limpiado" else "Error al limpiar el chat", Toast.LENGTH_SHORT).show()
            }
            // A network failure gives the user no feedback.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }
}
