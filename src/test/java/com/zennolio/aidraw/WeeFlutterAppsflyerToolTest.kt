/*
 * Checks that ad revenue is logged in USD with its network, revenue and extra map, and how the
 * mediation name is mapped.
 */
package com.zennolio.aidraw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeeFlutterAppsflyerToolTest {
    @Test
    fun logsAdRevenueInUsdWithTheMediationMapped() {
        val dart = DartSide()
        for (mediation in listOf("applovinmax", "AppLovinMax")) {
            assertNull(dart.call("wee_flutter_appsflyer_tool", "logAdRevenue", hashMapOf("monetizationNetwork" to "admob",
                "mediationNetwork" to mediation, "eventRevenue" to 0.25, "nonMandatory" to hashMapOf("place" to "home"))))
        }
        // The lowercase "applovinmax" passes through unchanged, while "AppLovinMax" is logged as
        // customMediation, so the name match is case-sensitive.
        assertEquals(listOf("applovinmax", "customMediation").map { "revenue network=admob mediation=$it currency=USD revenue=0.25 extra={place=home}" },
            ShadowLog.getLogsForTag("AppsFlyerAdRevenue").map { it.msg })
    }
}
