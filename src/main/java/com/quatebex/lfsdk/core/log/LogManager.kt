/*
 * Keeps a bounded in-memory buffer of log lines, shared by all callers through one lazily created
 * instance, and also writes each entry to logcat. sendLog maps the level to an Android priority
 * and prints under a module-specific tag. It then passes the same text to pushLog, which prints it
 * again under the fixed "LFSDK" tag at debug level and stores it. Every buffer read or write
 * synchronizes on the list.
 */
package com.quatebex.lfsdk.core.log

import com.quatebex.lfsdk.core.base.LFSDKCore

/**
 * 日志管理器
 * 用于收集日志
 */
class LogManager private constructor() {
    companion object {
        @JvmStatic
        fun getInstance() = Holder.instance
    }
    /**
     * The holder is initialized by the JVM on the first getInstance call, so the instance is
     * created lazily and only once.
     */
    private object Holder {
        val instance = LogManager()
    }
    private val logs = mutableListOf<String>()
    private val maxLogs = 1000

    /**
     * 清空调试日志缓存
     */
    fun clearLogs() {
        synchronized(logs) {
            logs.clear()
        }
    }

    fun getLogs(): String {
        synchronized(logs) {
            // Returns a snapshot taken under the lock; an empty buffer yields an empty string.
            return logs.joinToString("\n")
        }
    }

    fun pushLog(message: String) {
        android.util.Log.d("LFSDK", message)
        synchronized(logs) {
            logs.add(message)
            // 限制日志数量
            if (logs.size > maxLogs) {
                // The check runs after every add, so the size never exceeds 1000; the 1001st
                // message evicts the oldest.
                logs.removeAt(0)
            }
        }
    }
    
    /**
     * 发送日志
     * 将日志信息输出到 logcat 并推送到调试日志缓存
     */
    fun sendLog(logInfo: DebugLogInfo) {
        val priority = when (logInfo.level) {
            LFSDKCore.LogLevel.DEBUG -> android.util.Log.DEBUG
            LFSDKCore.LogLevel.INFO -> android.util.Log.INFO
            LFSDKCore.LogLevel.WARNING -> android.util.Log.WARN
            LFSDKCore.LogLevel.ERROR -> android.util.Log.ERROR
        }
        
        // 输出到 logcat
        android.util.Log.println(priority, "LFSDK-${logInfo.module}", "${logInfo.logType}: ${logInfo.message ?: ""}")
        
        // 推送到调试日志缓存
        pushLog("${logInfo.logType}: ${logInfo.message ?: ""}")
    }
}
