/*
 * Sets up MultiDex, starts AppsFlyer tracking and caches the latest install-conversion and
 * app-open attribution maps as JSON strings. The static getters let Unity pull the cached data on
 * demand and push it to the AppsFlyerTrackerCallbacks object. They send whatever is cached at that
 * moment: an empty string until AppsFlyer has delivered the matching callback.
 */
package com.evnofen.notification;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricApplication;

import java.util.Map;

import org.json.JSONObject;

public class WordsMultiDexApplication extends FabricApplication {
    /**
     * Written by the AppsFlyer callbacks and read by the static getters; a later callback
     * overwrites the earlier value.
     */
    public static String ConversionData = "";
    public static String AttributionData = "";

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> result) {
                JSONObject json = new JSONObject(result);
                WordsMultiDexApplication.ConversionData = json.toString();
            }

            // Failures leave the cached value as it was.
            @Override
            public void onInstallConversionFailure(String result) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> result) {
                JSONObject json = new JSONObject(result);
                WordsMultiDexApplication.AttributionData = json.toString();
            }

            @Override
            public void onAttributionFailure(String result) {
            }
        };
        // The listener is registered here, and tracking for this application starts on the next
        // call.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener);
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
    }

    public static void getConversionData() {
        UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "didReceiveConversionData", ConversionData);
    }

    public static void getAttributionData() {
        UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "onAppOpenAttribution", AttributionData);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time the SDKs start.
        MultiDex.install(this);
    }
}
