/*
 * Builds Flutter platform views for native ads and keeps one NativeAdsView per string id in
 * mapView. assignViewIdAndLoad must run for an id before Flutter calls create with it. When the
 * listener has an ad, it is put into the view and notifyAdLoaded reports that id. assignAds pushes
 * one ad into every registered view.
 */
package com.zennolio.aidraw

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdsFactory(  val context: Context , val listener: NativeAdsFactoryListener) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    var  mapView =  HashMap<String, NativeAdsView>()

    public fun assignAds(nativeAd: NativeAd?){
        mapView.forEach { (key, value) ->
            Log.e("LoadAllAds" , "PrepareNotify " + key)
            value.setAds(nativeAd)
            if(nativeAd!=null){
                listener.notifyAdLoaded(key)
            }
        }
    }

    public fun assignViewIdAndLoad(viewId: String , height : Double){
        val nativeAdsView = NativeAdsView(viewId , context , height)
        mapView[viewId] = nativeAdsView
        if(listener.requestAd()!=null){
            nativeAdsView.setAds(listener.requestAd())
            listener.notifyAdLoaded(viewId)
        }
    }

    public override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val hashMap = args as Map<*, *>
        val adViewId = hashMap["viewId"] as String
        val dp = hashMap["height"] as Double
        Log.e("LoadAllAds" , "CreateView $adViewId")

        val nativeAd = listener.requestAd()
        if(nativeAd!=null){
            listener.notifyAdLoaded(adViewId)
        }

        // Throws if the id was never registered by assignViewIdAndLoad or was dropped by removeAd.
        val nativeAdsView = mapView[adViewId]!!
        nativeAdsView.setAds(nativeAd)

        return nativeAdsView
    }

    fun removeAd(viewId: String) {
        mapView.remove(viewId)
    }

}
