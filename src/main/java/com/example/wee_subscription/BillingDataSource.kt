/*
 * Wraps a Play Billing client that connects when the object is built, loads subscription and
 * one-time product details once setup succeeds, and then launches and acknowledges purchases. The
 * constructor starts the connection. onBillingSetupFinished sets the connected flag and calls
 * queryProducts, which fills productDetailsSub and productDetailsProd and reports them to the
 * listener. buyProduct looks up ids only in those lists, so it finds nothing until that query has
 * finished. Purchase outcomes come back through onPurchasesUpdated to the callback that buyProduct
 * stored.
 */
package com.example.wee_subscription

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingDataSource(
    private val activity: Activity,
    private val subSkuIds: List<String>,
    private val prodIds: List<String>,
    private val billingListener: BillingDataSourceListener,
) : BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Registers this object as the purchases listener, so purchase results arrive in
     * onPurchasesUpdated; pending purchases are enabled for one-time products and prepaid plans.
     */
    private var billingClient: BillingClient = BillingClient
        .newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
        .build()

    /**
     * Replaced on each buyProduct call, so only the latest caller receives purchase results.
     */
    private var buyCallback: BillingBuyListener? = null
    /**
     * Read by buyProduct; it is true only between a successful setup and a disconnect.
     */
    private var isBillingConnected: Boolean = false

    init {
        // The setup result arrives later, in onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    /**
     * Callback for the purchase process result
     */
    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        // ITEM_ALREADY_OWNED counts as success even when the list is null, so the callback still
        // receives onBuySuccess.
        if ((result.responseCode == BillingClient.BillingResponseCode.OK && list != null) || result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Only purchased items that are not yet acknowledged get acknowledged; pending
            // purchases are skipped, and the acknowledge result is ignored.
            val acknowledge = { purchase: Purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) {}
                    }
                }
            }
            list?.forEach { purchase ->
                acknowledge(purchase)
            }
            // Reports the product stored by buyProduct, not one read from the purchase list.
            buyCallback?.onBuySuccess(productBuying!!)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Logs an analytics event built from the product id, so id premium gives
                // sub_premium; this is skipped for ITEM_ALREADY_OWNED.
                FirebaseAnalytics.getInstance(activity).logEvent("sub_${productBuying?.productId}", null)
            }
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            buyCallback?.onBuyCancel()
        } else {
            buyCallback?.onBuyError()
        }
    }

    // Query Product data from product IDs
    private fun queryProducts() {
        GlobalScope.launch {
            // coroutineScope waits for both async queries, so both lists are assigned before the
            // listener call below.
            coroutineScope {
                val subSkuDetailsDeferred = async {
                    getSubDetail()
                }
                val prodSkuDetailsDeferred = async {
                    getProdDetail()
                }
                // A null query result becomes an empty list.
                productDetailsSub = (subSkuDetailsDeferred.await() ?: mutableListOf()) as MutableList<ProductDetails>
                productDetailsProd = (prodSkuDetailsDeferred.await() ?: mutableListOf()) as MutableList<ProductDetails>
            }
            // The flag is true only when the number of details returned equals the number of ids
            // requested. For example, asking for 2 subscriptions and 1 product and getting 3
            // details back gives true.
            billingListener.onSubQueried(
                productDetailsSub.size + productDetailsProd.size == prodIds.size + subSkuIds.size,
                productDetailsSub,
                productDetailsProd
            )
        }
    }

    private var productBuying: ProductDetails? = null

    /**
     * Subscriptions are searched first; an id not found there is looked up among the one-time
     * products and treated as consumable.
     */
    fun buyProduct(id: String, cb: BillingBuyListener) {
        buyCallback = cb
        var product: ProductDetails? = productDetailsSub.firstOrNull { it.productId == id }
        var isConsumable = false
        if (product == null) {
            product = productDetailsProd.firstOrNull { it.productId == id }
            isConsumable = true
        }
        if (product != null && isBillingConnected) {
            productBuying = product
            val productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
            // Subscription purchases need an offer token; the first offer listed is used.
            if (!isConsumable) productBuilder.setOfferToken(product.subscriptionOfferDetails!!.first().offerToken)
            val buyParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productBuilder.build()))
                .build()
            billingClient.launchBillingFlow(activity, buyParams)
        } else {
            // No flow is launched here: a missing product reports productNotFound, and a known
            // product while disconnected reports onBuyCancel.
            productBuying = null
            if (product == null) {
                buyCallback!!.productNotFound()
            } else {
                buyCallback!!.onBuyCancel()
            }
        }
    }

    suspend fun getProdDetail(): List<ProductDetails>? {
        // An empty id list skips the query and returns an empty list.
        if (prodIds.isEmpty()) return mutableListOf()
        val queryParams = QueryProductDetailsParams.newBuilder().setProductList(
            ArrayList<QueryProductDetailsParams.Product>().apply {
                addAll(prodIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                })
            }
        ).build()

        /* Get Products details */
        return withContext(Dispatchers.IO) {
            // Runs the suspending queryProducts extension from the billing library, and returns
            // the details list from its result.
            val queryResult = billingClient.queryProductDetails(queryParams)
            queryResult.productDetailsList
        }
    }

    suspend fun getSubDetail(): List<ProductDetails>? {
        // Same steps as getProdDetail, but the ids are queried with the SUBS product type.
        if (subSkuIds.isEmpty()) return mutableListOf()
        val queryParams = QueryProductDetailsParams.newBuilder().setProductList(
            ArrayList<QueryProductDetailsParams.Product>().apply {
                addAll(subSkuIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                })
            }
        ).build()

        /* Get Products details */
        return withContext(Dispatchers.IO) {
            val queryResult = billingClient.queryProductDetails(queryParams)
            queryResult.productDetailsList
        }
    }

    /**
     * Public entry point for reloading product details; it is also called after setup succeeds.
     */
    fun loadData() {
        queryProducts()
    }

    /**
     * Filled by queryProducts and read by buyProduct; both lists are empty until the first query
     * finishes.
     */
    internal var productDetailsSub: MutableList<ProductDetails> = mutableListOf()
    internal var productDetailsProd: MutableList<ProductDetails> = mutableListOf()

    override fun onBillingServiceDisconnected() {
        Log.e("BillingSet", "Disconnected")
        // While this is false, buyProduct reports onBuyCancel for products it knows.
        isBillingConnected = false
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // On any other response code the flag stays false and no query runs.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.e("BillingSet", "Finis")
            isBillingConnected = true
            // Query product details
            loadData()
        }
    }
}
