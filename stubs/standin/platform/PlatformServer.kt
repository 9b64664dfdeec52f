// Stand-in for the SDK's platform server (domain list, auth, user policy, pay and push APIs),
// which can't be had here. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that
// keeps users, sessions, payment keys, push tokens, statuses and topics in memory and answers
// from what it was sent. Errors come as {"error":{"errorCode":N,"errorType":"...",
// "errorDescription":"..."}} with a non-2xx status. Point the SDK at it with the system property
// lfsdk.hostUrl = baseUrl.
package standin.platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Runs an in-memory JSON service over HTTP on a loopback port picked by the system. Every request
 * goes through handle, which calls route while holding the instance lock. A Failure becomes its
 * own status and error object, and any other exception becomes a 400 BadRequest. route chooses a
 * handler by path and, for most paths, by POST. It reads the query string, the JSON body, and the
 * Authorization header with any "Bearer " prefix removed. The id_token login creates a user the
 * first time a subject is seen, through userFor. Both logins issue access tokens held in
 * accessTokens, which later calls map back to the owning user. Payment keys move from issued to
 * paid, then consuming, then consumed. Push tokens keep each device's language and status
 * settings, which topics reads back. start must run before any request is answered.
 */
class PlatformServer {
    class User(val userId: String, var name: String, var email: String, val otpSecret: ByteArray) {
        var policyAgree = false
        var quit = false
    }

    class Payment(val paymentKey: String, val userId: String, val productId: String, val request: JSONObject) {
        var receipt = ""
        var orderId = ""
        var status = "issued"
    }

    class PushToken(val clientId: String, var userId: String?, var language: String) {
        var status = 1
        var nightStatus = 0
    }

    private class Failure(val status: Int, val code: Int, val type: String, message: String) : Exception(message)

    val users = linkedMapOf<String, User>()
    private val usersBySubject = mutableMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, String>()
    val payments = linkedMapOf<String, Payment>()
    val pushTokens = linkedMapOf<String, PushToken>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The user a sign-in subject (an ID token's "sub", or the token itself) belongs to, made on first sight. */
    @Synchronized
    fun userFor(subject: String, name: String = "", email: String = ""): User = usersBySubject.getOrPut(subject) {
        User("u" + (users.size + 1001), name, email, UUID.randomUUID().toString().toByteArray()).also { users[it.userId] = it }
    }

    /** The one-time code the user's authenticator shows now (TOTP, 30-second steps, 6 digits). */
    @Synchronized
    fun currentOtp(userId: String, stepsBack: Int = 0): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(users.getValue(userId).otpSecret, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 - stepsBack).array())
        val offset = hash.last().toInt() and 0xf
        val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(value % 1000000)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (e: Failure) {
            e.status to JSONObject().put("error", JSONObject().put("errorCode", e.code).put("errorType", e.type).put("errorDescription", e.message))
        } catch (e: Exception) {
            400 to JSONObject().put("error", JSONObject().put("errorCode", 400).put("errorType", "BadRequest").put("errorDescription", e.toString()))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val post = exchange.requestMethod == "POST"
        return when {
            path == "/branch/domains.php" -> domains(auth)
            path == "/v1/auth/login.php" && post -> login(exchange, body)
            path == "/v1/auth/otp/login.php" && post -> otpLogin(exchange, body)
            path == "/v1/auth/logout.php" && post -> logout(body)
            path == "/v1/auth/user.php" -> userInfo(auth, query["user_id"])
            path == "/v1/auth/token/extend.php" && post -> extend(auth, body)
            path == "/v1/auth/deactivate.php" && post -> ownUser(auth, body).also { it.quit = true }.let { userResult(it) }
            path == "/v1/auth/deactivate/revoke.php" && post -> ownUser(auth, body).also { it.quit = false }.let { userResult(it) }
            path == "/v1/user/policy.php" && post -> ownUser(auth, body).also { it.policyAgree = true }.let { userResult(it) }
            path == "/pay/v1/payment-key.php" && post -> paymentKey(body)
            path == "/pay/v1/receipts.php" && post -> verifyReceipt(body)
            path == "/pay/v1/receipts.php/restore" -> restore(query["uid"])
            path.startsWith("/pay/v1/receipts.php/") && post -> consumption(path.removePrefix("/pay/v1/receipts.php/"), body)
            path == "/pay/v1/refund.php" -> refunds(query["uid"])
            path == "/v1/push/token.php" && post -> pushToken(auth, body)
            path == "/v1/push/status.php" -> pushStatus(auth, if (post) body else null)
            path == "/v1/push/topics.php" -> topics(auth)
            path == "/v1/push/topics/update.php" && post -> updateTopics(exchange, auth)
            else -> throw Failure(404, 404, "NotFound", "No such endpoint: ${exchange.requestMethod} $path")
        }
    }

    private fun clientId(auth: String) = auth.substringBefore(':').ifEmpty { throw Failure(401, 401, "Unauthorized", "Missing client id") }

    private fun domains(auth: String): JSONObject {
        clientId(auth)
        return JSONObject().put("domains", JSONObject().put("auth", baseUrl).put("account", baseUrl).put("push", baseUrl))
    }

    private fun requireClient(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Client-Id").isNullOrEmpty()) throw Failure(401, 401, "Unauthorized", "Missing client id")
    }

    private fun user(userId: String?) = users[userId] ?: throw Failure(404, 1006, "InvalidAccount", "Unknown user: $userId")

    private fun tokenUser(accessToken: String) = users[accessTokens[accessToken]] ?: throw Failure(401, 1003, "InvalidAccessToken", "Invalid access token")

    /** The user named in the body, who must be the one the access token belongs to. */
    private fun ownUser(auth: String, body: JSONObject): User {
        val user = tokenUser(auth)
        if (body.optString("user_id") != user.userId) throw Failure(403, 1003, "InvalidAccessToken", "The token belongs to another user")
        return user
    }

    private fun userJson(user: User) = JSONObject().put("user_id", user.userId)
        .apply { if (user.name.isNotEmpty()) put("name", user.name); if (user.email.isNotEmpty()) put("email", user.email) }
        .put("blocked", 0).put("quit", if (user.quit) 1 else 0).put("policy_agree", if (user.policyAgree) 1 else 0)

    private fun userResult(user: User) = JSONObject().put("result", JSONObject().put("user_info", userJson(user)))

    private fun session(user: User): JSONObject {
        accessTokens.values.removeAll { it == user.userId }
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = user.userId
        return userResult(user).apply { getJSONObject("result").put("token_info", JSONObject().put("access_token", access).put("refresh_token", refresh)) }
    }

    private fun login(exchange: HttpExchange, body: JSONObject): JSONObject {
        requireClient(exchange)
        val idToken = body.optString("id_token").ifEmpty { throw Failure(400, 1002, "InvalidIdToken", "Missing id_token") }
        // A JWT-shaped token names its subject in the payload; any other token is its own subject.
        val claims = idToken.split('.').takeIf { it.size == 3 }?.let {
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it[1]))) }.getOrNull()
        }
        val user = userFor(claims?.optString("sub")?.ifEmpty { null } ?: idToken, claims?.optString("name").orEmpty(), claims?.optString("email").orEmpty())
        return session(user)
    }

    private fun otpLogin(exchange: HttpExchange, body: JSONObject): JSONObject {
        requireClient(exchange)
        val user = user(body.optString("user_id"))
        // The code of the step before is still taken, as authenticators and clocks drift.
        if (body.optString("otp_code") !in listOf(currentOtp(user.userId), currentOtp(user.userId, 1))) throw Failure(401, 1010, "LoginError", "Wrong one-time code")
        return session(user)
    }

    private fun logout(body: JSONObject): JSONObject {
        val user = user(body.optString("user_id"))
        accessTokens.values.removeAll { it == user.userId }
        return JSONObject().put("result", JSONObject().put("user_id", user.userId))
    }

    private fun userInfo(auth: String, userId: String?): JSONObject {
        val caller = tokenUser(auth)
        return userResult(if (userId == null) caller else user(userId))
    }

    private fun extend(auth: String, body: JSONObject): JSONObject {
        val user = ownUser(auth, body)
        accessTokens.remove(auth)
        val access = "at-" + UUID.randomUUID()
        accessTokens[access] = user.userId
        return JSONObject().put("access_token", access)
    }

    private fun paymentKey(body: JSONObject): JSONObject {
        val user = user(body.optString("uid"))
        val productId = body.optString("product_id").ifEmpty { throw Failure(400, 2003, "InvalidProductId", "Missing product_id") }
        val payment = Payment("pk-" + UUID.randomUUID(), user.userId, productId, body)
        payments[payment.paymentKey] = payment
        return JSONObject().put("result", JSONObject().put("payment_key", payment.paymentKey))
    }

    private fun payment(paymentKey: String, userId: String?): Payment {
        val payment = payments[paymentKey] ?: throw Failure(404, 404, "InvalidPaymentKey", "Unknown payment key: $paymentKey")
        if (payment.userId != userId) throw Failure(403, 403, "InvalidPaymentKey", "The payment key belongs to another user")
        return payment
    }

    private fun paymentJson(payment: Payment) = JSONObject().put("payment_key", payment.paymentKey)
        .put("product_id", payment.productId).put("order_id", payment.orderId).put("status", payment.status)

    private fun verifyReceipt(body: JSONObject): JSONObject {
        val payment = payment(body.optString("payment_key"), body.optString("uid"))
        val receipt = JSONObject(body.optString("receipt").ifEmpty { throw Failure(400, 400, "InvalidReceipt", "Missing receipt") })
        if (payment.status != "issued" || receipt.optString("productId") != payment.productId || body.optString("product_id") != payment.productId) {
            throw Failure(400, 400, "InvalidReceipt", "The receipt does not match the payment key")
        }
        payment.receipt = receipt.toString()
        payment.orderId = body.optString("order_id")
        payment.status = "paid"
        return JSONObject().put("result", paymentJson(payment))
    }

    private fun restore(userId: String?): JSONObject {
        val keys = payments.values.filter { it.userId == user(userId).userId && it.status == "paid" }.map { it.paymentKey }
        return JSONObject().put("payment_key", JSONArray(keys))
    }

    private fun consumption(rest: String, body: JSONObject): JSONObject {
        val confirm = rest.endsWith("/consumption/confirm")
        val payment = payment(rest.substringBefore('/'), body.optString("uid"))
        val (from, to) = if (confirm) "consuming" to "consumed" else "paid" to "consuming"
        if (payment.status != from) throw Failure(409, 409, "InvalidState", "The payment is ${payment.status}")
        payment.status = to
        return JSONObject().put("result", paymentJson(payment))
    }

    private fun refunds(userId: String?): JSONObject {
        val list = payments.values.filter { it.userId == user(userId).userId }
            .mapNotNull { p -> p.request.optJSONObject("refund_info")?.takeIf { it.optString("payment_key").isNotEmpty() }?.let { JSONObject(it.toString()).put("refund_payment_key", p.paymentKey) } }
        return JSONObject().put("refund_info", JSONArray(list))
    }

    private fun pushToken(auth: String, body: JSONObject): JSONObject {
        val token = body.optString("token").ifEmpty { throw Failure(400, 3001, "InvalidPushToken", "Missing token") }
        val userId = accessTokens[auth.substringAfter(':', "")]
        val entry = pushTokens.getOrPut(token) { PushToken(clientId(auth), userId, body.optString("language")) }
        entry.userId = userId ?: entry.userId
        entry.language = body.optString("language")
        return JSONObject().put("result", JSONObject().put("token", token))
    }

    /** The push token from "clientId:accessToken::token" or "clientId:::token". */
    private fun pushEntry(auth: String): PushToken {
        val token = URLDecoder.decode(auth.substringAfter("::", ""), "UTF-8").removePrefix(":")
        return pushTokens[token] ?: throw Failure(404, 3001, "InvalidPushToken", "Unknown push token")
    }

    private fun pushStatus(auth: String, body: JSONObject?): JSONObject {
        val entry = pushEntry(auth)
        if (body != null) {
            entry.status = body.getInt("status")
            entry.nightStatus = body.getInt("night_status")
        }
        return JSONObject().put("status", entry.status).put("night_status", entry.nightStatus)
    }

    /** The client's topics: one notice topic for each language its devices use. */
    private fun topics(auth: String): JSONObject {
        val clientId = clientId(auth)
        return JSONObject().put("topics", JSONArray(pushTokens.values.filter { it.clientId == clientId }.map { "notice_" + it.language }.distinct().sorted()))
    }

    private fun updateTopics(exchange: HttpExchange, auth: String): JSONObject {
        val entry = pushEntry(auth)
        val deviceInfo = exchange.requestHeaders.getFirst("Device-info").orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        entry.language = deviceInfo["language"].orEmpty()
        return topics(auth)
    }
}
