/*
 * Shows a live chat that polls the server for messages newer than the last one seen and appends
 * them to a list shown by a RecyclerView. The user's id and name come from shared preferences and
 * decide which messages count as the user's own. A main-thread Handler reruns the fetch every 3000
 * ms while the fragment is resumed and stops it on pause. The Retrofit callbacks run on the main
 * thread, so they change the message list and the adapter directly. Sending posts the text and
 * then fetches again, so the user's own message arrives through the same polling path as everyone
 * else's.
 */
package com.example.apihealthapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatLiveFragment : Fragment() {
    private lateinit var recycler: RecyclerView
    private lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    private lateinit var adapter: ChatAdapter

    /**
     * Backing list shared with ChatAdapter; it only grows, by appending in id order inside
     * fetchNewMessages.
     */
    private val messages = mutableListOf<Message>()
    /**
     * Bound to the main looper so the polling runnable and the UI updates it triggers stay on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var myUserId = 0
    private var myUsername = ""
    /**
     * Highest message id added so far; it is sent as the cursor for the next poll and filters out
     * anything already shown.
     */
    private var lastMessageId = 0

    private val updateRunnable = object : Runnable {
        override fun run() {
            fetchNewMessages()
            // Reschedules itself, so the loop runs until onPause removes it.
            handler.postDelayed(this, 3000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chat_live, container, false)
        val prefs = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)

        // Falls back to "Yo" when no name was saved; an id of 0 marks a missing user and blocks
        // sending.
        myUsername = prefs.getString("MY_USERNAME", "Yo") ?: "Yo"
        myUserId = prefs.getInt("MY_USER_ID", 0)

        recycler = view.findViewById(R.id.recyclerLiveChat)
        etMessage = view.findViewById(R.id.etLiveMessage)
        btnSend = view.findViewById(R.id.btnSendLive)

        adapter = ChatAdapter(messages)
        val layoutManager = LinearLayoutManager(context)
        // New rows fill from the bottom up, the usual chat layout.
        layoutManager.stackFromEnd = true
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter

        btnSend.setOnClickListener {
            val msg = etMessage.text.toString().trim()
            // Blank or whitespace-only input is ignored.
            if (msg.isNotEmpty()) sendMessage(msg)
        }
        return view
    }

    /**
     * Fetches once, then posts the loop, which fetches again at once; both requests may carry the
     * same cursor, and the id check drops anything the first response already added.
     */
    override fun onResume() { super.onResume(); fetchNewMessages(); handler.post(updateRunnable) }
    /**
     * Stops future polls only; a request already enqueued still delivers its response.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(updateRunnable) }

    private fun fetchNewMessages() {
        ApiClient.getInstance().getLiveMessages(lastMessageId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Anything other than a body with status "success" is dropped with no message to
                // the user.
                if (body != null && body.has("status") && body.get("status").asString == "success") {
                    if (body.has("messages")) {
                        val array = body.getAsJsonArray("messages")
                        if (array.size() > 0) {
                            var hasNew = false
                            for (element in array) {
                                try {
                                    val item = element.asJsonObject

                                    // 1. Obtenemos ID
                                    val id = if (item.has("id")) item.get("id").asInt else 0

                                    // 2. Obtenemos el nombre del servidor.
                                    // Si no viene, intentamos poner "Usuario X" para que sea claro
                                    var username = "Anónimo"
                                    // A username that is missing or null falls back to "Usuario"
                                    // plus the user_id; one that is present but empty becomes
                                    // "Anónimo".
                                    if (item.has("username") && !item.get("username").isJsonNull) {
                                        username = item.get("username").asString
                                        if (username.isEmpty()) username = "Anónimo"
                                    } else if (item.has("user_id")) {
                                        username = "Usuario " + item.get("user_id").asString
                                    }

                                    // 3. Obtenemos mensaje
                                    var msgContent = "..."
                                    // Accepts either message_content or message as the text field,
                                    // preferring message_content.
                                    if (item.has("message_content")) {
                                        msgContent = item.get("message_content").asString
                                    } else if (item.has("message")) {
                                        msgContent = item.get("message").asString
                                    }

                                    // 4. Procesar
                                    if (id > lastMessageId) {
                                        // Entries with empty text are skipped and do not move the
                                        // cursor.
                                        if(msgContent.isNotEmpty()) {
                                            // Ownership is decided by matching user_id against the
                                            // stored id, and for the user's own messages the
                                            // stored name replaces the server's name.
                                            val isSentByUser = item.has("user_id") && item.get("user_id").asInt == myUserId

                                            // Si es mío, uso mi nombre, si no, uso el que me mandó el servidor
                                            val displayName = if (isSentByUser) myUsername else username

                                            messages.add(Message(msgContent, isSentByUser, displayName))
                                            // Example: with the cursor at 4 and ids 5, 7, 6 in
                                            // that order, 5 and 7 are added and the cursor ends at
                                            // 7, so 6 is skipped.
                                            lastMessageId = id
                                            hasNew = true
                                        }
                                    }
                                } catch (e: Exception) { e.printStackTrace() }
                            }
                            // The adapter is refreshed once per batch, and only when something was
                            // added.
                            if (hasNew) { adapter.notifyDataSetChanged(); recycler.scrollToPosition(messages.size - 1) }
                        }
                    }
                }
            }
            // Network failures are ignored; the next poll simply tries again.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun sendMessage(text: String) {
        // With no stored user id, sending is silently skipped.
        if (myUserId <= 0) return

        // Enviamos el nombre junto con el mensaje
        ApiClient.getInstance().sendLiveMessage(myUserId, myUsername, text)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.has("status") && body.get("status").asString == "success") {
                            // The input is cleared only after the server confirms the send, so a
                            // failed send leaves the text in place.
                            etMessage.text.clear()
                            // The sent message is not added locally; this fetch picks it up with
                            // its server id, which keeps the cursor consistent.
                            fetchNewMessages()
                        }
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
            })
    }
}
