/*
 * Checks price loading and buying through the subscription plugin against PlayStore. The test
 * steers the purchase flow with nextFlowResult and reads back purchases. Results arrive as
 * initSubProIds and buyResult calls back to Dart, which last() reads.
 */
package com.zennolio.aidraw

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeeSubscriptionTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide()
    }

    /**
     * Gives the most recent map sent back for a method; it throws if none has arrived.
     */
    private fun last(method: String) = dart.received.last { it.second == method }.third as Map<*, *>

    /**
     * The lists are sent as ArrayList, the type Flutter's codec gives for a list.
     */
    private fun init(sub: List<String>, prod: List<String>) =
        dart.call("wee_subscription", "initSubProIds", hashMapOf("sub" to ArrayList(sub), "prod" to ArrayList(prod)))

    @Test
    fun loadsPrices() {
        init(listOf("premium_monthly", "premium_yearly"), listOf("remove_ads", "not_listed"))
        val loaded = last("initSubProIds")
        // success is false because "not_listed" is not found, yet data still holds the prices of
        // the three products that were.
        assertEquals(false, loaded["success"])
        assertEquals(mapOf("premium_monthly" to "$4.99", "premium_yearly" to "$29.99", "remove_ads" to "$1.99"), loaded["data"])

        dart.call("wee_subscription", "initWithSubIds", arrayListOf("premium_monthly"))
        // initWithSubIds reports through a second initSubProIds call.
        assertEquals(2, dart.received.count { it.second == "initSubProIds" })
    }

    @Test
    fun buysAProduct() {
        init(listOf("premium_monthly"), listOf("remove_ads"))
        assertEquals(true, last("initSubProIds")["success"])
        val store = PlayStore.of(dart.activity)
        // With no flow result set the code is 1, OK gives 2 and ERROR gives 3.
        val codes = listOf(null, BillingResponseCode.OK, BillingResponseCode.ERROR).map { next ->
            if (next != null) store.nextFlowResult = next
            dart.call("wee_subscription", "buyProduct", "premium_monthly")
            last("buyResult")["code"]
        }
        assertEquals(listOf(1, 2, 3), codes)
        val bought = dart.received.single { it.second == "buyResult" && (it.third as Map<*, *>)["code"] == 2 }.third as Map<*, *>
        // 3.1437 is the $4.99 price times 0.63, rounded half up to four places, as the comment on
        // roundDecimal shows.
        assertEquals(hashMapOf("af_revenue" to 3.1437, "af_content_id" to "premium_monthly", "af_currency" to "USD"), bought["data"])
        assertTrue(store.purchases.single().isAcknowledged)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("event sub_premium_monthly ") })

        dart.call("wee_subscription", "buyProduct", "unknown")
        // An unknown product id gives code 0.
        assertEquals(0, last("buyResult")["code"])
    }
}
