/*
 * Defines the calls each store channel provides: connect with initBilling, query a product,
 * purchase, restore, consume and read history. Each reports an Int status and its results through
 * a callback, and endConnection releases the store connection.
 */
package com.quatebex.lfsdk.billing.entity

import android.app.Activity

interface BillingStoreBase {

    fun initBilling(activity: Activity, completion: (Int) -> Unit)

    fun endConnection()

    fun getItemInfo(productId: String, completion: (Int, ProductInfo?) -> Unit)

    fun purchaseItem(
        activity: Activity,
        productId: String,
        developerPayload: String,
        completion: (Int, String) -> Unit
    )

    fun restoreItem(completion: (Int, List<PurchaseInfo>) -> Unit)

    fun consumeItem(paymentKey: String, completion: (Int) -> Unit)

    fun getPurchaseHistory(completion: (Int, List<PurchaseInfo>) -> Unit)

}
