// Stand-in for the internet: one HTTP server on this machine (127.0.0.1, a free port) that serves
// the licence server's stand-in (LicenceServer) and the vote server's replacement (VoteServer),
// and the setting that sends the app's https URLs to it, path and query kept.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.json.JSONObject

object StubServer {
    private const val PORT = "keycopy.stubs.port"
    private var server: HttpServer? = null

    /** Starts the server once, and returns it. A test may swap a context for answers of its own. */
    fun start(): HttpServer = server ?: HttpServer.create(
        InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0
    ).also {
        it.createContext("/redeem.php", LicenceServer)
        it.createContext("/vote.php", VoteServer)
        it.start()
        route()
        System.setProperty(PORT, it.address.port.toString())
        server = it
    }

    /** Stops the server: the app's requests then fail as with no connection. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    // A URL stream handler factory can be set once per JVM; each Robolectric sandbox has its own
    // statics, so a system property marks it.
    private fun route() {
        if (System.getProperty("$PORT.routed") != null) return
        System.setProperty("$PORT.routed", "true")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection = URL(
                    "http", InetAddress.getLoopbackAddress().hostAddress,
                    System.getProperty(PORT).toInt(), u.file
                ).openConnection()
            }
        }
    }

    /** The request's JSON body; an empty object when it is not JSON. */
    fun body(ex: HttpExchange): JSONObject =
        runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrDefault(JSONObject())

    /** A server's refusal: ok false with its [reason]. */
    fun refusal(reason: String): JSONObject = JSONObject().put("ok", false).put("reason", reason)

    fun reply(ex: HttpExchange, j: JSONObject) {
        val bytes = j.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
