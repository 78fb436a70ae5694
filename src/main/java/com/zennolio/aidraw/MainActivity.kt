/*
 * Registers six plugins on the engine and connects native ads between Dart and NativeAdsFactory.
 * Dart's calls on the "native_ads" channel work as follows: "loadAds" builds an ad request, and
 * the ad it delivers is stored in nativeAd and handed to the factory, while "assignViewId" and
 * "removeAd" go straight to the factory. The factory calls back through NativeAdsFactoryListener:
 * requestAd gives the latest stored ad, and notifyAdLoaded tells Dart which view id now has one.
 * The factory is created before the view type and the channel are registered, because both reach
 * it through the lateinit field.
 */
package com.zennolio.aidraw

import com.example.wee_subscription.WeeSubscriptionPlugin
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.talriren.firebasetool.wee_firebase_tool.WeeFirebaseToolPlugin
import com.talriren.flutter.collapsible_banner.collapsible_banner.CollapsibleBannerPlugin
import com.talriren.flutter.permission.wee_permission.WeePermissionPlugin
import com.talriren.opencv.wee_flutter_opencv.WeeFlutterOpencvPlugin
import com.talriren.wee_flutter_appsflyer_tool.WeeFlutterAppsflyerToolPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Attaches the plugins and serves native ads: the "native_ads" channel loads ads, assigns view ids
 * and removes them, and the views of type "native_ads" show the latest loaded ad.
 */
class MainActivity : FlutterActivity(), NativeAdsFactoryListener {
    private lateinit var nativeAdsChannel: MethodChannel
    private lateinit var nativeAdsFactory: NativeAdsFactory
    /**
     * Holds the latest ad from any loadAds call, and each new ad replaces it; it stays null until
     * the first ad arrives.
     */
    private var nativeAd: NativeAd? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(WeePermissionPlugin())
        flutterEngine.plugins.add(WeeSubscriptionPlugin())
        flutterEngine.plugins.add(WeeFirebaseToolPlugin())
        flutterEngine.plugins.add(WeeFlutterOpencvPlugin())
        flutterEngine.plugins.add(WeeFlutterAppsflyerToolPlugin())
        flutterEngine.plugins.add(CollapsibleBannerPlugin())

        nativeAdsFactory = NativeAdsFactory(this, this)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_ads", nativeAdsFactory)
        nativeAdsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_ads")
        // Every known method is answered with success(null) at once, so a loadAds reply reaches
        // Dart before its ad has loaded. The unknown-method branch returns early so that no call
        // is answered twice.
        nativeAdsChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> AdLoader.Builder(this, call.arguments as String)
                    .forNativeAd { ad ->
                        nativeAd = ad
                        nativeAdsFactory.assignAds(ad)
                    }
                    .build()
                    .loadAd(AdRequest.Builder().build())
                "assignViewId" -> nativeAdsFactory.assignViewIdAndLoad(
                    call.argument<String>("viewId")!!, call.argument<Double>("height")!!)
                "removeAd" -> nativeAdsFactory.removeAd(call.arguments as String)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    }

    /**
     * The factory reads this when a view needs an ad; it is null before any loadAds has delivered
     * one.
     */
    override fun requestAd(): NativeAd? = nativeAd

    override fun notifyAdLoaded(viewId: String) {
        nativeAdsChannel.invokeMethod("adLoaded", viewId)
    }
}
