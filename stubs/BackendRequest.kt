// Sustituto del backend PHP de ApiHealth: lectura de peticiones (query, formulario, JSON, multipart) y envío de respuestas.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8

// Archivo recibido en una parte multipart
class Upload(val filename: String, val bytes: ByteArray)

// Petición leída: todos los campos de texto juntos y los archivos aparte
class Request(val params: Map<String, String>, val files: Map<String, Upload>) {
    fun text(name: String) = params[name]?.trim().orEmpty()
    fun int(name: String) = params[name]?.trim()?.toIntOrNull() ?: 0
    fun double(name: String) = params[name]?.trim()?.toDoubleOrNull()
}

fun readRequest(ex: HttpExchange): Request {
    val params = parseUrlEncoded(ex.requestURI.rawQuery)
    val files = mutableMapOf<String, Upload>()
    val body = ex.requestBody.readBytes()
    val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    when {
        body.isEmpty() -> {}
        type.startsWith("multipart/") -> parseMultipart(body, type, params, files)
        type.contains("json") -> JsonParser.parseString(String(body, UTF_8)).asJsonObject.entrySet()
            .filter { it.value.isJsonPrimitive }
            .forEach { params[it.key] = it.value.asString }
        else -> params += parseUrlEncoded(String(body, UTF_8))
    }
    return Request(params, files)
}

// "a=1&b=dos" -> mapa ya decodificado
private fun parseUrlEncoded(text: String?): MutableMap<String, String> {
    val map = mutableMapOf<String, String>()
    for (pair in text.orEmpty().split("&")) {
        if (pair.isEmpty()) continue
        map[URLDecoder.decode(pair.substringBefore("="), UTF_8)] = URLDecoder.decode(pair.substringAfter("=", ""), UTF_8)
    }
    return map
}

// Multipart mínimo: partes separadas por el boundary, cabeceras, línea vacía y contenido
private fun parseMultipart(body: ByteArray, type: String, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
    val boundary = type.substringAfter("boundary=").substringBefore(";").trim().trim('"')
    // ISO-8859-1 guarda cada byte como un carácter, así la imagen no se altera
    for (chunk in String(body, ISO_8859_1).split("--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val head = chunk.substringBefore("\r\n\r\n")
        val bytes = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(ISO_8859_1)
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: continue
        val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        if (filename == null) params[name] = String(bytes, UTF_8)
        else if (bytes.isNotEmpty()) files[name] = Upload(filename, bytes)
    }
}

fun HttpExchange.send(code: Int, bytes: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
