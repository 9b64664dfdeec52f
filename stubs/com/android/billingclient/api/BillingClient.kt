// Stand-in for Google Play Billing (com.android.billingclient.api), which this build cannot fetch
// at the API this code uses. The store's catalogue is what the caller registers in `catalogue`.
// A purchase flow ends as the user not paying (USER_CANCELED) unless a test's own call sets
// `testPurchaseState`. Purchases stay owned until consumed. Listeners run on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(val productId: String, val name: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val orderId: String?, val purchaseState: Int, val purchaseTime: Long) {
    val originalJson: String
        get() = JSONObject().put("orderId", orderId).put("productId", products.firstOrNull())
            .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState).put("purchaseTime", purchaseTime).toString()

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class PurchaseHistoryRecord(val products: List<String>, val purchaseToken: String, val originalJson: String)

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>) }
fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }
fun interface PurchaseHistoryResponseListener { fun onPurchaseHistoryResponse(result: BillingResult, records: List<PurchaseHistoryRecord>?) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(id: String) = apply { productId = id }
            fun setProductType(type: String) = apply { productType = type }
            fun build() = Product(productId, productType)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchaseHistoryParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun build() = ProductDetailsParams(details!!)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    object BillingResponseCode {
        const val SERVICE_UNAVAILABLE = 2
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing, and build() never checks it; the Play Billing library's build() throws
         * when pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    private fun result(code: Int, message: String = "") = BillingResult(code, message)

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        // Setup always reports OK here; the library can instead report a failure code such as
        // BILLING_UNAVAILABLE.
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // The requested productType is ignored here; the library only returns products of the type
        // asked for.
        val found = params.productList.mapNotNull { catalogue[it.productId] }
        main.post { listener.onProductDetailsResponse(result(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE), if (connected) found else emptyList()) }
    }

    /**
     * The activity is not used and no purchase screen appears; the library shows Google Play's
     * purchase dialog over it.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return result(BillingResponseCode.SERVICE_UNAVAILABLE)
        val product = params.productDetailsParamsList.firstOrNull()?.productDetails?.productId
            ?: return result(BillingResponseCode.DEVELOPER_ERROR, "No product")
        if (owned.any { it.products.contains(product) }) return result(BillingResponseCode.ITEM_ALREADY_OWNED)
        val state = testPurchaseState
        main.post {
            if (state == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user did not pay"), null)
            } else {
                val purchase = Purchase(listOf(product), "token-" + UUID.randomUUID(), "GPA." + UUID.randomUUID(), state, System.currentTimeMillis())
                if (state == Purchase.PurchaseState.PURCHASED) owned.add(purchase)
                // Every flow that pays or pends adds a record, so a product bought twice is listed
                // twice; the library's history holds only the latest purchase of each product.
                history.add(PurchaseHistoryRecord(purchase.products, purchase.purchaseToken, purchase.originalJson))
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = owned.removeAll { it.purchaseToken == params.purchaseToken }
        main.post { listener.onConsumeResponse(result(if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val list = owned.toList()
        main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list) }
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        val list = history.toList()
        main.post { listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), list) }
    }

    companion object {
        /** The store's products, by product id, as the caller registers them. */
        @JvmStatic
        val catalogue: MutableMap<String, ProductDetails> = linkedMapOf()

        /** Null: the user does not pay. A test's own call may set PURCHASED or PENDING. */
        @JvmStatic
        var testPurchaseState: Int? = null

        private val owned = mutableListOf<Purchase>()
        private val history = mutableListOf<PurchaseHistoryRecord>()

        /**
         * The context is ignored; the library needs it to reach the Play Store service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
