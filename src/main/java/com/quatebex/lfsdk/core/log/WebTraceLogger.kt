/*
 * Turns each trace call into one JSON line, logs it to logcat at error level, and appends it to a
 * file in the app's external files directory. trace copies the caller's data, shortens any string
 * stored under a "url" key, and wraps it with session, run, hypothesis and timestamp fields. The
 * file is truncated only on the first write that reaches it in a process. Without a context from
 * installContext or CoreManager, lines go only to logcat. safeBodyKeys and safeResponseKeys give
 * callers key names to put in data.
 */
package com.quatebex.lfsdk.core.log

import android.content.Context
import android.util.Log
import com.quatebex.lfsdk.core.base.CoreManager
import org.json.JSONObject
import java.io.File
import java.io.FileWriter
import java.net.URI

/**
 * Lightweight trace logger.
 *
 * Emits NDJSON (one JSON object per line) to logcat and to a file.
 */
object WebTraceLogger {
    private const val TAG = "LFSDK_WEB_TRACE"

    private const val SESSION_ID = "debug-session"
    @Volatile private var clearedThisProcess: Boolean = false
    private val clearLock = Any()
    /**
     * Fixed when the object is first initialized, so every line from one process carries the same
     * run id.
     */
    private val runId: String = "run_${System.currentTimeMillis()}"

    fun installContext(context: Context) {
        appContext = context.applicationContext
    }

    private val now: Long
        get() = System.currentTimeMillis()

    private fun sanitizeUrl(url: String): String {
        // Keep only scheme/host/path and drop query/fragment.
        return try {
            val uri = URI(url)
            val scheme = uri.scheme ?: ""
            val host = uri.host ?: ""
            val path = uri.path ?: ""
            if (scheme.isNotBlank() && host.isNotBlank()) "$scheme://$host$path" else url
        } catch (_: Throwable) {
            url
        }
    }

    fun safeBodyKeys(body: String?): List<String> {
        if (body.isNullOrBlank()) return emptyList()
        // Key extraction only (values are not returned).
        return try {
            val obj = JSONObject(body)
            val keys = obj.keys()
            val out = mutableListOf<String>()
            while (keys.hasNext()) out.add(keys.next())
            // Returns only the first 30 top-level key names in iteration order; a JSON array or
            // invalid text yields an empty list.
            out.take(30)
        } catch (_: Throwable) {
            // Non-JSON: return empty.
            emptyList()
        }
    }

    fun safeResponseKeys(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val obj = JSONObject(text)
            val keys = obj.keys()
            val out = mutableListOf<String>()
            while (keys.hasNext()) out.add(keys.next())
            out.take(30)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun trace(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
    ) {
        val safeData = mutableMapOf<String, Any?>()
        for ((k, v) in data) {
            // Matches only top-level keys, ignoring case, whose values are strings; nested maps
            // and other types pass through unchanged.
            if (k.equals("url", ignoreCase = true) && v is String) {
                safeData[k] = sanitizeUrl(v)
            } else {
                safeData[k] = v
            }
        }

        val payload = mapOf(
            "sessionId" to SESSION_ID,
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "timestamp" to now,
            "location" to location,
            "message" to message,
            "data" to safeData,
        )

        val line = try {
            // The fallback line omits the data field.
            JSONObject(payload).toString()
        } catch (_: Throwable) {
            // If serialization fails, log a minimal fallback.
            "{\"sessionId\":\"$SESSION_ID\",\"runId\":\"$runId\",\"hypothesisId\":\"$hypothesisId\",\"timestamp\":$now,\"location\":\"$location\",\"message\":\"$message\"}"
        }

        // Also emit to logcat.
        Log.e(TAG, line)

        // NDJSON file output (best effort; never fatal).
        try {
            val context = appContext ?: CoreManager.getInstance().context ?: return
            val base = context.getExternalFilesDir(null) ?: return // Android/data/<pkg>/files
            val file = File(base, "lfsdk_web_trace.ndjson")
            // Clear only once per process (first actual write).
            if (!clearedThisProcess) {
                // Double-checked on the volatile flag so only one thread truncates; the flag is
                // set even if truncation fails, after which writes append to the old content.
                synchronized(clearLock) {
                    if (!clearedThisProcess) {
                        try {
                            FileWriter(file, /* append = */ false).use { /* truncate */ }
                        } catch (_: Throwable) {
                        }
                        clearedThisProcess = true
                    }
                }
            }
            // Each call opens, appends one line, and closes the file.
            FileWriter(file, /* append = */ true).use { writer ->
                writer.append(line).append('\n')
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Volatile so a context set by installContext on one thread is visible to trace on others.
     */
    @Volatile private var appContext: Context? = null
}
