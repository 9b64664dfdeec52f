/*
 * Groups the sign-in platform identifiers and numeric auth error codes as nested enums, each
 * carrying the integer it is reported with.
 */
package com.quatebex.lfsdk.auth.base

object LFSDKAuth {
    /**
     * Ordinal equals joinType only for Google, Apple and Facebook; for example, Weplat has ordinal
     * 4 but joinType 8.
     */
    enum class PlatformType(val joinType: Int) {
        None(-1),
        Google(1),
        Apple(2),
        Facebook(3),
        Weplat(8),
        Totp(9),
    }

    enum class ErrorCodeAuth(val code: Int) {
        NotPrepared(1000),
        CancelLogin(1001),
        InvalidIdToken(1002),
        InvalidAccessToken(1003),
        NotSupportOsVersion(1004),
        InvalidResponseData(1005),
        InvalidAccount(1006),
        NotSupportedPlatformType(1007),
        InvalidExpireTime(1008),
        InvalidRefreshToken(1009),
        LoginError(1010),
        /**
         * The codes run 1000 to 1010, then jump to 1112.
         */
        NotYetLoggined(1112);
    }
}
