/*
 * Sends hive analysis requests to a server by two routes and reports the outcome through a
 * BeeAnalysisCallback. analyzeSmart posts a JSON body with the user id through the shared Retrofit
 * client and reads the fields from a "data" object. analyzeHive builds a multipart/form-data
 * request by hand on a new thread, writing four text fields and the image file. It then posts the
 * raw response text to processResult on the main looper. The two routes expect different response
 * shapes: processResult reads an "ai_result" object with analysis, risk and count.
 */
package com.example.apihealthapp

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object BeeService {

    // ===============================================================
    // ÚNICA RUTA IMPORTANTE
    // ===============================================================
    private val SERVER_URL = System.getProperty("apihealth.server", "https://hive-server.example/") + "api_bee_full.php"

    // 1. MODO AUTOMÁTICO (JSON)
    fun analyzeSmart(userId: Int, callback: BeeAnalysisCallback) {
        val jsonBody = JsonObject()
        jsonBody.addProperty("user_id", userId)

        Log.d("API_BEE", "Solicitando análisis veterinario para ID: $userId")

        // Llamamos a la instancia Singleton de Retrofit
        ApiClient.getInstance().analyzeHiveSmart(jsonBody).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                try {
                    // A non-successful HTTP code or an empty body reports the code, for example
                    // "Error del servidor: 500".
                    if (response.isSuccessful && response.body() != null) {
                        val res = response.body()!!

                        // A missing status or any value other than "success" counts as failure,
                        // and the server's message is passed on when present.
                        if (res.has("status") && res.get("status").asString == "success") {
                            // If "data" is absent this is null and the next has() call throws,
                            // which the catch below turns into onError.
                            val data = res.getAsJsonObject("data")
                            val diagnosis = if (data.has("diagnosis")) data.get("diagnosis").asString else "Sin diagnóstico"
                            val risk = if (data.has("risk")) data.get("risk").asString else "bajo"
                            // Absent fields fall back to defaults, so a success with an empty data
                            // object gives "Sin diagnóstico", "bajo" and 0.
                            val varroa = if (data.has("varroa_estimated")) data.get("varroa_estimated").asInt else 0

                            callback.onSuccess(diagnosis, risk, varroa)
                        } else {
                            val msg = if (res.has("message")) res.get("message").asString else "Error desconocido"
                            callback.onError(msg)
                        }
                    } else {
                        callback.onError("Error del servidor: ${response.code()}")
                    }
                } catch (e: Exception) {
                    callback.onError("Error procesando respuesta: ${e.message}")
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The Throwable is not used, so every transport failure gives the same message.
                callback.onError("Fallo de conexión. Revisa internet.")
            }
        })
    }

    // 2. MODO MANUAL (Multipart - Subida de foto desde el celular)
    fun analyzeHive(
        imagePath: String,
        temp: Double,
        hum: Double,
        userId: Int,
        hiveId: String,
        callback: BeeAnalysisCallback
    ) {
        // The blocking HttpURLConnection work runs on its own thread so it stays off the main
        // thread.
        Thread {
            Log.e("API_BEE", ">>> INICIANDO HILO DE CONEXIÓN <<<")

            // The same boundary string goes in the Content-Type header and in every part
            // delimiter.
            val boundary = UUID.randomUUID().toString()
            // Assigned on every path (missing file, server reply or exception) before it is posted
            // to processResult.
            var finalResponse: String

            try {
                Log.d("API_BEE", "Intentando conectar a: $SERVER_URL")

                val imageFile = File(imagePath)
                // No connection is opened here, and this text is not JSON, so processResult
                // reports it as the invalid-response error and not as this message.
                if (!imageFile.exists()) {
                    Log.e("API_BEE", "ERROR: No encuentro la foto en: $imagePath")
                    finalResponse = "Error: Foto no encontrada en celular"
                } else {
                    // --- Preparar Conexión ---
                    val url = URL(SERVER_URL)
                    val conn = url.openConnection() as HttpURLConnection

                    // Configuración de red
                    conn.requestMethod = "POST"
                    conn.doInput = true
                    conn.doOutput = true
                    conn.useCaches = false
                    // Timeouts are in milliseconds.
                    conn.connectTimeout = 15000 // 15 segundos para conectar
                    conn.readTimeout = 40000    // 40 segundos para esperar al PHP
                    conn.setRequestProperty("Connection", "Keep-Alive")
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                    // --- Escribir Datos ---
                    Log.d("API_BEE", "Enviando datos...")
                    // Getting the output stream starts the request, so the method and headers must
                    // already be set above.
                    val dos = DataOutputStream(conn.outputStream)

                    // Campos de texto
                    addFormField(dos, boundary, "user_id", userId.toString())
                    addFormField(dos, boundary, "colmena_id", hiveId)
                    addFormField(dos, boundary, "temp", temp.toString())
                    addFormField(dos, boundary, "hum", hum.toString())

                    // Archivo
                    dos.writeBytes("--$boundary\r\n")
                    dos.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"${imageFile.name}\"\r\n")
                    dos.writeBytes("Content-Type: image/jpeg\r\n") // Asumimos JPG
                    dos.writeBytes("\r\n")

                    // Copies the file in chunks of up to 1,048,576 bytes; bytesRead limits each
                    // write, so a short final chunk writes only the bytes it really read.
                    FileInputStream(imageFile).use { fis ->
                        val bufferSize = 1024 * 1024
                        val buffer = ByteArray(bufferSize)
                        var bytesRead: Int
                        while (fis.read(buffer).also { bytesRead = it } != -1) {
                            dos.write(buffer, 0, bytesRead)
                        }
                    }

                    dos.writeBytes("\r\n")
                    // The trailing "--" after the boundary ends the multipart body.
                    dos.writeBytes("--$boundary--\r\n")
                    dos.flush()
                    dos.close()

                    // --- Leer Respuesta ---
                    Log.d("API_BEE", "Datos enviados. Esperando respuesta del servidor...")
                    // Waits for the server's reply, bounded by the 40-second read timeout.
                    val responseCode = conn.responseCode
                    Log.d("API_BEE", "Código recibido: $responseCode")

                    val inputStream =
                        if (responseCode == 200) conn.inputStream else conn.errorStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Lines are joined without separators, which does not affect JSON parsing.
                        response.append(line)
                    }
                    reader.close()
                    finalResponse = response.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("API_BEE", "CRASH DE RED: ${e.message}")
                // Any failure while connecting, writing or reading ends here with the exception
                // message as the result.
                finalResponse = "Error Red: ${e.message}"
            }

            // The result is handed to the callback on the main thread.
            Handler(Looper.getMainLooper()).post { processResult(finalResponse, callback) }
        }.start()
    }

    // --- Helpers ---
    @Throws(IOException::class)
    private fun addFormField(
        dos: DataOutputStream,
        boundary: String,
        name: String,
        value: String
    ) {
        // Each text part: delimiter, header, content type, a blank line, then the value ending in
        // CRLF.
        dos.writeBytes("--$boundary\r\n")
        dos.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n")
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
        dos.writeBytes("\r\n")
        dos.writeBytes("$value\r\n")
    }

    private fun processResult(result: String, callback: BeeAnalysisCallback) {
        Log.d("API_BEE", "Respuesta final: $result")
        try {
            // Only text that starts with "{" after trimming is parsed; for example "Error Red:
            // timeout" goes to the invalid-response branch.
            if (result.trim().startsWith("{")) {
                val json = JSONObject(result)
                if (json.has("status") && json.getString("status") == "success") {
                    // Throws when "ai_result" is missing, and the catch then reports the raw
                    // response.
                    val aiObj = json.getJSONObject("ai_result")
                    val content = aiObj.optString("analysis", "Sin detalles")
                    val risk = aiObj.optString("risk", "sano")
                    // Defaults apply to absent fields: a success with an empty ai_result gives
                    // "Sin detalles", "sano" and 0.
                    val count = aiObj.optInt("count", 0)
                    callback.onSuccess(content, risk, count)
                } else {
                    val msg = json.optString("message", "Error del servidor")
                    callback.onError(msg)
                }
            } else {
                // Si el servidor no responde JSON
                callback.onError("Respuesta inválida del servidor (No es JSON)")
            }
        } catch (e: Exception) {
            // Reached on malformed JSON or a missing ai_result; the raw response text is included
            // in the message.
            callback.onError("Error leyendo respuesta: $result")
        }
    }
}
