/*
 * Sends the billing server's REST calls for one purchase flow, each with the same headers and the
 * host URL from CoreManager's sdkInfo. Each method posts or gets through a NetworkManager builder
 * and reports back through its callback, with 0 for success or -1 for failure. getTransactionId
 * and verifyReceipt share BillingManager's billingInfo. The first reads productInfo from it and
 * writes the returned payment key back into it. The second sends that key with the stored receipt,
 * order id and product id, so the key, receipt and order id must be filled before verifyReceipt is
 * called. Consumption has two steps: consumeFromServer asks the server to consume the key, and
 * notifyConsumeSuccess confirms the client-side consume.
 */
package com.quatebex.lfsdk.billing.entity

import com.quatebex.lfsdk.billing.manager.BillingManager
import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.network.NetworkManager
import org.json.JSONException
import org.json.JSONObject

class BillingPlatform {

    companion object {
        /**
         * Inserted into every endpoint path, so for example verifyReceiptUri becomes
         * "/pay/v1/receipts.php".
         */
        private const val API_VERSION = "v1"
    }

    /**
     * API 엔드포인트 (v1)
     */
    object ApiEndpoints {
        /**
         * 결제 키 발행
         */
        val paymentKeyUri: String
            get() = "/pay/$API_VERSION/payment-key.php"

        /**
         * 영수증 검증
         */
        val verifyReceiptUri: String
            get() = "/pay/$API_VERSION/receipts.php"

        /**
         * 환불
         */
        val refundUri: String
            get() = "/pay/$API_VERSION/refund.php"
    }

    /**
     * API 요청 헤더 생성
     */
    private fun getHeaders(userId: String): Map<String, String> {
        val deviceInfo = CoreManager.getInstance().deviceInfo

        // Every request gets the same four headers. Device-info carries deviceInfo.toParameters(),
        // and Authorization carries the sdkInfo client id after "Bearer " and before a colon.
        return mapOf(
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
            "Device-info" to deviceInfo.toParameters(),
            "Authorization" to "Bearer ${CoreManager.getInstance().sdkInfo.clientId}:"
        )
    }

    /**
     * API 호스트 URL 가져오기
     */
    private fun getHostUrl(): String {
        // Endpoint paths begin with a slash, so callers join this host to them directly with no
        // separator.
        return CoreManager.getInstance().sdkInfo.hostUrl
    }

    /**
     * 복원할 결제 내역을 조회합니다.
     */
    fun getRestoreItemList(userId: String, completion: (Int, String?) -> Unit) {
        val baseUrl = getHostUrl()
        // The sub-path is appended after the .php script, giving "/pay/v1/receipts.php/restore".
        val uri = ApiEndpoints.verifyReceiptUri + "/restore"
        val url = "${baseUrl}${uri}?uid=${userId}"

        LogManager.getInstance().pushLog("[BillingPlatform] getRestoreItemList: userId=$userId")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.GET)
            .headers(getHeaders(userId))
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    // A successful call with a non-null body passes 0 and the raw body. Anything
                    // else passes -1 and the error text, or "Unknown error" when that is null.
                    completion(0, responseBody)
                } else {
                    completion(-1, error ?: "Unknown error")
                }
            }
            .build()
            .request()
    }

    /**
     * 결제 전 거래 고유 번호를 서버에 생성요청 합니다.
     */
    fun getTransactionId(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameInfo: GameInfo,
        refundInfo: RefundInfo,
        completion: (String?) -> Unit
    ) {
        val baseUrl = getHostUrl()
        val url = "$baseUrl${ApiEndpoints.paymentKeyUri}"

        // Currency and price come from the product already stored in the shared billingInfo, not
        // from the productId argument. That product must be set first, or the defaults of a fresh
        // ProductInfo are sent.
        val productInfo = BillingManager.getInstance().billingInfo.productInfo

        val item_info = JSONObject().apply {
            put("currency", productInfo.productCurrency)
            put("country", country)
            put("product_price", productInfo.productPrice)
        }

        val game_info = JSONObject().apply {
            put("game_id", gameInfo.gameId)
            put("character_id", gameInfo.characterId)
            put("character_name", gameInfo.characterName)
        }

        val refund_info = JSONObject().apply {
            put("payment_key", refundInfo.paymentKey)
            put("product_id", refundInfo.productId)
        }

        val marketing = JSONObject().apply {
            // The only marketing value sent is CoreManager's adjustId.
            put("adjust_id", CoreManager.getInstance().adjustId)
        }

        // Nested objects are put as JSONObjects, so the body is one JSON document, for example
        // {"product_id":..., "item_info":{"currency":...}, ...}.
        val body = JSONObject().apply {
            put("product_id", productId)
            put("developer_payload", developerPayload)
            put("uid", userId)
            put("lang", language)
            put("item_info", item_info)
            put("game_info", game_info)
            put("refund_info", refund_info)
            put("marketing", marketing)
        }

        LogManager.getInstance().pushLog("[BillingPlatform] getTransactionId: $body")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.POST)
            .headers(getHeaders(userId))
            .body(body.toString())
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    try {
                        val json = JSONObject(responseBody)
                        // result 또는 data 필드에서 결제 키 추출
                        val resultJson = json.optJSONObject("result") ?: json.optJSONObject("data") ?: json
                        // Tries "payment_key", then "paymentKey". If neither is present the result
                        // is "", which is still stored and reported as a non-null success value.
                        val paymentKey = resultJson.optString("payment_key", resultJson.optString("paymentKey", ""))

                        // BillingInfo에 저장
                        val billingInfo = BillingManager.getInstance().billingInfo
                        // Saved here so that verifyReceipt, which reads billingInfo.paymentKey,
                        // sends the same key later.
                        billingInfo.paymentKey = paymentKey

                        completion(paymentKey)
                    } catch (e: Exception) {
                        LogManager.getInstance().pushLog("[BillingPlatform] Parse error: ${e.message}")
                        // Malformed JSON is reported as null, the same as a network failure.
                        completion(null)
                    }
                } else {
                    LogManager.getInstance().pushLog("[BillingPlatform] getTransactionId failed: $error")
                    completion(null)
                }
            }
            .build()
            .request()
    }

    /**
     * 결제가 완료된 거래 고유 번호에 대해 영수증 검증를 요청 합니다.
     */
    fun verifyReceipt(userId: String, completion: (Int, String) -> Unit) {
        // Every body field except uid comes from this shared object, so whatever the last purchase
        // stored there is what gets verified.
        val billingInfo = BillingManager.getInstance().billingInfo

        val baseUrl = getHostUrl()
        val url = "$baseUrl${ApiEndpoints.verifyReceiptUri}"

        val body = JSONObject().apply {
            put("payment_key", billingInfo.paymentKey)
            put("receipt", billingInfo.receipt)
            put("order_id", billingInfo.orderId)
            put("product_id", billingInfo.productInfo.productId)
            put("uid", userId)
        }

        LogManager.getInstance().pushLog("[BillingPlatform] verifyReceipt: paymentKey=${billingInfo.paymentKey}")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.POST)
            .headers(getHeaders(userId))
            .body(body.toString())
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    LogManager.getInstance().pushLog("[BillingPlatform] verifyReceipt success")
                    // The body is passed through unparsed, and reading the verification result is
                    // left to the caller.
                    completion(0, responseBody)
                } else {
                    LogManager.getInstance().pushLog("[BillingPlatform] verifyReceipt failed: $error")
                    completion(-1, error ?: "Unknown error")
                }
            }
            .build()
            .request()
    }

    /**
     * 결제 키에 대한 컨슘을 서버에 요청 합니다.
     */
    @Throws(JSONException::class)
    fun consumeFromServer(userId: String, paymentKey: String, completion: (Int, String) -> Unit) {
        val baseUrl = getHostUrl()
        // The payment key becomes part of the path, giving
        // ".../receipts.php/<paymentKey>/consumption", while the body carries only uid.
        val url = "$baseUrl${ApiEndpoints.verifyReceiptUri}/$paymentKey/consumption"

        val body = JSONObject().apply {
            put("uid", userId)
        }

        LogManager.getInstance().pushLog("[BillingPlatform] consumeFromServer: userId=$userId, paymentKey=$paymentKey")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.POST)
            .headers(getHeaders(userId))
            .body(body.toString())
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    LogManager.getInstance().pushLog("[BillingPlatform] consumeFromServer success")
                    completion(0, responseBody)
                } else {
                    LogManager.getInstance().pushLog("[BillingPlatform] consumeFromServer failed: $error")
                    completion(-1, error ?: "Unknown error")
                }
            }
            .build()
            .request()
    }

    /**
     * 클라이언트 컨슘이 성공한 경우 결제 키에 대한 컨슘 성공을 서버에 전달 합니다.
     */
    fun notifyConsumeSuccess(userId: String, paymentKey: String, completion: (Int, String) -> Unit) {
        val baseUrl = getHostUrl()
        // Uses the same path as consumeFromServer plus "/confirm", and is meant to be sent after
        // the store-side consume has succeeded.
        val url = "$baseUrl${ApiEndpoints.verifyReceiptUri}/$paymentKey/consumption/confirm"

        val body = JSONObject().apply {
            put("uid", userId)
        }

        LogManager.getInstance().pushLog("[BillingPlatform] notifyConsumeSuccess: userId=$userId, paymentKey=$paymentKey")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.POST)
            .headers(getHeaders(userId))
            .body(body.toString())
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    completion(0, responseBody)
                } else {
                    completion(-1, error ?: "Unknown error")
                }
            }
            .build()
            .request()
    }

    /**
     * 사용자의 환불 정보를 조회합니다.
     */
    fun getRefundUserInfo(userId: String, completion: (Int, String?) -> Unit) {
        val baseUrl = getHostUrl()
        // A GET with uid in the query, which reads the refund endpoint rather than requesting a
        // refund.
        val url = "$baseUrl${ApiEndpoints.refundUri}?uid=$userId"

        LogManager.getInstance().pushLog("[BillingPlatform] getRefundUserInfo: userId=$userId")

        NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.GET)
            .headers(getHeaders(userId))
            .completion { success, responseBody, error ->
                if (success && responseBody != null) {
                    // Uses the same 0 / -1 mapping as the other calls, so a null error becomes
                    // "Unknown error".
                    completion(0, responseBody)
                } else {
                    completion(-1, error ?: "Unknown error")
                }
            }
            .build()
            .request()
    }
}
