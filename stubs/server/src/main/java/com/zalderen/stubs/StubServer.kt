// Stand-in for the hosts these machines cannot reach (GitHub, the Microsoft / Xbox / Minecraft
// sign-in services, Mojang and the mod loaders): one HTTPS server on port 443 of this machine,
// answering for every name in stubs/hosts. Its certificate is made here on first start.
package com.zalderen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val PASSWORD = "changeit"

/** `java -jar stubs-server.jar [stubsDir]`: serves until stopped. */
fun main(args: Array<String>) {
    val stubsDir = Path.of(args.firstOrNull() ?: "stubs").toAbsolutePath().normalize()
    StubServer.start(stubsDir)
    println("Stand-ins serving on https://127.0.0.1:443 from $stubsDir")
}

class Response(val status: Int, val body: ByteArray, val type: String = "application/json") {
    constructor(status: Int, text: String, type: String = "application/json") : this(status, text.toByteArray(), type)
}

class Request(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath.let { URLDecoder.decode(it, Charsets.UTF_8) }
    val query: Map<String, String> = form(exchange.requestURI.rawQuery ?: "")
    val body: String = exchange.requestBody.readBytes().decodeToString()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
}

fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
}

val notFound get() = Response(404, """{"message":"Not Found"}""")

/** A JSON value from plain Kotlin values: maps, lists, strings, numbers, booleans and null. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is List<*> -> JsonArray(value.map(::json))
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

fun ok(vararg pairs: Pair<String, Any?>) = Response(200, json(mapOf(*pairs)).toString())

fun sha1(bytes: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

/** A small, always identical jar for a library path, so its SHA-1 is known before it is asked for. */
fun stubJar(name: String, vararg files: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        (listOf("stub.txt" to "Stand-in for $name\n") + files).forEach { (entry, text) ->
            zip.putNextEntry(ZipEntry(entry).apply { time = 0L })
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

object StubServer {
    @Volatile private var server: HttpsServer? = null

    /** For tests: starts the stand-ins in this JVM unless something already serves port 443. */
    @Synchronized
    fun ensureRunning(stubsDir: Path) {
        if (server != null || runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
        start(stubsDir)
    }

    @Synchronized
    fun start(stubsDir: Path) {
        val tls = stubsDir.resolve("target/tls")
        val secret = Tls.ensure(stubsDir.resolve("hosts"), tls)
        val github = GitHubStub(stubsDir.resolve("data/github"))
        val auth = AuthStub(secret)
        val mojang = MojangStub(stubsDir)
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            Files.newInputStream(tls.resolve("server.p12")).use { load(it, PASSWORD.toCharArray()) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        https.createContext("/") { exchange ->
            val response = runCatching {
                val request = Request(exchange)
                val host = request.header("Host")?.substringBefore(':').orEmpty()
                github.handle(host, request) ?: auth.handle(host, request) ?: mojang.handle(host, request) ?: notFound
            }.getOrElse { Response(500, """{"message":"${it.message?.replace("\"", "'")}"}""") }
            exchange.responseHeaders.add("Content-Type", response.type)
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            exchange.responseBody.use { it.write(response.body) }
        }
        https.start()
        server = https
    }
}
