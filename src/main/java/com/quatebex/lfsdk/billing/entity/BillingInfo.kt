/*
 * Holds the state of one purchase: payment key, receipt, order id, time, product and store
 * history. clear() resets it in place, keeping the same productInfo and list objects. toString()
 * renders only the five scalar fields as JSON and leaves out productInfo and purchaseList.
 */
package com.quatebex.lfsdk.billing.entity

import com.quatebex.lfsdk.billing.base.LFSDKBilling

class BillingInfo {

    /**
     * Stores the enum ordinal, not its code. None gives 0 here although its code is -1, and
     * Onestore gives 3, not 4.
     */
    var billingType: Int = LFSDKBilling.BillingType.None.ordinal

    // 결제키
    var paymentKey: String = ""

    // 영수증
    var receipt: String = ""

    // 주문아이디
    var orderId: String = ""

    // 구매시간/날짜
    var purchaseTime: Long = 0

    // 결재항목 정보
    var productInfo: ProductInfo = ProductInfo()

    // 과거 구매 기록(스토어에서 받은 기록)
    val purchaseList: ArrayList<PurchaseInfo> = arrayListOf()


    /**
     * 영수증 및 구매상품 정보 초기화
     */
    fun clear() {
        billingType = LFSDKBilling.BillingType.None.ordinal
        paymentKey = ""
        receipt = ""
        orderId = ""
        purchaseTime = 0
        productInfo.clear()
        purchaseList.clear()
    }

    /**
     * JSON 리턴
     */
    override fun toString(): String {
        return "{\"billingType\":$billingType,\"paymentKey\":\"${paymentKey}\",\"receipt\":\"${receipt}\",\"orderId\":\"${orderId}\",\"purchaseTime\":$purchaseTime}"
    }


}
