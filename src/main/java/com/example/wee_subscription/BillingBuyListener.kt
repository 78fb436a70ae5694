package com.example.wee_subscription

import com.android.billingclient.api.ProductDetails

/**
 * How a buyProduct call ends; BillingDataSource calls exactly one of these.
 */
interface BillingBuyListener {
    fun productNotFound()
    fun onBuyCancel()
    /**
     * Only the success callback carries the product; the other outcomes pass no detail.
     */
    fun onBuySuccess(product: ProductDetails)
    fun onBuyError()
}
