// Sustituto en memoria del backend PHP de ApiHealth: login, chat, foro, educación, admin, planes, análisis de colmena
// y las páginas web del informe y del pago (sustituto de cobro: nunca cobra).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt

object BackendServer {
    // Datos del archivo semilla
    class User(val id: Int, val username: String, val password: String, var role: String, val email: String, val created_at: String)
    class Plan(val id: Int, val name: String, val price: Double, val price_formatted: String, val currency: String, val hive_limit: Int)
    class Post(val id: Int, val user_id: Int, val title: String, val content: String, val category: String, val created_at: String, val image_path: String?)
    class Article(val id: Int, val title: String, val author: String, val introduction: String, val content: String, val card_image_path: String?, val created_at: String)
    class Seed(val users: List<User>, val plans: List<Plan>, val posts: List<Post>, val articles: List<Article>)

    // Datos que nacen en el servidor
    class Message(val id: Int, val user_id: Int, val username: String, val message: String)
    class Comment(val post_id: Int, val user_id: Int, val comment: String)
    class Reading(val user_id: Int, val colmena_id: String, val temp: Double, val hum: Double, val image_path: String?)

    private val CATEGORIES = listOf("comunicados_generales", "nuevas_publicaciones", "enfermedades_reportadas",
        "dudas_usuarios", "nuevos_apihealth", "comunicados_admin")
    private val ROLES = listOf("admin", "general", "apicultor", "profesional")

    private val gson = GsonBuilder().serializeNulls().create()
    private val users = mutableListOf<User>()
    private val plans = mutableListOf<Plan>()
    private val posts = mutableListOf<Post>()
    private val articles = mutableListOf<Article>()
    private val messages = mutableListOf<Message>()
    private val comments = mutableListOf<Comment>()
    private val readings = mutableListOf<Reading>()
    private val reactions = mutableMapOf<Pair<Int, Int>, String>() // (post, usuario) -> "like" | "dislike"
    private val uploads = mutableMapOf<String, ByteArray>()         // "uploads/7.jpg" -> bytes
    private var seq = 0                                             // último id entregado

    // Arranca una sola vez por JVM en 127.0.0.1 con un puerto libre
    val url: String by lazy {
        reset()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        // Arrancado desde un hilo daemon, su hilo también lo es y no retiene la JVM
        thread(isDaemon = true) { server.start() }.join()
        "http://127.0.0.1:${server.address.port}/".also { System.setProperty("apihealth.server", it) }
    }

    // Vuelve a cargar todos los datos desde la semilla
    @Synchronized
    fun reset() {
        val seed = gson.fromJson(File("stubs/backend-seed.json").readText(), Seed::class.java)
        users.clear(); users += seed.users
        plans.clear(); plans += seed.plans
        posts.clear(); posts += seed.posts
        articles.clear(); articles += seed.articles
        messages.clear(); comments.clear(); readings.clear(); reactions.clear(); uploads.clear()
        seq = (seed.users.map { it.id } + seed.posts.map { it.id } + seed.articles.map { it.id }).maxOrNull() ?: 0
    }

    private fun handle(ex: HttpExchange) = synchronized(this) {
        val path = ex.requestURI.path.removePrefix("/")
        try {
            if (path.startsWith("uploads/")) {
                val bytes = uploads[path]
                if (bytes == null) ex.send(404, json(fail("Imagen no encontrada")), "application/json; charset=utf-8")
                else ex.send(200, bytes, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
            } else if (path == "ver_reporte_movil.php" || path == "crear_pago.php") {
                val r = readRequest(ex)
                val (code, html) = if (path == "crear_pago.php") paymentPage(r.int("plan_id")) else reportPage(r.int("uid"))
                ex.send(code, html.toByteArray(), "text/html; charset=utf-8")
            } else {
                val reply = route(path, readRequest(ex))
                ex.send(if (reply == null) 404 else 200, json(reply ?: fail("Ruta no encontrada: $path")), "application/json; charset=utf-8")
            }
        } catch (e: Exception) {
            ex.send(500, json(fail("Error interno: ${e.message}")), "application/json; charset=utf-8")
        }
    }

    private fun route(path: String, r: Request): JsonObject? = when (path) {
        "api_login" -> login(r)
        "get_chat_messages" -> ok("messages" to messages.filter { it.id > r.int("last_id") })
        "sendchatmessage" -> sendChat(r)
        "api_admin_get_users" -> if (r.text("role") != "admin") denied() else ok("users" to users.map {
            mapOf("id" to it.id, "username" to it.username, "email" to it.email, "role" to it.role, "created_at" to it.created_at)
        })
        "api_admin_update_role" -> if (r.text("admin_role") != "admin") denied() else updateRole(r)
        "api_admin_delete_user" -> if (r.text("admin_role") != "admin") denied() else deleteUser(r)
        "api_admin_clear_chat" -> if (r.text("admin_role") != "admin") denied() else { messages.clear(); ok() }
        "api_get_education" -> ok("articles" to articles.sortedByDescending { it.id })
        "api_create_education" -> createArticle(r)
        "api_get_plans" -> ok("plans" to plans)
        "api_get_forum" -> ok("posts" to posts.filter { it.category == r.text("category") }
            .sortedByDescending { it.id }.map { postJson(it, r.int("user_id")) })
        "api_create_post" -> createPost(r)
        "api_delete_post" -> deletePost(r)
        "api_get_post_comments" -> ok("comments" to comments.filter { it.post_id == r.int("post_id") }.map {
            mapOf("username" to nameOf(it.user_id), "comment" to it.comment, "avatar_path" to null)
        })
        "api_forum_comment" -> addComment(r)
        "api_forum_reaction" -> react(r)
        "api_bee_full.php" -> beeFull(r)
        "api_bee_smart" -> beeSmart(r)
        else -> null
    }

    // --- Usuarios y chat ---
    private fun login(r: Request): JsonObject {
        val u = users.find { it.username == r.text("username") && it.password == r.params["password"] }
            ?: return fail("Usuario o contraseña incorrectos")
        return ok("user" to mapOf("id" to u.id, "username" to u.username, "role" to u.role))
    }

    private fun sendChat(r: Request): JsonObject {
        val userId = r.int("user_id")
        if (userId <= 0 || r.text("message").isEmpty()) return fail("Falta el usuario o el mensaje")
        messages += Message(++seq, userId, r.text("username").ifEmpty { nameOf(userId) }, r.text("message"))
        return ok()
    }

    private fun updateRole(r: Request): JsonObject {
        val user = users.find { it.id == r.int("target_user_id") } ?: return fail("Usuario no encontrado")
        if (r.text("new_role") !in ROLES) return fail("Rol no válido: ${r.text("new_role")}")
        user.role = r.text("new_role")
        return ok()
    }

    private fun deleteUser(r: Request): JsonObject =
        if (users.removeIf { it.id == r.int("target_user_id") }) ok() else fail("Usuario no encontrado")

    // --- Educación ---
    private fun createArticle(r: Request): JsonObject {
        if (r.text("title").isEmpty() || r.text("content").isEmpty()) return fail("Título y contenido son obligatorios")
        articles += Article(++seq, r.text("title"), r.text("author").ifEmpty { nameOf(r.int("user_id")) },
            r.text("introduction"), r.text("content"), save(r.files["image"]), now())
        return ok()
    }

    // --- Foro ---
    private fun postJson(p: Post, userId: Int): Map<String, Any?> {
        val votes = reactions.filterKeys { it.first == p.id }
        return mapOf("id" to p.id, "title" to p.title, "content" to p.content, "category" to p.category,
            "username" to nameOf(p.user_id), "created_at" to p.created_at, "image_path" to p.image_path,
            "likes" to votes.count { it.value == "like" }, "dislikes" to votes.count { it.value == "dislike" },
            "comments_count" to comments.count { it.post_id == p.id },
            "is_liked" to (votes[p.id to userId] == "like"), "is_disliked" to (votes[p.id to userId] == "dislike"))
    }

    private fun createPost(r: Request): JsonObject {
        val user = users.find { it.id == r.int("user_id") } ?: return fail("Usuario no encontrado")
        val category = r.text("category")
        if (r.text("title").isEmpty() || r.text("content").isEmpty()) return fail("Título y contenido son obligatorios")
        if (category !in CATEGORIES) return fail("Categoría no válida: $category")
        if (category == "comunicados_admin" && user.role != "admin") return fail("Solo los administradores publican en comunicados_admin")
        posts += Post(++seq, user.id, r.text("title"), r.text("content"), category, now(), save(r.files["image"]))
        return ok()
    }

    private fun deletePost(r: Request): JsonObject {
        val post = posts.find { it.id == r.int("post_id") } ?: return fail("Publicación no encontrada")
        if (r.text("role") != "admin" && post.user_id != r.int("user_id")) return fail("Solo el autor o un administrador puede borrarla")
        posts.remove(post)
        comments.removeIf { it.post_id == post.id }
        reactions.keys.removeIf { it.first == post.id }
        return ok()
    }

    private fun addComment(r: Request): JsonObject {
        if (posts.none { it.id == r.int("post_id") }) return fail("Publicación no encontrada")
        if (users.none { it.id == r.int("user_id") }) return fail("Usuario no encontrado")
        if (r.text("comment").isEmpty()) return fail("El comentario está vacío")
        comments += Comment(r.int("post_id"), r.int("user_id"), r.text("comment"))
        return ok()
    }

    // Like o dislike: el mismo tipo otra vez lo quita, el otro tipo lo cambia
    private fun react(r: Request): JsonObject {
        val type = r.text("type")
        if (type != "like" && type != "dislike") return fail("Tipo de reacción no válido: $type")
        if (posts.none { it.id == r.int("post_id") }) return fail("Publicación no encontrada")
        if (users.none { it.id == r.int("user_id") }) return fail("Usuario no encontrado")
        val key = r.int("post_id") to r.int("user_id")
        if (reactions[key] == type) reactions.remove(key) else reactions[key] = type
        return ok()
    }

    // --- Colmena (en lugar de la IA) ---
    private fun beeFull(r: Request): JsonObject {
        val temp = r.double("temp")
        val hum = r.double("hum")
        if (temp == null || hum == null) return fail("Faltan la temperatura o la humedad")
        readings += Reading(r.int("user_id"), r.text("colmena_id"), temp, hum, save(r.files["image"]))
        val (text, risk, varroa) = diagnose(temp, hum)
        return ok("ai_result" to mapOf("analysis" to "Colmena ${r.text("colmena_id")}: $text", "risk" to risk, "count" to varroa))
    }

    private fun beeSmart(r: Request): JsonObject {
        val mine = readings.filter { it.user_id == r.int("user_id") }
        if (mine.isEmpty()) return fail("No hay lecturas de colmena para este usuario")
        val (text, risk, varroa) = diagnose(mine.map { it.temp }.average(), mine.map { it.hum }.average())
        return ok("data" to mapOf("diagnosis" to "Promedio de ${mine.size} lectura${if (mine.size == 1) "" else "s"}. $text", "risk" to risk, "varroa_estimated" to varroa))
    }

    // Reglas simples: ideal 23-30 °C y 50-70 % de humedad; cuanto más lejos, más riesgo y más varroa
    private fun diagnose(temp: Double, hum: Double): Triple<String, String, Int> {
        val tempOff = maxOf(23 - temp, temp - 30, 0.0)
        val humOff = maxOf(50 - hum, hum - 70, 0.0)
        val score = tempOff + humOff / 2
        val risk = when { score == 0.0 -> "bajo"; score <= 5 -> "medio"; else -> "alto" }
        val varroa = (tempOff * 3 + humOff).roundToInt()
        val t = when { temp < 23 -> "baja"; temp > 30 -> "alta"; else -> "correcta" }
        val h = when { hum < 50 -> "baja"; hum > 70 -> "alta"; else -> "correcta" }
        val text = "Temperatura %.1f °C (%s, ideal 23-30 °C), humedad %.1f %% (%s, ideal 50-70 %%). Riesgo %s, varroa estimada: %d."
        return Triple(text.format(Locale.ROOT, temp, t, hum, h, risk, varroa), risk, varroa)
    }

    // --- Páginas web ---
    // Informe del usuario calculado de sus lecturas guardadas, con las mismas reglas que api_bee_smart
    private fun reportPage(uid: Int): Pair<Int, String> {
        val user = users.find { it.id == uid } ?: return 404 to page("Error", "Usuario no encontrado")
        val mine = readings.filter { it.user_id == uid }
        if (mine.isEmpty()) return 200 to page("Informe de ${user.username}", "Aún no hay lecturas de colmena.")
        val temp = mine.map { it.temp }.average()
        val hum = mine.map { it.hum }.average()
        return 200 to page("Informe de ${user.username}", "Lecturas: ${mine.size}<br>" +
            "Temperatura media: %.1f °C<br>Humedad media: %.1f %%<br>".format(Locale.ROOT, temp, hum) +
            "Diagnóstico: ${diagnose(temp, hum).first}")
    }

    // Sustituto de la pasarela de pago: nombra el plan y no cobra ni guarda nada
    private fun paymentPage(planId: Int): Pair<Int, String> {
        val plan = plans.find { it.id == planId } ?: return 404 to page("Error", "Plan no encontrado")
        return 200 to page("Plan ${plan.name}", "Precio: ${plan.price_formatted} ${plan.currency}<br>" +
            "Página de pago sustituta: no se ha cobrado nada.")
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$body</p></body></html>"

    // --- Ayudas ---
    private fun save(file: Upload?): String? {
        if (file == null) return null
        val ext = file.filename.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "jpg" }
        val path = "uploads/${++seq}.$ext"
        uploads[path] = file.bytes
        return path
    }

    private fun nameOf(userId: Int) = users.find { it.id == userId }?.username ?: "Usuario eliminado"
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun json(o: JsonObject) = gson.toJson(o).toByteArray()
    private fun denied() = fail("Acceso denegado: solo administradores")

    private fun ok(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        addProperty("status", "success")
        for ((k, v) in pairs) add(k, gson.toJsonTree(v))
    }

    private fun fail(message: String) = JsonObject().apply {
        addProperty("status", "error")
        addProperty("message", message)
    }
}
