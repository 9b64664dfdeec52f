/*
 * Shared push constants: a log tag, the push service kinds and the numeric error codes that
 * completions report.
 */
package com.quatebex.lfsdk.push.base

object LFSDKPush {
    const val LOG_SDK_TYPE = "LFSDK-Push"

    enum class PushServiceType {
        /**
         * PushInfo stores these by ordinal, so reordering them changes stored values.
         */
        None, FCM, HMS, APNs
    }

    enum class ErrorCodePush(val code: Int) {
        NotPrepared(3000),
        InvalidPushToken(3001),
        NotAllowPermission(3002),
        NetworkError(3003),

        SendTokenFailed(3004),
        GetStatusFailed(3005),
        SetStatusFailed(3006),
        SubscribeFailed(3007),
        UnsubscribeFailed(3008),

        UnknownError(3999);
    }
}
