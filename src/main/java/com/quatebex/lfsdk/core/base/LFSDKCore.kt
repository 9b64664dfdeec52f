/*
 * Groups the SDK's public enums; each case carries an Int code, and callbacks and event calls pass
 * those Ints rather than the enum values.
 */
package com.quatebex.lfsdk.core.base

object LFSDKCore {
    // 构建类型枚举
    enum class BuildType(val code: Int) {
        /**
         * None is -1, so it stays apart from the real build types, which start at 0.
         */
        None(-1),
        Dev(0),
        Staging(1),
        Production(2),
        Alpha(3),
    }

    // 屏幕方向枚举
    enum class ScreenOrientation(val code: Int) {
        Auto(0),
        Portrait(1),
        Landscape(2),
    }

    // 事件类型枚举
    enum class EventType(val code: Int) {
        None(0),
        LevelUp(1),
        Custom(2),
    }

    // 结果码枚举
    enum class ResultCode(val code: Int) {
        /**
         * initSdk compares the callback code with Success.code (0). The config, network and
         * unknown errors sit in the 100, 200 and 999 ranges.
         */
        Success(0),
        Fail(1),
        Cancel(2),

        // Config 相关错误码
        InvalidClientId(100),
        InvalidClientSecret(101),
        InvalidPlatformUrl(102),

        // 网络相关错误码
        NetworkError(200),

        UnknownError(999)
    }

    // 错误码枚举
    enum class ErrorCode(val code: Int) {
        None(0),
        Unknown(1),
        /**
         * This NetworkError is 2, while ResultCode.NetworkError is 200, so codes only match within
         * one enum.
         */
        NetworkError(2),
        InvalidResponse(3),
    }

    // 日志级别枚举
    enum class LogLevel(val code: Int) {
        DEBUG(0),
        INFO(1),
        WARNING(2),
        ERROR(3),
    }

    // 服务器状态码枚举
    enum class ServerStatusCode(val code: Int) {
        Success(200),
        BadRequest(400),
        Unauthorized(401),
        NotFound(404),
        InternalServerError(500)
    }
}
