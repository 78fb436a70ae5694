// Stand-in for Play Billing's product and purchase records (com.android.billingclient.api), and for
// the store behind them (PlayStore): its catalogue is catalogue.json beside this file.
package com.android.billingclient.api

import android.content.Context
import com.google.gson.Gson
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap

/**
 * Always formats the micros in the US locale. Real Play Billing takes formattedPrice as a string
 * from Play, formatted for the user.
 */
private fun formatPrice(micros: Long, currencyCode: String): String =
    NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(currencyCode) }
        .format(micros / 1_000_000.0)

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String) {
        val formattedPrice get() = formatPrice(priceAmountMicros, priceCurrencyCode)
    }

    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val priceAmountMicros: Long, val priceCurrencyCode: String, val recurrenceMode: Int) {
        val formattedPrice get() = formatPrice(priceAmountMicros, priceCurrencyCode)
    }

    object RecurrenceMode {
        const val INFINITE_RECURRING = 1
        const val FINITE_RECURRING = 2
    }
}

class Purchase internal constructor(product: ProductDetails) {
    internal val productType = product.productType
    val products = listOf(product.productId)
    /**
     * A random UUID and the current time stand in for the token and time that Google Play would
     * issue.
     */
    val purchaseToken = UUID.randomUUID().toString()
    val purchaseTime = System.currentTimeMillis()
    /**
     * Every purchase is PURCHASED at once, never PENDING, which real Play Billing can report.
     */
    val purchaseState = PurchaseState.PURCHASED
    val isAutoRenewing = productType == BillingClient.ProductType.SUBS
    var isAcknowledged = false
        internal set
    val originalJson: String
        get() = Gson().toJson(mapOf("productIds" to products, "purchaseToken" to purchaseToken,
            "purchaseTime" to purchaseTime, "acknowledged" to isAcknowledged, "autoRenewing" to isAutoRenewing))

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchaseHistoryRecord internal constructor(purchase: Purchase) {
    val products = purchase.products
    val purchaseToken = purchase.purchaseToken
    val purchaseTime = purchase.purchaseTime
    val quantity = 1
    val signature = "" // nothing signs purchases here
    val originalJson = purchase.originalJson
}

/** The store's side, one per app: what it has bought, and how its next purchase flow ends. */
class PlayStore private constructor() {
    internal val purchases: MutableList<Purchase> = java.util.Collections.synchronizedList(ArrayList())

    /** Unpaid: USER_CANCELED, unless a test's own call sets another result for the next flow. */
    var nextFlowResult = BillingClient.BillingResponseCode.USER_CANCELED

    internal fun takeNextFlowResult() = nextFlowResult.also { nextFlowResult = BillingClient.BillingResponseCode.USER_CANCELED }

    internal fun buy(product: ProductDetails) = Purchase(product).also { purchases.add(it) }

    internal fun bought(productType: String) = synchronized(purchases) { purchases.filter { it.productType == productType } }

    companion object {
        internal val catalogue: List<ProductDetails> by lazy {
            PlayStore::class.java.getResourceAsStream("catalogue.json")!!.reader().use {
                Gson().fromJson(it, Array<ProductDetails>::class.java).toList()
            }
        }
        private val stores = WeakHashMap<Context, PlayStore>()

        @JvmStatic @Synchronized
        fun of(context: Context): PlayStore = stores.getOrPut(context.applicationContext) { PlayStore() }
    }
}
