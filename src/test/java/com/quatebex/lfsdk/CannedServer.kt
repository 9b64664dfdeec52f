/*
 * Starts a local HTTP server on a free loopback port as soon as it is constructed. It gives every
 * path the same reply and records each request's Content-Type. Callers read baseUrl and run their
 * work inside use, which stops the server afterwards.
 */
package com.quatebex.lfsdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Answers every request with one status, body and content type: for the SDK's parsing rules. */
class CannedServer(private val status: Int, private val body: String, private val contentType: String = "application/json") {
    /** The Content-Type of each request received, in order. */
    val contentTypes = mutableListOf<String?>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(contentTypes) { contentTypes.add(exchange.requestHeaders.getFirst("Content-Type")) }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            // A length of -1 tells HttpServer that no body follows, so an empty body string gives
            // a reply with no body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun <T> use(block: (CannedServer) -> T): T = try { block(this) } finally { server.stop(0) }
}
