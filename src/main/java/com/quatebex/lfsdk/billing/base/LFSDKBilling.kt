package com.quatebex.lfsdk.billing.base

/**
 * Codes skip 3 and 5 to 8, so a store must be looked up by its code, never by its ordinal.
 */
object LFSDKBilling {

    /*
    * 결제 채널 타입
    */
    enum class BillingType(val code: Int, val value: String) {

        None(-1, "None"),
        Google(1, "Google"),
        Xsolla(2, "Xsolla"),
        Onestore(4, "Onestore"),
        GalaxyStore(9, "GalaxyStore")

    }

    /**
     * 빌링 에러 코드
     * 2000번대 코드 사용
     * 0 : 성공(SUCCESS)
     *
     * Billing start: 2000
     * Billing end: 2999
     */
    enum class ErrorCodeBilling(val code: Int) {
        /**
         * Billing errors stay within 2000 to 2999, and none of them is 0, which is kept for
         * success.
         */
        NotPrepared(2000),
        CancelPurchaseItem(2001),

        InvalidResponseData(2002),
        InvalidProductId(2003),
        NetworkError(2004),

        UnknownError(2999)

    }

}
