/*
 * Exercises billing against the shared platform server and the store's BillingClient. start()
 * inits core and billing and creates a fresh platform buyer, product() adds a uniquely named
 * product to the store catalogue, and BillingClient.testPurchaseState decides how the store
 * answers a purchase. buy() makes a purchase and returns the payment key from OnBillingSuccess,
 * which tests then look up in the platform's payments. The catalogue and platform are shared
 * across tests, so ids come from System.nanoTime(), and testPurchaseState is reset after each
 * test.
 */
package com.quatebex.lfsdk.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.quatebex.lfsdk.GameActivity
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.billing.entity.BillingPlatform
import com.quatebex.lfsdk.billing.manager.BillingManager
import com.quatebex.lfsdk.billing.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * The platform user id for this test, set by start().
     */
    private lateinit var buyer: String

    /** Core and billing init as Unreal calls them; a platform user to buy for. */
    private fun start(): GameActivity {
        val activity = Unreal.initCore()
        PluginWrapper.initSdk(activity)
        // Idles the looper so that init's callbacks are posted before forget() drops them.
        Unreal.await()
        Unreal.forget()
        buyer = Unreal.platform.userFor("buyer-" + System.nanoTime()).userId
        return activity
    }

    /** Registers a product in the store's catalogue, under an id no other test uses. */
    private fun product(name: String = "Gems"): String {
        val id = "gem_" + System.nanoTime()
        BillingClient.catalogue[id] = ProductDetails(id, name, ProductDetails.OneTimePurchaseOfferDetails("$0.99", "USD"))
        return id
    }

    private fun buy(productId: String, refundKey: String = ""): String {
        // A non-empty refundKey makes this a refund purchase naming refundKey and "old_item"; an
        // empty one makes a plain purchase.
        if (refundKey.isEmpty()) PluginWrapper.purchaseItem(buyer, productId, "KR", "ko", "payload", "game", "char", "Ann")
        else PluginWrapper.purchaseItemForRefund(buyer, productId, "KR", "ko", "payload", "game", "char", "Ann", refundKey, "old_item")
        return JSONObject(Unreal.awaitCallback("OnBillingSuccess")).getJSONObject("result").getString("payment_key")
    }

    @After
    fun userStopsPaying() {
        // With no state set, the store leaves a purchase unpaid, which anUnpaidPurchaseIsCancelled
        // relies on.
        BillingClient.testPurchaseState = null
    }

    @Test
    fun storeTypeAndManagerInfo() {
        val activity = start()
        PluginWrapper.setStoreType(4)
        assertEquals(4, PluginWrapper.getStoreType())
        // A store type of 4 is kept as given, 3 reads back as 1, and 0 reads back as -1.
        PluginWrapper.setStoreType(3)
        assertEquals(1, PluginWrapper.getStoreType())
        PluginWrapper.setStoreType(0)
        assertEquals(-1, PluginWrapper.getStoreType())
        val manager = BillingManager.getInstance()
        assertEquals("1.4.0(105)", manager.getVersion())
        assertEquals("billing", JSONObject(manager.getSdkInfo()).getString("module"))
        manager.setLanguage("ko")
        manager.onResume(activity)
        // onDestroy resets the payment key to an empty string.
        manager.billingInfo.paymentKey = "pk"
        manager.onDestroy()
        assertEquals("", manager.billingInfo.paymentKey)
    }

    @Test
    fun getItemInfoAnswersFromTheCatalogue() {
        start()
        val id = product("100 Gems")
        PluginWrapper.getItemInfo(buyer, id)
        val info = JSONObject(Unreal.awaitCallback("OnBillingGetItemInfo"))
        assertEquals(listOf(id, "100 Gems", "$0.99", "USD"), listOf("productId", "productName", "productPrice", "productCurrency").map { info.getString(it) })
        // An id that is not in the catalogue answers OnBillingFail with 2003.
        PluginWrapper.getItemInfo(buyer, "no_such_item")
        assertEquals(2003, JSONObject(Unreal.awaitCallback("OnBillingFail")).getInt("code"))
    }

    @Test
    fun anUnpaidPurchaseIsCancelled() {
        start()
        // No testPurchaseState is set here, so the purchase is never paid and ends with 2001.
        PluginWrapper.purchaseItem(buyer, product(), "KR", "ko", "payload", "game", "char", "Ann")
        assertEquals(2001, JSONObject(Unreal.awaitCallback("OnBillingFail")).getInt("code"))
    }

    @Test
    fun aPaidPurchaseIsVerifiedByThePlatform() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED
        val id = product()
        val key = buy(id)
        // The platform records the buyer, the product and the status "paid". It also keeps the
        // request, whose game_info comes from the purchase arguments and whose item_info currency
        // comes from the store's price details.
        val payment = Unreal.platform.payments.getValue(key)
        assertEquals(listOf(buyer, id, "paid"), listOf(payment.userId, payment.productId, payment.status))
        assertEquals("game", payment.request.getJSONObject("game_info").getString("game_id"))
        assertEquals("USD", payment.request.getJSONObject("item_info").getString("currency"))
    }

    @Test
    fun aPendingPurchaseIsNotVerified() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PENDING
        PluginWrapper.purchaseItem(buyer, product(), "KR", "ko", "payload", "game", "char", "Ann")
        // A pending purchase fails with the message "Purchase pending".
        assertEquals("Purchase pending", JSONObject(Unreal.awaitCallback("OnBillingFail")).getString("message"))
    }

    @Test
    fun aProductOwnedAndNotConsumedCannotBeBoughtAgain() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED
        val id = product()
        buy(id)
        // The first purchase was never consumed, so buying the same product again fails with 2003.
        PluginWrapper.purchaseItem(buyer, id, "KR", "ko", "payload", "game", "char", "Ann")
        assertEquals(2003, JSONObject(Unreal.awaitCallback("OnBillingFail")).getInt("code"))
    }

    @Test
    fun purchaseForRefundCarriesTheRefundInfo() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED
        val key = buy(product(), refundKey = "pk-old")
        // The refund key is sent as refund_info.payment_key, and the platform then lists the new
        // payment key under the buyer's refund_info.
        assertEquals("pk-old", Unreal.platform.payments.getValue(key).request.getJSONObject("refund_info").getString("payment_key"))
        var answer: String? = null
        BillingPlatform().getRefundUserInfo(buyer) { _, body -> answer = body }
        Unreal.await { answer != null }
        assertEquals(key, JSONObject(answer!!).getJSONArray("refund_info").getJSONObject(0).getString("refund_payment_key"))
    }

    @Test
    fun purchaseItemForRefundTestAlwaysFails() {
        start()
        // In this setup the call answers OnBillingFail with code -1.
        PluginWrapper.purchaseItemForRefundTest(buyer, product(), "KR", "ko", "payload")
        assertEquals(-1, JSONObject(Unreal.awaitCallback("OnBillingFail")).getInt("code"))
    }

    @Test
    fun consumeItemConsumesOnThePlatformAndInTheStore() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED
        val key = buy(product())
        PluginWrapper.consumeItem(buyer, key)
        // Consuming marks the payment as consumed and removes it from the restore list; an unknown
        // key fails with -1.
        assertEquals("consumed", JSONObject(Unreal.awaitCallback("OnConsumeSuccess")).getJSONObject("result").getString("status"))
        PluginWrapper.getRestoreItems(buyer)
        assertEquals(0, JSONObject(Unreal.awaitCallback("OnBillingRestoreItemList")).getJSONArray("payment_key").length())
        PluginWrapper.consumeItem(buyer, "pk-unknown")
        assertEquals(-1, JSONObject(Unreal.awaitCallback("OnConsumeFail")).getInt("code"))
    }

    @Test
    fun purchasedAndRestoreListsCarryThePaymentKeys() {
        start()
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED
        val id = product()
        val key = buy(id)
        PluginWrapper.getPurchasedItems(buyer)
        val purchased = JSONObject(Unreal.awaitCallback("OnBillingPurchasedItemList")).getJSONArray("purchased_items")
        assertTrue((0 until purchased.length()).map { purchased.getJSONObject(it) }.any { it.getString("paymentKey") == key && it.getString("productId") == id })
        PluginWrapper.getRestoreItems(buyer)
        assertTrue(JSONObject(Unreal.awaitCallback("OnBillingRestoreItemList")).getJSONArray("payment_key").toString().contains(key))
        var answer: String? = null
        // BillingPlatform's own answer lists the key first in payment_key, while the wrapper's
        // OnBillingRestoreItemList only has to contain it.
        BillingPlatform().getRestoreItemList(buyer) { _, body -> answer = body }
        Unreal.await { answer != null }
        assertEquals(key, JSONObject(answer!!).getJSONArray("payment_key").getString(0))
    }

    @Test
    fun listPayloadsAlwaysKeepTheirShape() {
        // ensurePurchasedPayload wraps results as {"purchased_items":[...]}. An object without
        // that key, or text that is not JSON, gives an empty list; for an array, snake_case keys
        // are renamed and entries that are not objects are dropped.
        assertEquals("""{"purchased_items":[]}""", PluginWrapper.ensurePurchasedPayload("""{"other":1}"""))
        assertEquals("""{"purchased_items":[{"productId":"a","paymentKey":"k"}]}""", PluginWrapper.ensurePurchasedPayload("""[{"product_id":"a","payment_key":"k"},3]"""))
        assertEquals("""{"purchased_items":[]}""", PluginWrapper.ensurePurchasedPayload("oops"))
        // ensureRestorePayload keeps an object that has payment_keys as it is. It turns an array
        // into payment_key strings, taking paymentKey values and plain strings and dropping
        // objects that have neither, and gives an empty list for {}.
        assertEquals("""{"payment_keys":["k"]}""", PluginWrapper.ensureRestorePayload("""{"payment_keys":["k"]}"""))
        assertEquals("""{"payment_key":["k1","k2"]}""", PluginWrapper.ensureRestorePayload("""[{"paymentKey":"k1"},"k2",{"x":1}]"""))
        assertEquals("""{"payment_key":[]}""", PluginWrapper.ensureRestorePayload("{}"))
    }
}
