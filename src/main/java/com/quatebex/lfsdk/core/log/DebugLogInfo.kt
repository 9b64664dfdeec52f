package com.quatebex.lfsdk.core.log

import com.quatebex.lfsdk.core.base.LFSDKCore

/**
 * 调试日志信息类
 */
data class DebugLogInfo(
    val level: LFSDKCore.LogLevel,
    val logType: String, // 日志类型
    val module: String,
    val userId: String? = null,
    val gameId: String? = null,
    val characterId: String? = null,
    val data: String? = null,
    val message: String? = null,
    val code: Int = 0, // 错误代码
    val error: String? = null
)
