/*
 * Checks that one call on each plugin's channel is answered, including notImplemented for an
 * unknown method and the empty results for a missing key, file and ad id.
 */
package com.zennolio.aidraw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyPluginAnswersOnItsChannel() {
        val dart = DartSide()
        assertEquals("Draw", dart.call("wee_permission", "getAppName"))
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("wee_subscription", "unknown"))
        assertEquals("", dart.call("wee_firebase_tool", "getString", "none"))
        assertNull(dart.call("wee_flutter_opencv", "drawE", hashMapOf("file" to "/none", "edge" to 5, "noise" to 1)))
        assertEquals(0, dart.call("collapsible_method", "isShowing"))
        dart.call("wee_flutter_appsflyer_tool", "logAdRevenue", hashMapOf("mediationNetwork" to "fyber", "eventRevenue" to 1.0))
        // The reply to the logAdRevenue call is not checked; its effect shows up as a log line
        // under the AppsFlyerAdRevenue tag.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerAdRevenue").any { "mediation=fyber" in it.msg })
        assertEquals(null, dart.call("native_ads", "removeAd", "none"))
    }
}
