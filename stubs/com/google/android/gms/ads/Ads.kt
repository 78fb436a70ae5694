// Stand-in for Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt here. An
// AdView is a plain View; loading reports onAdLoaded then onAdImpression on the main thread, or fails
// with a LoadAdError for an empty ad unit id. A paid event comes only from a caller that fires the
// view's OnPaidEventListener itself.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** An anchored adaptive banner: the width given, 50 to 90 dp high. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 50 / 320).coerceIn(50, 90))
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) =
            apply { this.networkExtras[adapterClass] = networkExtras }
        fun build() = AdRequest(networkExtras)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdImpression() {}
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class AdapterResponseInfo(val adSourceName: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    var adListener = AdListener()
    var responseInfo: ResponseInfo? = null
        private set
    var onPaidEventListener: OnPaidEventListener? = null
        private set

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(LoadAdError(1, "empty ad unit id"))
            } else {
                responseInfo = ResponseInfo(AdapterResponseInfo("stand-in"))
                adListener.onAdLoaded()
                adListener.onAdImpression()
            }
        }
    }

    fun destroy() {
        adListener = AdListener()
        onPaidEventListener = null
    }
}

class AdLoader private constructor(private val adUnitId: String, private val onNativeAd: NativeAd.OnNativeAdLoadedListener?) {
    class Builder(private val context: Context, private val adUnitId: String) {
        private var onNativeAd: NativeAd.OnNativeAdLoadedListener? = null
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAd = listener }
        fun build() = AdLoader(adUnitId, onNativeAd)
    }

    /** Gives one plain native ad for the ad unit id, on the main thread. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            onNativeAd?.onNativeAdLoaded(NativeAd("Ad for $adUnitId", "Shown by the ads stand-in", "Open"))
        }
    }
}
