// Stand-in for the ad server (tracking URLs, click-through and client error reports, the OM SDK
// JS file), for the example and the tests: a small HTTP server on 127.0.0.1 that records each
// request it takes and answers with the file served under the path, or an empty page.
package adserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LocalAdServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The path and query of each request, in the order they came. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The files to serve, by path. */
    val files: MutableMap<String, String> = ConcurrentHashMap()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val body = files[exchange.requestURI.path].orEmpty().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
