/*
 * Supplies the current ad, or null, and hears which view id received one.
 */
package com.zennolio.aidraw

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsFactoryListener {

    fun requestAd(): NativeAd?
    fun notifyAdLoaded(viewId: String)
}
