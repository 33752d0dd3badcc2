/*
 * Runs the login form. On a click it checks that both fields are filled, then sends the
 * credentials through ApiClient's login call. The server's reply decides what happens next: on
 * success the session is saved and the dashboard replaces this screen, otherwise a toast explains
 * the failure. DashboardActivity and the test helpers read the same preference keys written here.
 */
package com.example.apihealthapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Inicio de sesión: guarda id, nombre y rol en "MisPreferencias" y abre el panel.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        val etUser = findViewById<EditText>(R.id.etUser)
        val etPass = findViewById<EditText>(R.id.etPass)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The username is trimmed but the password is not, so spaces inside a password are
            // kept. A username made only of spaces counts as empty.
            val user = etUser.text.toString().trim()
            val pass = etPass.text.toString()
            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Ingresa usuario y contraseña", Toast.LENGTH_SHORT).show()
            } else {
                login(user, pass)
            }
        }
    }

    private fun login(user: String, pass: String) {
        ApiClient.getInstance().loginForm(user, pass).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Success requires a body whose "status" is "success"; a missing body, such as
                // from an error response, goes to the else branch.
                if (body != null && body.has("status") && body.get("status").asString == "success") {
                    val u = body.getAsJsonObject("user")
                    // apply writes to disk in the background, but the values are available in
                    // memory at once, so the dashboard started next can read them.
                    getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                        .putInt("MY_USER_ID", u.get("id").asInt)
                        .putString("MY_USERNAME", u.get("username").asString)
                        .putString("MY_ROLE", u.get("role").asString)
                        .apply()
                    startActivity(Intent(this@MainActivity, DashboardActivity::class.java))
                    // Finishing removes the login from the back stack, so Back from the dashboard
                    // does not return to it.
                    finish()
                } else {
                    // The server's "message" is shown when present; otherwise a generic text is
                    // used.
                    val msg = if (body != null && body.has("message")) body.get("message").asString else "Error al iniciar sesión"
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }
            // Network failures get their own toast, separate from rejected credentials.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@MainActivity, "Fallo de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
