/*
 * Receives the outcome of the product details query that runs after billing setup.
 */
package com.example.wee_subscription

import com.android.billingclient.api.ProductDetails

interface BillingDataSourceListener {
    fun onSubQueried(
        isQueriedAllItems: Boolean,
        productDetailsSub: List<ProductDetails>,
        productDetailsProd: List<ProductDetails>,
    )
}
