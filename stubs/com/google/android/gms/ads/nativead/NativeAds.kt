// Stand-in for Mobile Ads' native ads (com.google.android.gms.ads.nativead), an ad service that is
// not rebuilt here: a plain ad, and real view groups that hold the views the layout gives them.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MediaContent(val mainImage: Drawable?)

/** A plain ad: the texts given, a solid icon and a solid media image. */
class NativeAd(val headline: String?, val body: String?, val callToAction: String?) {
    val icon: Image? = Image(ColorDrawable(Color.rgb(0x21, 0x66, 0xcc)))
    val mediaContent = MediaContent(ColorDrawable(Color.LTGRAY))

    class Image(val drawable: Drawable)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
        set(value) {
            field = value
            background = value?.mainImage
        }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(nativeAd: NativeAd) {
        // This only stores the ad, whereas Mobile Ads also tracks impressions and clicks here.
        this.nativeAd = nativeAd
    }
}
