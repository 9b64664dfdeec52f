/*
 * Sends one HTTP request described by a RequestInfo and reports the outcome through a callback
 * taking success, response body and error text. Builder collects the method, URL, body, headers,
 * completion and trace id into a RequestInfo. execute checks that input on the caller's thread,
 * then performs the request on a pooled background thread. It traces the start, the end or any
 * exception of each request. request reuses execute and forwards the result to the completion
 * stored by Builder.
 */
package com.quatebex.lfsdk.core.network

import android.util.Patterns
import com.quatebex.lfsdk.core.log.WebTraceLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class NetworkManager private constructor(
    private var requestInfo: RequestInfo?,
    private var completion: ((Boolean, String?, String?) -> Unit)?
) {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private val TIME_OUT: Int = 10000
    /**
     * Each NetworkManager owns its own pool, which creates threads on demand and reuses idle ones,
     * so concurrent execute calls on one instance do not wait for each other.
     */
    private val executor = Executors.newCachedThreadPool()

    companion object {
        const val CONTENT_TYPE = "content-type"
        const val AUTHORIZATION = "Authorization"
        const val HEAD_PACKAGE = "X-Package"
        const val HEAD_CERT = "X-Cert"

        // The instance is created on the first getInstance call, when the JVM initializes Holder,
        // and that initialization is thread-safe.
        private object Holder {
             val instance =
                NetworkManager()
        }

        /**
         * Returns the shared NetworkManager instance.
         */
        @JvmStatic
        fun getInstance(): NetworkManager {
            return Holder.instance
        }
    }

    enum class HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Leaves both requestInfo and completion null.
     */
    private constructor() : this(null, null)

    /**
     * Every field has a default, so build never throws; an unset url stays empty and is rejected
     * later by the URL check in execute.
     */
    class Builder {
        private var method: HttpMethod = HttpMethod.GET
        private var url: String = ""
        private var body: String? = null
        private var headers: Map<String, String>? = null
        private var completion: ((Boolean, String?, String?) -> Unit)? = null
        private var traceId: String? = null

        fun method(method: HttpMethod) = apply { this.method = method }
        fun url(url: String) = apply { this.url = url }
        fun body(body: String) = apply { this.body = body }
        fun headers(headers: Map<String, String>) = apply { this.headers = headers }
        fun completion(completion: (Boolean, String?, String?) -> Unit) = apply { this.completion = completion }
        fun traceId(traceId: String) = apply { this.traceId = traceId }

        fun build(): NetworkManager {
            val requestInfo = RequestInfo(method, url, body, headers, traceId)
            return NetworkManager(requestInfo, completion)
        }
    }

    /**
     * matches() requires Android's WEB_URL pattern to cover the whole string, not just a part of
     * it.
     */
    private fun isValidUrl(url: String): Boolean {
        val urlPattern = Patterns.WEB_URL
        return urlPattern.matcher(url).matches()
    }

    /**
     * Problems found before dispatch, such as a missing RequestInfo or an invalid URL, call
     * completion synchronously on the caller's thread; otherwise completion is called once on an
     * executor thread.
     */
    fun execute(completion: (Boolean, String?, String?) -> Unit) {
        val requestInfo = requestInfo
        if (requestInfo == null) {
            completion(false, null, "RequestInfo is null")
            return
        }
        // The fallback id combines the current time with the id of the calling thread, not the
        // worker thread, so log lines from one request can be correlated.
        val traceId = requestInfo.traceId ?: "nm_${System.currentTimeMillis()}_${Thread.currentThread().id}"

        if (!isValidUrl(requestInfo.baseUrl)) {
            completion(false, null, "Invalid URL: ${requestInfo.baseUrl}")
            return
        }
        executor.execute{
            try {
                WebTraceLogger.trace(
                    "H1",
                    "NetworkManager.execute",
                    "request-start",
                    mapOf(
                        "traceId" to traceId,
                        "url" to requestInfo.baseUrl,
                        "method" to requestInfo.httpMethod.name,
                        "headerKeys" to (requestInfo.headers?.keys?.toList() ?: emptyList<String>()),
                        "bodyLen" to (requestInfo.body?.length ?: 0),
                        "bodyKeys" to WebTraceLogger.safeBodyKeys(requestInfo.body)
                    )
                )
                val connection = URL(requestInfo.baseUrl).openConnection() as HttpURLConnection
                connection.requestMethod = requestInfo.httpMethod.name
                connection.connectTimeout = TIME_OUT
                connection.readTimeout = TIME_OUT

                // Caller headers are applied first, so the JSON default below is only added when
                // the caller gave no value under that key.
                requestInfo.headers?.forEach { (key, value) ->
                    connection.setRequestProperty(key, value)
                }

                // The lookup uses the exact key "content-type", and the JSON default applies only
                // when a body is present.
                if (requestInfo.headers?.get(CONTENT_TYPE) == null && requestInfo.body != null) {
                    connection.setRequestProperty(CONTENT_TYPE, "application/json")
                }

                // A body set on a GET or DELETE request is not sent; only POST and PUT write one.
                if (requestInfo.body != null && (requestInfo.httpMethod == HttpMethod.POST || requestInfo.httpMethod == HttpMethod.PUT)) {
                    connection.doOutput = true
                    // use closes the writer, and with it the connection's output stream, once the
                    // body is written.
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(requestInfo.body)
                        writer.flush()
                    }
                }

                // Reading responseCode sends the request and waits for the status, so connection
                // failures and timeouts surface here as exceptions.
                val responseCode = connection.responseCode
                // For non-2xx codes the error stream is read, so the server's error body still
                // reaches the caller.
                val inputStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                val response = reader.use { it.readText() }

                WebTraceLogger.trace(
                    "H1",
                    "NetworkManager.execute",
                    "request-end",
                    mapOf(
                        "traceId" to traceId,
                        "url" to requestInfo.baseUrl,
                        "method" to requestInfo.httpMethod.name,
                        "httpCode" to responseCode,
                        "success" to (responseCode in 200..299),
                        "respLen" to response.length,
                        "respStartsWith" to response.take(1),
                        "respKeys" to WebTraceLogger.safeResponseKeys(response)
                    )
                )

                val isSuccess = responseCode in 200..299
                // The body goes into exactly one slot; for example, a 404 with body "nf" yields
                // completion(false, null, "nf").
                completion(isSuccess, if (isSuccess) response else null, if (!isSuccess) response else null)
            } catch (e: Exception) {
                WebTraceLogger.trace(
                    "H1",
                    "NetworkManager.execute",
                    "request-exception",
                    mapOf(
                        "traceId" to traceId,
                        "url" to requestInfo.baseUrl,
                        "method" to requestInfo.httpMethod.name,
                        "exType" to e.javaClass.name,
                        "exMsg" to (e.message ?: "")
                    )
                )
                // Any failure, including timeouts and malformed URLs, reports false with the
                // exception message, which may be null.
                completion(false, null, e.message)
            }
        }
    }

    /**
     * Delivers the result to the completion given to Builder; if none was set, the result is
     * discarded.
     */
    fun request() {
        this.execute { success, response, error ->
            this.completion?.invoke(success, response, error)
        }
    }
}
