/*
 * Adapts the Google Play Billing client to the BillingStoreBase contract, turning Play response
 * codes into LFSDKBilling error codes, with 0 meaning success. initBilling must run first, because
 * it builds and connects billingClient; every other call goes through billingClient?., so before
 * that nothing happens and no completion is ever invoked. purchaseItem stores its callback and
 * launches the flow, and the outcome arrives later through purchasesUpdatedListener, which passes
 * each purchase to handlePurchase. handlePurchase writes into the shared BillingManager
 * billingInfo and its purchaseList, which paymentKeyOf reads back for history and restore.
 * endConnection ends the client and drops cached purchase state.
 */
package com.quatebex.lfsdk.billing.entity

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.quatebex.lfsdk.billing.base.LFSDKBilling
import com.quatebex.lfsdk.billing.manager.BillingManager
import com.quatebex.lfsdk.core.log.LogManager

class BillingStoreGoogle(private val activity: Activity): BillingStoreBase {
    private var billingClient: BillingClient? = null
    /**
     * Set by purchaseItem and read by the listener and handlePurchase; it stays set after firing,
     * so each later listener event reports to the latest purchaseItem callback.
     */
    private var purchaseCompletion:((code:Int, message: String) -> Unit)? = null
    /**
     * Filled by handlePurchase and emptied by endConnection.
     */
    private val purchasedItems = mutableSetOf<Purchase>()
    /**
     * Details of the product last launched by purchaseItem; handlePurchase copies name and price
     * from it, so it treats any incoming purchase as that product.
     */
    private var productDetails: ProductDetails? = null

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            LogManager.getInstance().pushLog("[Google] purchasesUpdatedListener: ${billingResult.responseCode}")
            // Both conditions are needed: an OK result with a null list falls to the else branch,
            // and convertResponseCode(OK) lands in its else case, so it is reported as
            // UnknownError.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else {
                // For example, USER_CANCELED becomes CancelPurchaseItem, so the caller gets that
                // code with the store's debug message.
                val code = convertResponseCode(billingResult.responseCode)
                purchaseCompletion?.invoke(code.code, "Purchase failed: ${billingResult.debugMessage}")
            }
        }

    /**
     * The client is built from this parameter's activity, not the constructor one; calling again
     * replaces billingClient with a fresh one.
     */
    override fun initBilling(activity: Activity, completion: (Int) -> Unit) {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // Reports 0 only when setup finishes with OK; any other setup result gives NotPrepared.
        startBillingClientConnection { success ->
            if (success) {
                completion(0)
            } else {
                completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code)
            }
        }
    }

    override fun getItemInfo(productId: String, completion: (code: Int, productInfo: ProductInfo?) -> Unit) {
        queryProductDetails(productId) { details ->
            if (details != null) {
                // With no one-time offer, as for a non-INAPP product, price and currency keep
                // ProductInfo's defaults.
                val infoProductInfo = ProductInfo().apply {
                    this.productId = details.productId
                    this.productName = details.name
                    val offer = details.oneTimePurchaseOfferDetails
                    if (offer != null) {
                        this.productPrice = offer.formattedPrice
                        this.productCurrency = offer.priceCurrencyCode
                    }
                }
                completion(0, infoProductInfo)
            } else {
                // Any lookup failure, including a store or network error, is reported as
                // InvalidProductId because queryProductDetails collapses all failures to null.
                completion(LFSDKBilling.ErrorCodeBilling.InvalidProductId.code, null)
            }
        }
    }

    /**
     * Lists past in-app purchases; these records carry no orderId, so it stays at its default,
     * unlike restoreItem.
     */
    override fun getPurchaseHistory(completion: (code: Int, itemList: List<PurchaseInfo>) -> Unit) {
        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient?.queryPurchaseHistoryAsync(params) { result, records ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val list = records?.map { record ->
                    PurchaseInfo().apply {
                        this.productId = record.products.firstOrNull() ?: ""
                        this.purchaseToken = record.purchaseToken
                        /**
                         * Returns "" for purchases not recorded in this SDK's purchaseList, such
                         * as ones made on another install.
                         */
                        this.paymentKey = paymentKeyOf(record.purchaseToken)
                        this.originalJson = record.originalJson
                    }
                } ?: emptyList()
                completion(0, list)
            } else {
                completion(convertResponseCode(result.responseCode).code, emptyList())
            }
        }
    }

    /**
     * Success is not reported here: it arrives later through purchasesUpdatedListener and
     * handlePurchase. Only lookup or launch failures call completion directly.
     */
    override fun purchaseItem(activity: Activity, productId: String, developerPayload: String, completion: (code: Int, message: String) -> Unit) {
        // Stored before the async lookup so the listener can reach it once Play returns a result.
        purchaseCompletion = completion
        queryProductDetails(productId) { details ->
            if (details != null) {
                productDetails = details
                val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build()

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

                val billingResult = billingClient?.launchBillingFlow(activity, billingFlowParams)
                if (billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
                    // A null result means no client, so -1 goes through convertResponseCode's else
                    // case to UnknownError.
                    completion(convertResponseCode(billingResult?.responseCode ?: -1).code, "Launch billing flow failed")
                }
            } else {
                completion(LFSDKBilling.ErrorCodeBilling.InvalidProductId.code, "Product not found")
            }
        }
    }

    override fun consumeItem(purchaseToken: String, completion: (code: Int) -> Unit) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient?.consumeAsync(consumeParams) { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                LogManager.getInstance().pushLog("[Google] Consume success")
                // After a successful consume, Play no longer lists this token as owned, so
                // restoreItem stops returning it.
                completion(0)
            } else {
                LogManager.getInstance().pushLog("[Google] Consume failed: ${result.debugMessage}")
                completion(convertResponseCode(result.responseCode).code)
            }
        }
    }

    /**
     * Returns the in-app purchases Play currently reports as owned, with orderId filled, each
     * matched to its recorded payment key.
     */
    override fun restoreItem(completion: (code: Int, itemList: List<PurchaseInfo>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient?.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val list = purchases.map { purchase ->
                    PurchaseInfo().apply {
                        this.productId = purchase.products.firstOrNull() ?: ""
                        this.purchaseToken = purchase.purchaseToken
                        this.paymentKey = paymentKeyOf(purchase.purchaseToken)
                        this.orderId = purchase.orderId ?: ""
                        this.originalJson = purchase.originalJson
                    }
                }
                completion(0, list)
            } else {
                completion(convertResponseCode(result.responseCode).code, emptyList())
            }
        }
    }

    /**
     * The payment key of the purchase recorded with this token, or "" for one bought elsewhere.
     */
    private fun paymentKeyOf(purchaseToken: String): String =
        BillingManager.getInstance().billingInfo.purchaseList.find { it.purchaseToken == purchaseToken }?.paymentKey ?: ""

    override fun endConnection() {
        billingClient?.endConnection()
        // billingClient itself is kept, so initBilling must run again to build and connect a new
        // client before further calls.
        purchasedItems.clear()
        productDetails = null
    }

    /**
     * Only meaningful for non-OK codes: OK itself maps to UnknownError. Both ownership errors
     * become InvalidProductId, and unlisted codes, such as ITEM_UNAVAILABLE, become UnknownError.
     */
    private fun convertResponseCode(responseCode: Int): LFSDKBilling.ErrorCodeBilling {
        return when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> LFSDKBilling.ErrorCodeBilling.CancelPurchaseItem
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> LFSDKBilling.ErrorCodeBilling.NotPrepared
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> LFSDKBilling.ErrorCodeBilling.InvalidProductId
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> LFSDKBilling.ErrorCodeBilling.InvalidProductId
            else -> LFSDKBilling.ErrorCodeBilling.UnknownError
        }
    }

    /**
     * Looks up one product as INAPP only, so a subscription id is not found and yields null.
     */
    private fun queryProductDetails(productId: String, completion: (ProductDetails?) -> Unit) {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient?.queryProductDetailsAsync(params) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && detailsList.isNotEmpty()) {
                // The list was just checked as non-empty, so this is the first matching product.
                completion(detailsList.firstOrNull())
            } else {
                completion(null)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        LogManager.getInstance().pushLog("[Google] handlePurchase: ${purchase.orderId}")
        // PENDING and other non-purchased states report UnknownError with "Purchase pending" and
        // record nothing.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            LogManager.getInstance().pushLog("[Google] Purchase not completed, state: ${purchase.purchaseState}")
            purchaseCompletion?.invoke(LFSDKBilling.ErrorCodeBilling.UnknownError.code, "Purchase pending")
            return
        }
        // A single shared object: each purchase overwrites orderId, receipt and time from the
        // previous one.
        val billingInfo = BillingManager.getInstance().billingInfo
        billingInfo.orderId = purchase.orderId ?: ""
        billingInfo.receipt = purchase.originalJson
        billingInfo.purchaseTime = purchase.purchaseTime
        // Without a prior purchaseItem, productInfo keeps whatever values it held before.
        productDetails?.let {
            billingInfo.productInfo.productId = it.productId
            billingInfo.productInfo.productName = it.name
            val oneTimePurchaseOfferDetails = it.oneTimePurchaseOfferDetails
            if (oneTimePurchaseOfferDetails != null) {
                billingInfo.productInfo.productPrice = oneTimePurchaseOfferDetails.formattedPrice
                billingInfo.productInfo.productCurrency = oneTimePurchaseOfferDetails.priceCurrencyCode
            }
        }
        purchasedItems.add(purchase)
        // Recorded with the payment key it was bought under, for consumeItem and restoreItem.
        billingInfo.purchaseList.add(PurchaseInfo(purchase.products.firstOrNull() ?: "", billingInfo.paymentKey, purchase.purchaseToken, purchase.orderId ?: "", purchase.originalJson))
        // On success the message is the purchase's raw JSON rather than human-readable text.
        purchaseCompletion?.invoke(0, purchase.originalJson)
    }

    /**
     * Reports once through onBillingSetupFinished; a later disconnect only logs and does not
     * reconnect or notify the caller.
     */
    private fun startBillingClientConnection(completion: (Boolean) -> Unit) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                LogManager.getInstance().pushLog("[Google] Billing service disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    LogManager.getInstance().pushLog("[Google] Billing client connected")
                    completion(true)
                } else {
                    LogManager.getInstance().pushLog("[Google] Billing client connection failed: ${billingResult.debugMessage}")
                    completion(false)
                }
            }
        })
    }
}
