/*
 * Bridges an Unreal Engine game to the billing layer. Each static entry point forwards its request
 * to the BillingManager singleton and turns the result callback into a named event sent back
 * through sendCallbackToUnreal. Whether a native library loaded in the object's init decides if
 * those events cross JNI or are only logged. A result code of 0 forwards the message unchanged,
 * and other codes wrap it with errorJson. The two list queries reshape any reply with
 * ensurePurchasedPayload or ensureRestorePayload, so the game always gets a JSON object with the
 * expected key.
 */
package com.quatebex.lfsdk.billing.plugin

import android.app.Activity

import com.quatebex.lfsdk.billing.manager.BillingManager
import com.quatebex.lfsdk.core.log.LogManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin JNI Wrapper
 * Provides JNI interface for Unreal Engine
 */
object PluginWrapper {

    /**
     * Set only by the init block. It keeps the external callbackMessageUnreal from being called
     * when no native library is present.
     */
    private var isNativeLibLoaded = false

    /**
     * Runs once, on first access to the object and before any method body. It tries "Unreal" first
     * and only falls back to "UE4" when that load fails with UnsatisfiedLinkError.
     */
    init {
        try {
            System.loadLibrary("Unreal")
            isNativeLibLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            // Try alternative library names
            try {
                System.loadLibrary("UE4")
                isNativeLibLoaded = true
            } catch (e2: UnsatisfiedLinkError) {
                isNativeLibLoaded = false
                LogManager.getInstance().pushLog("Native library not loaded - running in standalone mode")
            }
        } catch (e: Exception) {
            // Any other exception from the first load leaves the flag false without a log line and
            // without trying the second name.
            isNativeLibLoaded = false
        }
    }

    /**
     * Native callback to Unreal Engine
     */
    @JvmStatic
    external fun callbackMessageUnreal(func: String, message: String)

    /**
     * Send callback to Unreal (with fallback)
     */
    @JvmStatic
    fun sendCallbackToUnreal(name: String, message: String) {
        // Without the native library the event is only written to the log, so nothing reaches the
        // game in standalone mode.
        if (isNativeLibLoaded) {
            try {
                callbackMessageUnreal(name, message)
            } catch (e: Exception) {
                LogManager.getInstance().pushLog("JNI callback failed: ${e.message}")
            }
        } else {
            LogManager.getInstance().pushLog("Callback: $name -> $message")
        }
    }

    /**
     * Initialize SDK with activity
     */
    @JvmStatic
    fun initSdk(activity: Activity) {
        LogManager.getInstance().pushLog("Billing initSdk - activity: $activity")
        BillingManager.getInstance().initSdk(activity)
        // Sent as soon as BillingManager.initSdk returns, with the fixed payload "0". Nothing in
        // this method checks whether initialisation worked.
        sendCallbackToUnreal("OnSdkInitSuccess", "0")
    }

    /**
     * Set store type
     */
    @JvmStatic
    fun setStoreType(type: Int) {
        BillingManager.getInstance().setStoreType(type)
    }

    /**
     * Get current store type
     */
    @JvmStatic
    fun getStoreType(): Int {
        return BillingManager.getInstance().getStoreType()
    }

    /**
     * Purchase item (full parameters)
     */
    @JvmStatic
    fun purchaseItem(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameId: String,
        characterId: String,
        characterName: String
    ) {
        // The lambda is this wrapper's only link back to the game for a purchase. For example,
        // resultCode 3 with message "x" becomes OnBillingFail with {"code":3,"message":"x"}.
        BillingManager.getInstance().purchaseItem(
            userId,
            productId,
            country,
            language,
            developerPayload,
            gameId,
            characterId,
            characterName
        ) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal("OnBillingSuccess", message)
            } else {
                sendCallbackToUnreal("OnBillingFail", errorJson(resultCode, message))
            }
        }
    }

    /**
     * Get item info (price, etc.)
     */
    @JvmStatic
    fun getItemInfo(
        userId: String,
        productId: String
    ) {
        BillingManager.getInstance().getItemInfo(userId, productId) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal("OnBillingGetItemInfo", message)
            } else {
                sendCallbackToUnreal("OnBillingFail", errorJson(resultCode, message))
            }
        }
    }

    /**
     * Not implemented; always reports a billing failure
     */
    @JvmStatic
    fun purchaseItemForRefundTest(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String
    ) {
        LogManager.getInstance().pushLog("purchaseItemForRefundTest not implemented")
        // Reports through the same failure event as a real purchase, with payload
        // {"code":-1,"message":"Not implemented"}.
        sendCallbackToUnreal("OnBillingFail", errorJson(-1, "Not implemented"))
    }

    /**
     * Purchase item for refund (full parameters with character info)
     * Includes refundPaymentKey and refundProductId for refund transactions
     */
    @JvmStatic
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
        refundProductId: String
    ) {
        BillingManager.getInstance().purchaseItemForRefund(
            userId,
            productId,
            country,
            language,
            developerPayload,
            gameId,
            characterId,
            characterName,
            refundPaymentKey,
            refundProductId
        ) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal("OnBillingSuccess", message)
            } else {
                sendCallbackToUnreal("OnBillingFail", errorJson(resultCode, message))
            }
        }
    }

    /**
     * Consume/handle purchased item
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun consumeItem(userId: String, paymentKey: String) {
        // Uses its own event names, so consume results are never confused with purchase results on
        // the game side.
        BillingManager.getInstance().consumeItem(userId, paymentKey) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal("OnConsumeSuccess", message)
            } else {
                sendCallbackToUnreal("OnConsumeFail", errorJson(resultCode, message))
            }
        }
    }

    /**
     * Get purchased items
     */
    @JvmStatic
    fun getPurchasedItems(userId: String) {
        // Both branches send the same event and normalised payload. A failure therefore looks like
        // a list reply, and the result code is dropped.
        BillingManager.getInstance().getPurchasedItems(userId) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal(
                    "OnBillingPurchasedItemList",
                    ensurePurchasedPayload(message)
                )
            } else {
                sendCallbackToUnreal(
                    "OnBillingPurchasedItemList",
                    ensurePurchasedPayload(message)
                )
            }
        }
    }

    /**
     * Get restore items
     */
    @JvmStatic
    fun getRestoreItems(userId: String) {
        // As with purchased items, failures reach the game as a restore list, and the result code
        // is not passed on.
        BillingManager.getInstance().getRestoreItems(userId) { resultCode, message ->
            if (resultCode == 0) {
                sendCallbackToUnreal("OnBillingRestoreItemList", ensureRestorePayload(message))
            } else {
                sendCallbackToUnreal("OnBillingRestoreItemList", ensureRestorePayload(message))
            }
        }
    }

    /**
     * Building the string through JSONObject escapes quotes and other special characters in the
     * message.
     */
    internal fun errorJson(code: Int, message: String): String {
        val obj = JSONObject()
        obj.put("code", code)
        obj.put("message", message)
        return obj.toString()
    }

    internal fun ensurePurchasedPayload(raw: String): String {
        return try {
            // An object that already has "purchased_items" is passed on as is. Any other object is
            // replaced by {"purchased_items":[]}, and its other fields are lost.
            val parsed = JSONObject(raw)
            if (parsed.has("purchased_items")) {
                parsed.toString()
            } else {
                JSONObject().put("purchased_items", JSONArray()).toString()
            }
        } catch (_: Exception) {
            // Not a JSON object: treat as an array of items, or as empty if unparsable
            val array = try {
                // A bare array such as [{"product_id":"a","payment_key":"k"}] becomes
                // {"purchased_items":[{"productId":"a","paymentKey":"k"}]}. Text that is neither
                // an object nor an array, such as "error", yields an empty list.
                JSONArray(raw)
            } catch (_: Exception) {
                JSONArray()
            }
            val items = JSONArray()
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                // Entries that are not objects are skipped. Objects lacking both spellings of a
                // key are still added, with "" for that field. When both spellings are present,
                // the camelCase value wins.
                if (item is JSONObject) {
                    val normalized = JSONObject()
                    normalized.put("productId", item.optString("productId", item.optString("product_id", "")))
                    normalized.put("paymentKey", item.optString("paymentKey", item.optString("payment_key", "")))
                    items.put(normalized)
                }
            }
            JSONObject().put("purchased_items", items).toString()
        }
    }

    internal fun ensureRestorePayload(raw: String): String {
        return try {
            val parsed = JSONObject(raw)
            // Either key spelling lets the object through unchanged. The output can therefore
            // carry "payment_keys", while every rebuilt payload uses "payment_key".
            if (parsed.has("payment_key") || parsed.has("payment_keys")) {
                parsed.toString()
            } else {
                JSONObject().put("payment_key", JSONArray()).toString()
            }
        } catch (_: Exception) {
            // Not a JSON object: treat as an array of keys, or as empty if unparsable
            val array = try {
                JSONArray(raw)
            } catch (_: Exception) {
                JSONArray()
            }
            val keys = JSONArray()
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                // Each entry is reduced to one key string. Objects give their paymentKey or
                // payment_key field, a null entry gives "", and any other value gives its toString
                // form. For example, ["k1",{"payment_key":"k2"},""] becomes
                // {"payment_key":["k1","k2"]}.
                val paymentKey = when (item) {
                    is JSONObject -> item.optString("paymentKey", item.optString("payment_key", ""))
                    null -> ""
                    else -> item.toString()
                }
                // Empty keys are dropped, so entries lacking a key never appear in the list.
                if (paymentKey.isNotEmpty()) {
                    keys.put(paymentKey)
                }
            }
            JSONObject().put("payment_key", keys).toString()
        }
    }

    /**
     * Only logs the resume and does no billing work, so any refresh after resuming has to be
     * started by the game.
     */
    @JvmStatic
    fun onResume(activity: Activity) {
        LogManager.getInstance().pushLog("Billing onResume")
    }
}
