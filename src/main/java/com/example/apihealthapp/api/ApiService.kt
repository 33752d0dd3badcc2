package com.example.apihealthapp.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    // --- 1. MODULO USUARIOS ---
    // 1. LOGIN (formulario)
    @FormUrlEncoded
    @POST("api_login")
    fun loginForm(@Field("username") user: String, @Field("password") pass: String): Call<JsonObject>

    // --- ASISTENTE IA ---
    @POST("maia_api")
    fun chatMaia(@Body body: JsonObject): Call<JsonObject>
    @POST("api_bee_smart")
    fun analyzeHiveSmart(@Body body: JsonObject): Call<JsonObject>

    // --- CHAT EN TIEMPO REAL ---
    @GET("get_chat_messages")
    fun getLiveMessages(@Query("last_id") lastId: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("sendchatmessage")
    fun sendLiveMessage(
        @Field("user_id") userId: Int,
        @Field("username") username: String,
        @Field("message") message: String
    ): Call<JsonObject>

    // 2. COMANDOS ADMIN
    @GET("api_admin_get_users") fun getAllUsers(@Query("role") myRole: String): Call<JsonObject>
    @POST("api_admin_update_role") fun updateUserRole(@Body body: JsonObject): Call<JsonObject>
    @POST("api_admin_delete_user") fun deleteUser(@Body body: JsonObject): Call<JsonObject>
    @POST("api_admin_clear_chat") fun clearChatGlobal(@Body body: JsonObject): Call<JsonObject>
    // --- 2. MODULO MONITOREO COLMENAS ---

    // Sube telemetría + foto + informe PDF en una sola petición
    @Multipart
    @POST("api_sync_full")
    fun uploadFullSync(
        @Part("user_id") userId: RequestBody,
        @Part("colmena_id") colmenaId: RequestBody,
        @Part("temperature") temp: RequestBody,
        @Part("humidity") hum: RequestBody,
        @Part("pressure") press: RequestBody,
        @Part("latitude") lat: RequestBody,
        @Part("longitude") lon: RequestBody,
        @Part image: MultipartBody.Part, // La foto
        @Part pdf: MultipartBody.Part  // El informe (PDF)
    ): Call<JsonObject>

    // --- 3. MODULO EDUCACIÓN Y RECURSOS (Gestión de Contenidos) ---

    // Obtener el contenido educativo
    @GET("api_get_education")
    fun getEduContent(): Call<JsonObject>

    @Multipart
    @POST("api_create_education")
    fun createEduContent(
        @Part("user_id") userId: RequestBody,
        @Part("title") title: RequestBody,
        @Part("introduction") intro: RequestBody,
        @Part("content") content: RequestBody,
        @Part("author") author: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<JsonObject>

    // --- SOLICITUD MOBILE (Datos del Dashboard) ---
    @GET("api_get_dashboard")
    fun getDashboard(@Query("user_id") userId: Int): Call<JsonObject>

    // --- SOLICITUD MOBILE (Datos de los Planes) ---
    @GET("api_get_plans")
    fun getPlans(): Call<JsonObject>

    // --- SOLICITUD MOBILE (Obtener las publicaciones del foro por categoría) ---
    @GET("api_get_forum")
    fun getForumPosts(
        @Query("category") category: String,
        @Query("user_id") userId: Int
    ): Call<JsonObject>

    // --- SOLICITUD MOBILE (Publicar en el Muro) ---
    @Multipart
    @POST("api_create_post")
    fun createPostWithImage(
        @Part("user_id") userId: RequestBody,
        @Part("title") title: RequestBody,
        @Part("content") content: RequestBody,
        @Part("category") category: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<JsonObject>

    // --- SOLICITUD MOBILE (Borrar una publicación) ---
    @POST("api_delete_post")
    fun deletePost(@Body body: JsonObject): Call<JsonObject>

    // --- SOLICITUD MOBILE (Obtener los comentarios) ---
    @GET("api_get_post_comments")
    fun getPostComments(@Query("post_id") postId: Int): Call<JsonObject>

    // --- SOLICITUD MOBILE (Publicar un comentario) ---
    @POST("api_forum_comment")
    fun commentOnPost(@Body body: JsonObject): Call<JsonObject>

    // --- SOLICITUD MOBILE (Reaccionar a una publicación) ---
    @POST("api_forum_reaction")
    fun reactToPost(@Body body: JsonObject): Call<JsonObject>

    // --- SOLICITUD DE VERIFICACIÓN DE SUSCRIPCIÓN ---
    @POST("api_check_subscription")
    fun checkSubscription(@Body body: JsonObject): Call<JsonObject>

    @GET("api_get_maia_history")
    fun getMaiaHistory(@Query("user_id") userId: Int): Call<JsonObject>
    // --- ACTUALIZAR PERFIL ---
    @Multipart
    @POST("api_update_profile")
    fun updateUserProfile(
        @Part("user_id") userId: RequestBody,
        @Part("nombre_completo") name: RequestBody,
        @Part("telefono") phone: RequestBody,
        @Part("direccion") address: RequestBody,
        @Part("pais") country: RequestBody,
        @Part avatar: MultipartBody.Part
    ): Call<JsonObject>

    // --- BUSCAR UN PERFIL DE USUARIO ---
    @GET("api_get_profile")
    fun getUserProfile(@Query("user_id") userId: Int): Call<JsonObject>
}
