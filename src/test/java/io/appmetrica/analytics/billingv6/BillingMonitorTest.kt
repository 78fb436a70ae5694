/*
 * Checks, under Robolectric, that BillingMonitorExample.check reports nothing while the stub store
 * holds no purchase, and that once premium_monthly is registered as a subscription and bought
 * through the wee_subscription channel, it reports exactly one ProductInfo whose type, sku and
 * purchase token match the store's purchase.
 */
package io.appmetrica.analytics.billingv6

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.zennolio.aidraw.DartSide
import io.appmetrica.analytics.billinginterface.internal.ProductInfo
import io.appmetrica.analytics.billinginterface.internal.ProductType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingMonitorTest {
    @Test
    fun sendsTheInfoOfWhatWasBought() {
        val dart = DartSide()
        val sent = ArrayList<ProductInfo>()
        BillingMonitorExample.check(dart.activity) { sent.addAll(it) }
        assertEquals(emptyList<ProductInfo>(), sent)

        dart.call("wee_subscription", "initSubProIds", hashMapOf("sub" to arrayListOf("premium_monthly"), "prod" to arrayListOf<String>()))
        // The stub store ends each flow as USER_CANCELED unless told otherwise, so this makes the
        // next buy succeed and record a purchase.
        PlayStore.of(dart.activity).nextFlowResult = BillingResponseCode.OK
        dart.call("wee_subscription", "buyProduct", "premium_monthly")
        BillingMonitorExample.check(dart.activity) { sent.addAll(it) }
        val info = sent.single()
        assertEquals(listOf(ProductType.SUBS, "premium_monthly"), listOf(info.type, info.sku))
        assertEquals(PlayStore.of(dart.activity).purchases.single().purchaseToken, info.purchaseToken)
    }
}
