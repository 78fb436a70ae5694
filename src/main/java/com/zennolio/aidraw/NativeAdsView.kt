/*
 * Hosts one native ad inside a white FrameLayout, sized to the requested height and exposed to
 * Flutter as a platform view. Each non-null ad given to setAds inflates a fresh layout and
 * replaces whatever the frame held. It then binds the ad's fields to that layout's views and
 * registers the ad with the NativeAdView. A null ad leaves the frame unchanged.
 */
package com.zennolio.aidraw

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.quanorel.aidraw.R
import io.flutter.plugin.platform.PlatformView

class NativeAdsView(val viewId: String , public  val context: Context, val adsHeight : Double) : PlatformView {

    private val frameLayout: FrameLayout = FrameLayout(context)

    init {
        // Height is taken as raw pixels after truncation, so 250.7 becomes 250, while the width
        // fills the parent.
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            adsHeight.toInt())
        frameLayout.setBackgroundColor(Color.WHITE)
    }
    override fun getView(): View {
        return frameLayout
    }

    override fun dispose() {
    }

    fun setAds(nativeAd: NativeAd?) {
        if(nativeAd!=null){
            val adView = LayoutInflater.from(this.context)
                .inflate(R.layout.native_ads, null) as NativeAdView
            adView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Clearing first keeps only the newest ad in the frame when setAds runs again on the
            // same view.
            frameLayout.removeAllViews()

            frameLayout.addView(adView)

            // The asset views must be assigned to the NativeAdView before setNativeAd, so the SDK
            // knows which view shows which asset.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            // Visible Headline, Media, Cta and Icon
            (adView.headlineView as TextView).text = nativeAd.headline
            adView.mediaView!!.mediaContent = nativeAd.mediaContent

            // Use the "setVisibility(View.GONE)" to Hide View if need
            //Related to Body
            if (nativeAd.body == null) {
                // A missing body stays INVISIBLE and keeps its space, while a missing call to
                // action or icon is GONE and gives its space up.
                adView.bodyView!!.visibility = View.INVISIBLE
            } else {
                adView.bodyView!!.visibility = View.VISIBLE
                (adView.bodyView as TextView).text = nativeAd.body
            }

            //Related to Call to Actions
            if (nativeAd.callToAction == null) {
                adView.callToActionView!!.visibility = View.GONE
            } else {
                adView.callToActionView!!.visibility = View.VISIBLE
                (adView.callToActionView as Button).text = nativeAd.callToAction
            }

            //Related to Icon
            if (nativeAd.icon == null) {
                adView.iconView!!.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(
                    nativeAd.icon!!.drawable
                )
                adView.iconView!!.visibility = View.VISIBLE
            }

            adView.setNativeAd(nativeAd)
        }

    }

}
