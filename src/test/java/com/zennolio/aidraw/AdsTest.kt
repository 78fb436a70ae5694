/*
 * Checks the collapsible banner and the native ad views through the channels that MainActivity and
 * its plugins answer on. Banner events arrive on "collapsible_event" as JSON strings, which
 * events() parses, and banner() finds the AdView in the window's view tree. The native ad test
 * drives MainActivity's "native_ads" channel and view factory in the order Dart would: assign a
 * view id, load, create the view, then remove it.
 */
package com.zennolio.aidraw

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import com.quanorel.aidraw.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide()
    }

    /**
     * Gson parses JSON numbers into Double, which is why heights and amounts compare as 50.0 and
     * 1200.0.
     */
    private fun events() = dart.received.filter { it.first == "collapsible_event" }.map { Gson().fromJson(it.third as String, Map::class.java) }

    /**
     * Searches depth-first from the window's decor view for the first AdView, and gives null once
     * the banner is gone.
     */
    private fun banner(group: View = dart.activity.window.decorView): AdView? = when (group) {
        is AdView -> group
        is ViewGroup -> (0 until group.childCount).firstNotNullOfOrNull { banner(group.getChildAt(it)) }
        else -> null
    }

    @Test
    fun showsAndDismissesTheBanner() {
        assertNull(dart.call("collapsible_method", "show", hashMapOf("bannerId" to "banner-1")))
        // keys.last() is the last key of each event map, since Gson keeps the JSON key order.
        assertEquals(listOf("adsLoaded", "adsImpression"), events().map { it.keys.last() })
        val height = dart.call("collapsible_method", "isShowing") as Int
        assertEquals(50.0, events().first()["heightBanner"])
        assertEquals(50, height)

        banner()!!.onPaidEventListener!!.onPaidEvent(AdValue(1200, "USD"))
        // The paid event fired on the banner is expected as the latest collapsible event, with its
        // amount as a Double.
        assertEquals(mapOf("ad_source" to "stand-in", "amount" to 1200.0, "currency" to "USD"), events().last()["paidData"])

        assertNull(dart.call("collapsible_method", "dismiss"))
        assertNull(banner())
        assertEquals(0, dart.call("collapsible_method", "isShowing"))
    }

    @Test
    fun aFailedBannerIsNotShowing() {
        // An empty banner id makes the load fail, which gives a single event with loaded false and
        // zero height.
        dart.call("collapsible_method", "show", hashMapOf("bannerId" to ""))
        assertEquals(listOf(mapOf("loaded" to false, "heightBanner" to 0.0)), events())
        assertEquals(0, dart.call("collapsible_method", "isShowing"))
    }

    @Test
    fun nativeAdViewsShowTheLoadedAd() {
        dart.call("native_ads", "assignViewId", hashMapOf("viewId" to "v1", "height" to 120.0))
        dart.call("native_ads", "loadAds", "unit-1")
        // The adLoaded call names the view id that was assigned before the ad loaded.
        assertEquals(listOf("v1"), dart.received.filter { it.second == "adLoaded" }.map { it.third })
        val view = dart.createView("native_ads", hashMapOf("viewId" to "v1", "height" to 120.0))
        assertEquals("Ad for unit-1", DartSide.texts(view).first())

        dart.call("native_ads", "removeAd", "v1")
        // After removeAd, creating a view for that id is expected to throw.
        assertThrows(NullPointerException::class.java) { dart.createView("native_ads", hashMapOf("viewId" to "v1", "height" to 120.0)) }
    }

    @Test
    fun aMissingBodyKeepsItsSpace() {
        val adsView = NativeAdsView("v2", dart.activity, 120.0)
        // Sets only a headline. The missing body stays INVISIBLE and keeps its space, the missing
        // call to action is GONE, and texts() skips both.
        adsView.setAds(NativeAd("Headline", null, null))
        assertEquals(View.INVISIBLE, adsView.getView().findViewById<View>(R.id.ad_body)!!.visibility)
        assertEquals(View.GONE, adsView.getView().findViewById<View>(R.id.ad_call_to_action)!!.visibility)
        assertEquals(listOf("Headline"), DartSide.texts(adsView.getView()))
    }
}
