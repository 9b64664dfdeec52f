/*
 * Mutable string holder for one product's details, with each field defaulting to empty so that a
 * bare ProductInfo() is valid.
 */
package com.quatebex.lfsdk.billing.entity

data class ProductInfo(
    var productId: String = "",
    var productName: String = "",
    var productPrice: String = "",
    var productCurrency: String = "",
    var productCountry: String = "",
) {

    /**
     * Resets all five fields in place, so the same instance can be reused.
     */
    fun clear() {
        this.productId = ""
        this.productName = ""
        this.productPrice = ""
        this.productCurrency = ""
        this.productCountry = ""
    }

    /**
     * Overrides the data-class toString and concatenates the values verbatim inside quotes.
     */
    override fun toString(): String {
        return "{" +
                "\"productId\":\"" + productId + '\"' +
                ",\"productName\":\"" + productName + '\"' +
                ",\"productPrice\":\"" + productPrice + '\"' +
                ",\"productCurrency\":\"" + productCurrency + '\"' +
                ",\"productCountry\":\"" + productCountry + '\"' +
                '}'
    }
}
