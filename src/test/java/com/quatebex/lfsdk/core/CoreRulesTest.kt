/*
 * Tests SDK helper rules that need no core init. WebTraceLogger cuts the query and fragment from
 * the URL field and lists only top-level keys of JSON objects. NetworkManager reports an invalid
 * URL, an HTTP error and a success through its execute callback, and chooses a Content-Type per
 * request. DeviceInfo renders both JSON and a query string.
 */
package com.quatebex.lfsdk.core

import com.quatebex.lfsdk.CannedServer
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.core.log.WebTraceLogger
import com.quatebex.lfsdk.core.network.NetworkManager
import com.quatebex.lfsdk.core.platform.DeviceInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun traceDropsQueriesFromUrlsAndBodyKeysAreListedOnly() {
        ShadowLog.clear()
        // Only the "URL" key loses its query and fragment; "other" and "url2" pass unchanged, even
        // though url2 holds a URL with a query.
        WebTraceLogger.trace("H1", "here", "msg", mapOf("URL" to "https://h.example/p?token=secret#f", "other" to "x?y", "url2" to "https://h.example/q?z"))
        val data = JSONObject(ShadowLog.getLogsForTag("LFSDK_WEB_TRACE").last().msg).getJSONObject("data")
        assertEquals(listOf("https://h.example/p", "x?y", "https://h.example/q?z"), listOf("URL", "other", "url2").map { data.getString(it) })
        // Only top-level keys are listed, so the nested "c" inside "b" is not reported.
        assertEquals(listOf("a", "b"), WebTraceLogger.safeBodyKeys("""{"a":1,"b":{"c":2}}"""))
        // Forty keys go in and thirty come out, so response key lists are capped at 30.
        assertEquals(30, WebTraceLogger.safeResponseKeys(JSONObject((1..40).associate { "k$it" to it }).toString()).size)
        // A JSON array or non-JSON text gives an empty key list rather than an exception.
        assertEquals(emptyList<String>(), WebTraceLogger.safeBodyKeys("[1,2]"))
        assertEquals(emptyList<String>(), WebTraceLogger.safeResponseKeys("not json"))
    }

    /** Runs one request and waits for its outcome. */
    private fun call(builder: NetworkManager.Builder): Triple<Boolean, String?, String?> {
        // The callback may run later, so call blocks in Unreal.await until outcome is filled; the
        // !! below depends on that wait finishing.
        var outcome: Triple<Boolean, String?, String?>? = null
        builder.build().execute { ok, result, error -> outcome = Triple(ok, result, error) }
        Unreal.await { outcome != null }
        return outcome!!
    }

    @Test
    fun networkManagerRules() {
        // A string that cannot be parsed as a URL fails with a null result and an error message
        // that repeats the URL.
        assertEquals(Triple(false, null, "Invalid URL: not a url"), call(NetworkManager.Builder().url("not a url")))
        // A 404 fails, and the raw response body is handed back as the error string.
        CannedServer(404, """{"error":{"errorCode":1}}""").use { server ->
            assertEquals(Triple(false, null, """{"error":{"errorCode":1}}"""), call(NetworkManager.Builder().url(server.baseUrl + "/x")))
        }
        CannedServer(200, "ok", "text/plain").use { server ->
            assertEquals(Triple(true, "ok", null), call(NetworkManager.Builder().url(server.baseUrl + "/a").method(NetworkManager.HttpMethod.POST).body("{}")))
            // An explicit lowercase content-type header replaces the JSON default, and the plain
            // GET at /c sends no Content-Type, giving the list application/json, text/plain, null.
            call(NetworkManager.Builder().url(server.baseUrl + "/b").method(NetworkManager.HttpMethod.POST).body("x").headers(mapOf("content-type" to "text/plain")))
            call(NetworkManager.Builder().url(server.baseUrl + "/c"))
            assertEquals(listOf("application/json", "text/plain", null), server.contentTypes)
        }
    }

    @Test
    fun deviceInfoPrintsJsonAndParameters() {
        val info = DeviceInfo(uuid = "id", osVersion = "15", deviceModel = "P30", pushToken = "t", rooting = 1)
        val json = JSONObject(info.toJson())
        // os is "Android" although it was never passed in, and platformType and rooting come back
        // as numbers.
        assertEquals(listOf<Any>("id", "Android", 1, 1, "t"), listOf("uuid", "os", "platformType", "rooting", "pushToken").map { json.get(it) })
        // The parameter string is checked in two pieces around the carrier and locale fields,
        // which are left out of the comparison; appId is empty because none was given.
        assertEquals("uuid=id&os=Android&osVersion=15&deviceModel=P30", info.toParameters().substringBefore("&carrier"))
        assertEquals("&platformType=1&pushToken=t&appId=&rooting=1", "&" + info.toParameters().substringAfter("&locale=").substringAfter("&"))
    }
}
