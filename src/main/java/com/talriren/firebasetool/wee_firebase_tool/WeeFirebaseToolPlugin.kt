/*
 * Bridges the "wee_firebase_tool" Flutter method channel to Firebase Analytics and Remote Config
 * on Android. Attaching to the engine initializes Firebase, registers this object as the channel
 * handler, sets Remote Config's fetch interval and timeout to 20 seconds, activates real-time
 * updates as they arrive, and starts a first fetch. Later Dart calls reach onMethodCall, which
 * logs analytics events or reads from the shared Remote Config singleton. Getters return whatever
 * is active when they are called, so reads before the first activation fall back to the defaults.
 */
package com.talriren.firebasetool.wee_firebase_tool

import android.content.Context
import android.util.Log

import androidx.annotation.NonNull

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WeeFirebaseToolPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    // Firebase is initialized before the Remote Config setup below and before any channel call,
    // since both use the default Firebase app.
    FirebaseApp.initializeApp(context)
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_firebase_tool")
    channel.setMethodCallHandler(this)
    //init fb remote config
    try {
      val remoteConfig = Firebase.remoteConfig
      val configSettings = remoteConfigSettings {
        // A fetch made within 20 seconds of the last successful one is answered from the cache
        // rather than the network.
        minimumFetchIntervalInSeconds = 20L
        fetchTimeoutInSeconds = 20L
      }
      remoteConfig.setConfigSettingsAsync(configSettings)
      // onUpdate runs when the server publishes a change that has already been fetched, and
      // activate() makes those values visible to the getters.
      remoteConfig.addOnConfigUpdateListener(object: ConfigUpdateListener{
        override fun onUpdate(configUpdate: ConfigUpdate) {
          Log.e("WeeFirebaseTool", "Config Update and Activate")
          remoteConfig.activate()
        }

        override fun onError(error: FirebaseRemoteConfigException) {}

      })
      // The fetched values are activated once the fetch completes, so the getters return them.
      remoteConfig.fetchAndActivate()
    }catch (e: Exception){
      Log.e("WeeFirebaseTool", "Init error")
      e.printStackTrace()
    }
  }


  /**
   * The three getters answer with their value, the log and defaults calls with null, and unknown
   * methods with notImplemented.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when(call.method){
      "logFirebaseEvent" ->{
        // Here the raw arguments are the event name itself, not a map, so a non-String argument
        // makes the cast throw.
        FirebaseAnalytics.getInstance(context).logEvent(call.arguments as String, null)
        result.success(null)
      }
      "logFirebaseEventWithData" ->{
        // Both "event" and "data" are required, and a missing key makes !! throw.
        val event = call.argument<String>("event")!!
        val data = call.argument<HashMap<String, Any>>("data")!!
        val bundle = android.os.Bundle()
        // Only String, Int, Float, Double and Boolean values reach the Bundle, and other types are
        // dropped silently. For example, a Long (which Flutter's standard codec uses for integers
        // beyond 32 bits) or a nested map is left out.
        for ((key, value)in data){
          if(value is String){
            bundle.putString(key, value)
          }else if(value is Int){
            bundle.putInt(key, value)
          }else if(value is Float){
            bundle.putFloat(key, value)
          }else if(value is Double){
            bundle.putDouble(key, value)
          }else if(value is Boolean){
            bundle.putBoolean(key, value)
          }
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        result.success(null)
      }
      "setDefaultRemoteSetting" ->{
        val remoteConfig = Firebase.remoteConfig
        // The async defaults call is not awaited, so success is reported before the defaults may
        // be in place.
        remoteConfig.setDefaultsAsync(call.arguments as Map<String, Any>)
        result.success(null)
      }
      "getBool" ->{
        Log.e("WEEFBTool_GetBool", call.arguments.toString())
        val remoteConfig = Firebase.remoteConfig
        // getBoolean gives the active value, then the in-app default, and false when neither
        // exists.
        result.success(remoteConfig.getBoolean(call.arguments as String))
      }
      "getDouble" ->{
        Log.e("WEEFBTool_GetDouble", call.arguments.toString())
        val remoteConfig = Firebase.remoteConfig
        result.success(remoteConfig.getDouble(call.arguments as String))
      }
      "getString" ->{
        Log.e("WEEFBTool_GetString", call.arguments.toString())
        val remoteConfig = Firebase.remoteConfig
        result.success(remoteConfig.getString(call.arguments as String))
      }
      else ->{
        Log.e("WeeFBPlugin", "Not implement method ${call.method}")
        // On the Dart side, notImplemented surfaces as a MissingPluginException.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops Dart calls from reaching this instance.
    channel.setMethodCallHandler(null)
  }
}
