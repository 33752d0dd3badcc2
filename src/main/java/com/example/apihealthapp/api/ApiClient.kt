/*
 * Builds one shared Retrofit ApiService on an OkHttp client with 90-second connect, read and write
 * timeouts and an interceptor that can log every response. The base URL comes from the system
 * property apihealth.server, with a fixed default. The service is created lazily on first use, and
 * instance and getInstance() return the same object.
 */
package com.example.apihealthapp.api

import android.util.Log
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Read once, when the object is first initialized; changing the property after that has no
     * effect.
     */
    private val BASE_URL = System.getProperty("apihealth.server", "https://backend.example/")

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            @Throws(java.io.IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // The request is sent unchanged and logging starts only after the server answers,
                // so a call that throws in proceed logs nothing.
                val response = chain.proceed(request)
                // Las respuestas llevan datos personales: solo van al log si se activa la etiqueta API_ESPIA
                if (!Log.isLoggable("API_ESPIA", Log.DEBUG)) return response

                // peekBody no consume el cuerpo, así que podemos leerlo y seguir usando la respuesta
                val rawJson = response.peekBody(Long.MAX_VALUE).string()

                Log.e("API_ESPIA", "------------------------------------------------")
                Log.e("API_ESPIA", "CÓDIGO: ${response.code}")
                Log.e("API_ESPIA", "RESPUESTA DEL PHP: $rawJson")
                Log.e("API_ESPIA", "------------------------------------------------")

                return response
            }
        })
        .build()
    /**
     * Lenient mode lets Gson accept loosely formed JSON, such as unquoted names, instead of
     * throwing.
     */
    private val gson = GsonBuilder().setLenient().create()
    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient) // <--- Conectamos el espía aquí
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * The property instance already compiles to a JVM getter named getInstance, so this function
     * is renamed apiService to avoid a clash.
     */
    @JvmName("apiService")
    fun getInstance(): ApiService = instance
}
