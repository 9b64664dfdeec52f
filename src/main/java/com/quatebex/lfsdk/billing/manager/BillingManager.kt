/*
 * Runs in-app purchases for the app by chaining a store client (always a BillingStoreGoogle
 * instance) with a backend helper (BillingPlatform), and reports results through (code, result)
 * callbacks. Call initSdk first: it keeps the Activity, sets the init flag and builds the store,
 * and setStoreType later rebuilds the store on the kept Activity. Most public calls first check
 * the core SDK's sdkInfo through checkPrepareSdk. A purchase looks up the item, saves it into
 * billingInfo, asks the backend for a payment key, launches the store purchase and then verifies
 * the receipt. Consuming goes to the server first, then to the store using a purchaseToken cached
 * in billingInfo.purchaseList, then back to the server, while billingInfo, gameInfo and refundInfo
 * hold shared state until onDestroy clears them.
 */
package com.quatebex.lfsdk.billing.manager

import android.app.Activity

import com.quatebex.lfsdk.billing.base.LFSDKBilling
import com.quatebex.lfsdk.billing.entity.BillingInfo
import com.quatebex.lfsdk.billing.entity.BillingPlatform
import com.quatebex.lfsdk.billing.entity.BillingStoreBase
import com.quatebex.lfsdk.billing.entity.BillingStoreGoogle
import com.quatebex.lfsdk.billing.entity.GameInfo
import com.quatebex.lfsdk.billing.entity.RefundInfo
import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager

import org.json.JSONException

/**
 * 结算管理器（单例）
 */
class BillingManager private constructor() {

    /**
     * The JVM initializes Holder once, on the first getInstance() call. Together with the private
     * constructor, this means only one BillingManager is ever built.
     */
    private object Holder {
        val instance = BillingManager()
    }

    companion object {
        @JvmStatic
        fun getInstance(): BillingManager = Holder.instance

        // SDK 信息
        const val API_VERSION = "v1"
    }

    // SDK 初始化状态
    private var isSdkInit = false

    // 结算信息
    val billingInfo = BillingInfo()

    // 结算存储
    private var billingStore: BillingStoreBase? = null

    // 结算存储类型
    private var billingStoreType = LFSDKBilling.BillingType.Google

    // 结算 App 间接入
    private val billingPlatform = BillingPlatform()

    // 游戏信息
    val gameInfo = GameInfo()

    // 退款信息
    val refundInfo = RefundInfo()

    /** Activity */
    private var activity: Activity? = null

    /**
     * 检查 SDK 准备状态
     */
    private fun checkPrepareSdk(): Boolean {
        // Readiness depends only on the core SDK's build type and client id, not on isSdkInit, so
        // consumeItem and purchaseItem check both.
        val sdkInfo = CoreManager.getInstance().sdkInfo
        // 检查构建类型和客户端ID
        if (sdkInfo.buildType == LFSDKCore.BuildType.None
            || sdkInfo.clientId.isEmpty()) {
            return false
        }
        return true
    }

    /**
     * 初始化支付存储
     */
    private fun initBillingStore(activity: Activity) {
        // Any type other than Google, including None, Xsolla, Onestore and GalaxyStore, reaches
        // the else branch, which builds the same BillingStoreGoogle.
        billingStore = when (billingStoreType) {
            LFSDKBilling.BillingType.Google -> {
                BillingStoreGoogle(activity)
            }
            else -> {
                BillingStoreGoogle(activity) // 默认使用Google Play
            }
        }

        // 初始化结算连接
        billingStore?.initBilling(activity) { responseCode ->
            if (responseCode == 0) {
                // A response code of 0 counts as success; either way the outcome is only logged
                // and nothing reaches initSdk's caller.
                LogManager.getInstance().pushLog("Billing store initialized successfully")
            } else {
                LogManager.getInstance().pushLog("Billing store initialization failed: $responseCode")
            }
        }
    }

    /**
     * 初始化 SDK
     */
    fun initSdk(activity: Activity) {
        // The Activity is kept so purchaseItem can launch the store purchase and setStoreType can
        // rebuild the store; onResume replaces it.
        this.activity = activity
        // The flag is set before the store connection reports back, so it means initSdk ran, not
        // that the store connected.
        this.isSdkInit = true
        LogManager.getInstance().pushLog("BillingManager initSdk")

        // 初始化结算存储
        initBillingStore(activity)
    }

    /**
     * 获取 SDK 信息
     */
    fun getSdkInfo(): String {
        // With the current version this gives
        // {"name":"LFSDK","module":"billing","version":"1.4.0(105)"}.
        return """{"name":"LFSDK","module":"billing","version":"${getVersion()}"}"""
    }

    /**
     * 获取版本号
     */
    fun getVersion(): String {
        return "1.4.0(105)"
    }

    /**
     * activity onResume
     */
    fun onResume(activity: Activity) {
        // Keeps the most recently resumed Activity so the next purchase is launched on it.
        this.activity = activity
    }

    /**
     * activity onDestroy
     */
    fun onDestroy() {
        // Ends the store connection and clears the three info objects; isSdkInit, activity and
        // billingStoreType keep their values.
        billingStore?.endConnection()
        billingInfo.clear()
        gameInfo.clear()
        refundInfo.clear()
    }

    /**
     * 设置显示语言（仅记录日志）
     */
    fun setLanguage(language: String) {
        // The language is not stored anywhere.
        LogManager.getInstance().pushLog("Set language: $language")
    }

    /**
     * 设置商店类型
     */
    fun setStoreType(value: Int) {
        // 0 is matched first and gives None; a known store code gives that type; any other value,
        // such as 99, falls back to Google.
        billingStoreType = when (value) {
            0 -> LFSDKBilling.BillingType.None
            LFSDKBilling.BillingType.Google.code -> LFSDKBilling.BillingType.Google
            LFSDKBilling.BillingType.Xsolla.code -> LFSDKBilling.BillingType.Xsolla
            LFSDKBilling.BillingType.Onestore.code -> LFSDKBilling.BillingType.Onestore
            LFSDKBilling.BillingType.GalaxyStore.code -> LFSDKBilling.BillingType.GalaxyStore
            else -> LFSDKBilling.BillingType.Google
        }
        // The log shows the type's value, while getStoreType returns its code.
        LogManager.getInstance().pushLog("Set store type: ${billingStoreType.value}")

        // 重新初始化结算存储
        activity?.let { initBillingStore(it) }
    }

    /**
     * 获取商店类型
     */
    fun getStoreType(): Int {
        // Returns the same code numbering that setStoreType accepts.
        return billingStoreType.code
    }

    /**
     * 获取购买物品的信息
     */
    fun getItemInfo(
        userId: String,
        productId: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 检查 SDK 准备状态
        if (!checkPrepareSdk()) {
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not prepared")
            return
        }

        // Success needs both code 0 and a non-null productInfo, so a code of 0 with a null
        // productInfo reaches the caller as (0, "Product not found"); other codes pass through
        // unchanged.
        billingStore?.getItemInfo(productId) { code, productInfo ->
            if (code == 0 && productInfo != null) {
                completion(0, productInfo.toString())
            } else {
                completion(code, "Product not found")
            }
        }
    }

    /**
     * 获取购买记录
     */
    fun getPurchasedItems(
        userId: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 检查 SDK 准备状态
        if (!checkPrepareSdk()) {
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not prepared")
            return
        }

        // On success the result is {"purchased_items":[...]}, with each element parsed back from
        // purchase.toJsonString(); the JSONObject constructor throws JSONException if that string
        // is not valid JSON.
        billingStore?.getPurchaseHistory { code, purchases ->
            if (code == 0) {
                // 购买记录列表
                val jsonArray = org.json.JSONArray()
                purchases.forEach { purchase ->
                    val purchaseJson = org.json.JSONObject(purchase.toJsonString())
                    jsonArray.put(purchaseJson)
                }
                val resultJson = org.json.JSONObject().apply {
                    put("purchased_items", jsonArray)
                }
                completion(0, resultJson.toString())
            } else {
                // 空列表
                val resultJson = org.json.JSONObject().apply {
                    // A failure returns the same shape with an empty array, so callers can parse
                    // one format while reading the store's code.
                    put("purchased_items", org.json.JSONArray())
                }
                completion(code, resultJson.toString())
            }
        }
    }

    /**
     * 消耗物品
     */
    @Throws(JSONException::class)
    fun consumeItem(
        userId: String,
        paymentKey: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 检查 SDK 初始化状态
        if (!isSdkInit) {
            // Unlike the query methods, consuming also requires initSdk to have run.
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not initialized")
            return
        }
        // 检查 SDK 准备状态
        if (!checkPrepareSdk()) {
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not prepared")
            return
        }

        LogManager.getInstance().pushLog("Consume item: paymentKey=${paymentKey}")

        // 1. 请求后端消耗
        billingPlatform.consumeFromServer(userId, paymentKey) { code, result ->
            if (code == 0) {
                // 2. 通知商店消耗道具
                // 尝试从本地缓存获取purchaseToken
                val purchase = billingInfo.purchaseList.find { it.paymentKey == paymentKey }
                // The token is found only if the purchase is still in the in-memory purchaseList;
                // find takes the first entry with a matching paymentKey.
                val purchaseToken = purchase?.purchaseToken

                // Without a cached token the store consume step is skipped, and the caller gets
                // code 0 with the server's result.
                if (purchaseToken != null) {
                    billingStore?.consumeItem(purchaseToken) { consumeCode ->
                        if (consumeCode == 0) {
                            // 3. 通知后端消耗成功
                            billingPlatform.notifyConsumeSuccess(userId, paymentKey) { notifyCode, notifyResult ->
                                completion(notifyCode, notifyResult)
                            }
                        } else {
                            // The server has already accepted the consume at this point;
                            // notifyConsumeSuccess is not called, and the store's failure code is
                            // returned.
                            completion(consumeCode, "Store consume failed")
                        }
                    }
                } else {
                    // 没有本地缓存的purchaseToken，直接返回服务器结果
                    completion(0, result)
                }
            } else {
                // A server failure returns its own code and result without touching the store.
                completion(code, result)
            }
        }
    }

    /**
     * 获取可恢复的物品
     */
    fun getRestoreItems(
        userId: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 检查 SDK 准备状态
        if (!checkPrepareSdk()) {
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not prepared")
            return
        }

        // The result is {"payment_key":[...]} with empty keys skipped, so purchases keyed "a", ""
        // and "b" give ["a","b"]; a failure returns an empty array with the store's code.
        billingStore?.restoreItem { code, purchases ->
            if (code == 0) {
                // 返回 payment_key 的 json 数组
                val jsonArray = org.json.JSONArray()
                purchases.forEach { purchase ->
                    if (purchase.paymentKey.isNotEmpty()) {
                        jsonArray.put(purchase.paymentKey)
                    }
                }
                val resultJson = org.json.JSONObject().apply {
                    put("payment_key", jsonArray)
                }
                completion(0, resultJson.toString())
            } else {
                // 空列表
                val resultJson = org.json.JSONObject().apply {
                    put("payment_key", org.json.JSONArray())
                }
                completion(code, resultJson.toString())
            }
        }
    }

    /**
     * 购买物品
     */
    fun purchaseItem(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameId: String,
        characterId: String,
        characterName: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 检查 SDK 初始化状态
        if (!isSdkInit || activity == null) {
            // The Activity must be non-null because it is passed to the store purchase with !!.
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not initialized")
            return
        }
        // 检查 SDK 准备状态
        if (!checkPrepareSdk()) {
            completion(LFSDKBilling.ErrorCodeBilling.NotPrepared.code, "SDK not prepared")
            return
        }

        // 保存游戏信息
        gameInfo.gameId = gameId
        // gameInfo is written before the product lookup, so it holds these values even if the
        // purchase later fails, and getTransactionId reads it.
        gameInfo.characterId = characterId
        gameInfo.characterName = characterName

        // After this, a lookup failure always maps to InvalidProductId whatever the store
        // returned, a null payment key maps to NetworkError, the payment key itself is used only
        // for that null check, and verifyReceipt gets only userId.
        LogManager.getInstance().pushLog("Purchase item: productId=${productId} userId=${userId}")

        // 1. 在开始购买前，先获取道具信息
        billingStore?.getItemInfo(productId) { code, productInfo ->
            if (code == 0 && productInfo != null) {
                // 保存业务信息
                billingInfo.productInfo = productInfo
                // The enum's ordinal is stored, not its code as getStoreType returns, so the two
                // numbers can differ.
                billingInfo.billingType = billingStoreType.ordinal

                // 2. 通知后端《准备购买》,返回《transactionId》
                billingPlatform.getTransactionId(userId, productId, country, language, developerPayload, gameInfo, refundInfo) { paymentKey ->
                    if (paymentKey != null) {
                        // 拉起支付窗口
                        billingStore?.purchaseItem(
                            activity!!,
                            productId,
                            developerPayload
                        ) { code, result ->
                            if (code == 0) {
                                // 3. 购买成功后发送请求到自己的 app 服务器《验证回执》
                                billingPlatform.verifyReceipt(userId) { code, result ->
                                    completion(code, result)
                                }
                            } else {
                                // 返回对应的错误信息
                                completion(code, result)
                            }
                        }
                    } else {
                        // 通知后端失败，返回错误信息
                        completion(LFSDKBilling.ErrorCodeBilling.NetworkError.code, "Failed to get payment key")
                    }
                }
            } else {
                // 返回道具不存在的错误
                completion(LFSDKBilling.ErrorCodeBilling.InvalidProductId.code, "Product not found")
            }
        }
    }

    /**
     * 购买退款物品
     */
    fun purchaseItemForRefund(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameId: String,
        characterId: String,
        characterName: String,
        refundPaymentKey: String,
        refundProductId: String,
        completion: (code: Int, result: String) -> Unit
    ) {
        // 保存退款信息
        refundInfo.paymentKey = refundPaymentKey
        // These values are set before purchaseItem's checks and are sent through refundInfo to
        // getTransactionId; purchaseItem never clears them, so a later normal purchase still
        // carries them until onDestroy.
        refundInfo.productId = refundProductId

        // 调用普通购买流程
        purchaseItem(userId, productId, country, language, developerPayload, gameId, characterId, characterName, completion)
    }
}
