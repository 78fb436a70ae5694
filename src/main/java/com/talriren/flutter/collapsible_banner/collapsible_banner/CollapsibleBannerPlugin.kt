/*
 * Shows an AdMob banner at the bottom of the host activity's content and requests the collapsible
 * format, driven from Dart over "collapsible_method". "show" creates or re-shows one AdView and
 * loads an ad, "isShowing" reports the banner height or 0, and "dismiss" removes and destroys the
 * view. Ad callbacks and paid events go through sendEvent, which pushes JSON strings on the
 * "collapsible_event" stream while Dart listens. The activity, AdView and isAdLoaded flag are
 * shared state, and an activity must be attached before "show" because getAdSize and view creation
 * dereference it.
 */
package com.talriren.flutter.collapsible_banner.collapsible_banner

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.hardware.display.DisplayManagerCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel

class CollapsibleBannerPlugin: FlutterPlugin, ActivityAware {
  private lateinit var collapsibleChannel : MethodChannel
  private lateinit var collapsibleEvent : EventChannel
  private var activity: Activity? = null
  private var adView: AdView? = null
  private var collapsibleEventSink: EventSink? = null
  /**
   * Set by the ad listener and reset by dismiss and activity detach; "isShowing" and loadBanner
   * read it.
   */
  private var isAdLoaded = false

  private fun getAdSize(): AdSize {
    // Determine the screen width (less decorations) to use for the ad width.
    val display = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
      // The default display is taken as the screen the activity uses; null throws.
      DisplayManagerCompat.getInstance(activity!!).getDisplay(Display.DEFAULT_DISPLAY)!!
    }else{
      activity!!.windowManager.defaultDisplay
    }
    // On API 30 and above, metrics come from a display context's resources; otherwise, or when
    // that is null, they are read from the display itself.
    val contextDisplay = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
      activity?.createDisplayContext(display)?.resources
    }else{
      null
    }
    val outMetrics = contextDisplay?.displayMetrics ?: DisplayMetrics().also {
      display.getMetrics(it)
    }

    val density = outMetrics.density

    val adWidthPixels = outMetrics.widthPixels.toFloat()

    // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392.7, which truncates to
    // 392 dp.
    val adWidth = (adWidthPixels / density).toInt()

    // The anchored adaptive height depends on this width and the orientation, and it is recomputed
    // each time a height is reported.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity!!, adWidth)
  }

  private fun loadBanner(bannerId: String){
    // AdView accepts an ad unit id only once, so the id is assigned only when it differs.
    if(adView!!.adUnitId != bannerId){
      adView!!.adUnitId = bannerId
    }
    val extras = Bundle()
    // This extra asks the AdMob adapter for a collapsible banner aligned for bottom placement,
    // matching the Gravity.BOTTOM layout used in "show".
    extras.putString("collapsible", "bottom")
    val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    // The listener is replaced on each load. Every callback reports through sendEvent, with a
    // failure reporting height 0.
    adView!!.adListener = object: AdListener()
    {
      override fun onAdLoaded() {
        isAdLoaded = true
        sendEvent(
          loaded = true,
          heightBanner = getAdSize().height,
          data = null,
          adsLoaded = true
        )
      }
      override fun onAdFailedToLoad(adError: LoadAdError) {
        isAdLoaded = false
        sendEvent(
          loaded = false,
          heightBanner = 0,
          data = null
        )
      }

      override fun onAdOpened() {
        sendEvent(
          loaded = true,
          heightBanner = getAdSize().height,
          data = null,
          adsOpened = true
        )
      }

      override fun onAdImpression() {
        sendEvent(
          loaded = true,
          heightBanner = getAdSize().height,
          data = null,
          adsImpression = true
        )
      }
    }
    adView!!.loadAd(adRequest)
    // If an earlier ad on this view already loaded, the loaded event is sent at once, so Dart gets
    // the height without waiting for the new load.
    if(isAdLoaded){
      sendEvent(
        loaded = true,
        heightBanner = getAdSize().height,
        data = null,
        adsLoaded = true
      )
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    collapsibleChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "collapsible_method")
    collapsibleChannel.setMethodCallHandler { call, result ->
      when (call.method) {
        "show" -> {
          // The first show builds a full-width view laid over the activity content at the bottom,
          // and later shows make the same view visible again.
          if(adView == null){
            adView = AdView(activity!!)
            adView!!.setBackgroundColor(Color.WHITE)
            adView!!.adSize = getAdSize()
            val params = FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM
            activity!!.addContentView(adView, params)
          }else{
            adView!!.visibility = View.VISIBLE
          }
          // The amount is AdValue.valueMicros, so 1500.0 means 0.0015 units of the currency code.
          adView!!.setOnPaidEventListener {
            Log.e("CollapseBanner", "OnPaidEvent")
            val loadedInfo = adView!!.responseInfo?.loadedAdapterResponseInfo
            sendEvent(
              loaded = true,
              heightBanner = getAdSize().height,
              data = CollapPaidData(
                loadedInfo?.adSourceName ?: "",
                it.valueMicros.toDouble(),
                it.currencyCode
              )
            )
          }
          // The arguments must be a map holding a String "bannerId", or the casts throw.
          loadBanner((call.arguments as Map<*, *>)["bannerId"] as String)
          result.success(null)
        }
        "isShowing" -> {
          if(adView != null && isAdLoaded) {
            // The height is in dp from the adaptive size; without a view or a loaded ad, 0 is
            // returned.
            result.success(getAdSize().height)
          }else{
            result.success(0)
          }
        }
        "dismiss" ->{

          // The view is removed and destroyed, so the next "show" builds a new AdView, which is not
          // loaded until its own ad loads.
          if(adView != null){
            adView!!.visibility = View.GONE
            (adView!!.parent as ViewGroup).removeView(adView)
            adView!!.destroy()
            adView = null
            isAdLoaded = false
          }
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }
    collapsibleEvent = EventChannel(flutterPluginBinding.binaryMessenger, "collapsible_event")
    collapsibleEvent.setStreamHandler(object: EventChannel.StreamHandler{
      override fun onCancel(arguments: Any?) {
        // With no sink, sendEvent drops events until Dart listens again.
        collapsibleEventSink = null
      }

      override fun onListen(arguments: Any?, events: EventSink?) {
        collapsibleEventSink = events
      }

    })
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

  }

  /**
   * Null flags are omitted, and any non-null flag is written as true. For example, loaded=true,
   * heightBanner=60, adsImpression=true gives
   * {"loaded":true,"heightBanner":60,"adsImpression":true}.
   */
  fun sendEvent(loaded: Boolean, heightBanner: Int, data: CollapPaidData?, adsLoaded: Boolean? = null, adsOpened: Boolean? = null, adsImpression: Boolean? = null){
    val gson = Gson()
    val value = mutableMapOf<String, Any>("loaded" to loaded, "heightBanner" to heightBanner)
    data?.let { // the block runs only if data != null
      value.put("paidData", data.toMap())
    }
    adsLoaded?.let { value["adsLoaded"] = true }
    adsOpened?.let { value["adsOpened"] = true }
    adsImpression?.let { value["adsImpression"] = true }
    // Events travel as JSON strings, so the Dart side has to decode them.
    collapsibleEventSink?.success(gson.toJson(value))
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // The new activity replaces the old one, while the existing AdView reference is kept.
    this.activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    // Because the view is destroyed and cleared here, the next "show" builds a fresh AdView.
    adView?.destroy()
    adView = null
    isAdLoaded = false
    activity = null
  }
}
