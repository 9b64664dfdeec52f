/*
 * Mutable purchase record with every field defaulting to empty, plus clear to reset it and
 * org.json serialization for toString.
 */
package com.quatebex.lfsdk.billing.entity

import org.json.JSONObject

data class PurchaseInfo(
    var productId: String = "",
    var paymentKey: String = "",
    var purchaseToken: String = "",
    var orderId: String = "",
    var originalJson: String = "",
) {
    fun clear() {
        this.productId = ""
        this.paymentKey = ""
        this.purchaseToken = ""
        this.orderId = ""
        this.originalJson = ""
    }

    /**
     * Only productId and paymentKey are written, so the token, order id and original JSON are left
     * out.
     */
    fun toJsonString(): String {
        return JSONObject().apply {
            put("productId", productId)
            put("paymentKey", paymentKey)
        }.toString()
    }

    override fun toString(): String {
        return toJsonString()
    }
}
