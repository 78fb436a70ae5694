/*
 * Forwards ad revenue events from the "wee_flutter_appsflyer_tool" Dart channel to the AppsFlyer
 * ad revenue SDK. The SDK is initialized only when the plugin attaches to an activity, from that
 * activity's Application. "logAdRevenue" passes each event with the mediation name mapped through
 * getMediation, a fixed currency and an optional map of extra fields.
 */
package com.talriren.wee_flutter_appsflyer_tool;

import androidx.annotation.NonNull;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class WeeFlutterAppsflyerToolPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private MethodChannel channel;

    /**
     * Case-sensitive match of the Dart name to a MediationNetwork constant; an unmatched name,
     * e.g. "AdMob", falls back to customMediation, "apploYandexvinmax" is the only key that gives
     * Yandex, and a null name makes the String switch throw NullPointerException.
     */
    private MediationNetwork getMediation(String mediationName) {
        switch (mediationName) {
            case "googleadmob":
                return MediationNetwork.googleadmob;
            case "applovinmax":
                return MediationNetwork.applovinmax;
            case "apploYandexvinmax":
                return MediationNetwork.Yandex;
            case "fyber":
                return MediationNetwork.fyber;
            case "ironsource":
                return MediationNetwork.ironsource;
            case "appodeal":
                return MediationNetwork.appodeal;
            case "Admost":
                return MediationNetwork.Admost;
            case "Unity":
                return MediationNetwork.Unity;
            case "chartboost":
                return MediationNetwork.chartboost;
            case "Topon":
                return MediationNetwork.Topon;
            case "Tradplus":
                return MediationNetwork.Tradplus;
            default:
                return MediationNetwork.customMediation;
        }
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {

        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wee_flutter_appsflyer_tool");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "logAdRevenue":
                String monetizationNetwork = call.argument("monetizationNetwork");
                String mediationNetwork = call.argument("mediationNetwork");
                // The value is cast to Double, so Dart must send a double; an int arrives as
                // Integer and fails with ClassCastException.
                Double eventRevenue = call.argument("eventRevenue");
                // Null when Dart omits the key, and passed on as is.
                HashMap<String, String> nonMandatory = call.argument("nonMandatory");


                AppsFlyerAdRevenue.logAdRevenue(
                        monetizationNetwork,
                        getMediation(mediationNetwork),
                        Currency.getInstance(Locale.US),
                        eventRevenue,
                        nonMandatory);
                // Replies null once the event has been handed to the SDK.
                result.success(null);


                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Reattachment after a configuration change is a no-op, so this initialization does not
        // run again then.
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(binding.getActivity().getApplication()).build());


    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
