// Stand-in replacement of the app's backend (HTTPS on 127.0.0.1) for the start and tests: server, TLS, routing.
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by handlers; becomes a JSON error reply. */
class Fail(val status: Int, message: String, val plain: Boolean = false) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

class Call(val exchange: HttpExchange, val params: List<String>) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val body: JSONObject by lazy {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "Некорректное тело запроса") }
    }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun q(name: String, default: String = ""): String = query[name]?.trim() ?: default
    fun int(name: String, default: Int, range: IntRange): Int {
        val raw = query[name] ?: return default
        return raw.toIntOrNull()?.takeIf { it in range } ?: throw Fail(400, "Недопустимое значение параметра $name")
    }
    fun oneOf(name: String, default: String, allowed: Collection<String>): String =
        q(name, default).ifEmpty { default }.takeIf { it in allowed } ?: throw Fail(400, "Недопустимое значение параметра $name")
    fun id(index: Int = 0): Long = params[index].toLongOrNull()?.takeIf { it > 0 } ?: throw Fail(404, "Материал не найден")
}

fun data(value: JSONObject) = json(JSONObject().put("data", value))
fun json(value: JSONObject, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, value.toString().toByteArray(), "application/json; charset=utf-8", headers)
fun arr(items: Iterable<Any?>) = JSONArray().also { a -> items.forEach { a.put(it) } }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, v) } }

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

object Portal {
    /** Project root: the working directory of tests, or the system property `portal.root`. */
    val root = File(System.getProperty("portal.root") ?: ".")
    private val routes = mutableListOf<Route>()
    private val log = System.getProperty("portal.log") == "true"
    lateinit var base: String
        private set

    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) }), handler)
    }

    /** Starts the server once per JVM (also across Robolectric sandbox class loaders) and returns its base URL. */
    // The interned string is one lock for the whole JVM, whatever class loader loaded this object.
    fun start(): String = synchronized("portal.start".intern()) {
        System.getProperty("portal.url")?.let { return it }
        var failure: Throwable? = null
        // Created on a daemon thread so the server's own threads are daemons and never keep the JVM alive.
        val starter = Thread({ failure = runCatching { launch() }.exceptionOrNull() }, "portal-start").apply { isDaemon = true }
        starter.start(); starter.join()
        failure?.let { throw IllegalStateException("portal: cannot start", it) }
        System.setProperty("portal.url", base)
        println("portal: $base")
        base
    }

    private fun launch() {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(File(root, "target/portal/server.p12")).use { store.load(it, "portal".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "portal".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), (System.getProperty("portal.port") ?: "0").toInt()), 64)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "portal").apply { isDaemon = true } }
        base = "https://127.0.0.1:${server.address.port}"
        Data.load(base)
        routes.clear(); Cinema.install(); Site.install(); Accounts.install(); Media.install()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = try {
            val matching = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            val (route, match) = matching.firstOrNull { it.first.method == exchange.requestMethod }
                ?: throw if (matching.isEmpty()) Fail(404, "Материал не найден или больше не доступен.") else Fail(405, "Метод не поддерживается")
            route.handler(Call(exchange, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }))
        } catch (fail: Fail) {
            json(if (fail.plain) obj("message" to fail.message) else obj("errors" to arr(listOf(obj("message" to fail.message)))), fail.status)
        } catch (error: Exception) {
            json(obj("message" to "Внутренняя ошибка: ${error.javaClass.simpleName}"), 500)
        }
        if (log) System.err.println("portal: ${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (reply.bytes.isNotEmpty() || reply.status != 304) exchange.responseHeaders.set("Content-Type", reply.type)
        val length = if (reply.status == 304 || exchange.requestMethod == "HEAD") -1L else reply.bytes.size.toLong()
        exchange.sendResponseHeaders(reply.status, if (length == 0L) -1L else length)
        if (length > 0) exchange.responseBody.write(reply.bytes)
    }
}

/** Runs the server alone: `java -cp … portal.PortalKt` from the project root. */
fun main() {
    Portal.start()
    Thread.currentThread().join()
}
