/*
 * Mutable refund record pairing a payment key with a product id, both empty by default.
 */
package com.quatebex.lfsdk.billing.entity

data class RefundInfo(
    var paymentKey: String = "",
    var productId: String = "",
) {
    fun clear() {
        this.paymentKey = ""
        this.productId = ""
    }

    /**
     * Overrides the generated data-class toString with JSON-style text.
     */
    override fun toString(): String {
        return "{" +
                "\"paymentKey\":\"" + paymentKey + '\"' +
                ",\"productId\":\"" + productId + '\"' +
                '}'
    }
}
