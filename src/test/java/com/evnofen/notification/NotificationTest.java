/*
 * Checks that WordsMultiDexApplication forwards attribution results to Unity as JSON and that
 * MainActivity reports a restored hint count. Before any report, the two getters send empty
 * payloads. The test then plays the SDK's answers through the listener the app registered, found
 * by reflection, and asks again.
 */
package com.evnofen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Prefix of the Unity object these reports are sent to.
     */
    static final String CALLBACKS = "AppsFlyerTrackerCallbacks.";

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // The reports are static and outlive one test's Application; a new process starts empty.
        WordsMultiDexApplication.ConversionData = "";
        WordsMultiDexApplication.AttributionData = "";
    }

    @Test
    public void attributionReportsReachUnityAsJson() throws Exception {
        // Relies on Robolectric creating the app's own Application class, whose static fields hold
        // the reports.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WordsMultiDexApplication);
        WordsMultiDexApplication.getConversionData();
        WordsMultiDexApplication.getAttributionData();
        assertEquals(Arrays.asList(CALLBACKS + "didReceiveConversionData:", CALLBACKS + "onAppOpenAttribution:"), UnityPlayer.messages);
        UnityPlayer.messages.clear();

        // The attribution servers can't be reached: play their answers through the listener that
        // the app registered with the SDK.
        AppsFlyerConversionListener listener = registeredListener();
        // A TreeMap keeps the keys sorted, so the expected JSON has af_status before install_time.
        Map<String, String> conversion = new TreeMap<>();
        conversion.put("af_status", "Organic");
        conversion.put("install_time", "2026-12-16");
        listener.onInstallConversionDataLoaded(conversion);
        // A failure follows each success; the expected output still holds the loaded data, so a
        // failure must not clear it.
        listener.onInstallConversionFailure("timeout");
        listener.onAppOpenAttribution(Collections.singletonMap("link", "wordgame://open?c=spring"));
        listener.onAttributionFailure("timeout");
        WordsMultiDexApplication.getConversionData();
        WordsMultiDexApplication.getAttributionData();
        // In the expected link, each slash is escaped as \/ by the JSON writer.
        assertEquals(Arrays.asList(CALLBACKS + "didReceiveConversionData:{\"af_status\":\"Organic\",\"install_time\":\"2026-12-16\"}",
                CALLBACKS + "onAppOpenAttribution:{\"link\":\"wordgame:\\/\\/open?c=spring\"}"), UnityPlayer.messages);
    }

    @Test
    public void mainActivitySendsTheRestoredHintCount() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without saved state nothing is sent.
        assertTrue(UnityPlayer.messages.isEmpty());
        Bundle saved = new Bundle();
        saved.putInt("addhint", 5);
        // A restored addhint of 5 must produce exactly one AddHint message.
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertEquals(Collections.singletonList("AndroidNotificationListener.AddHint:5"), UnityPlayer.messages);
    }

    private static AppsFlyerConversionListener registeredListener() throws Exception {
        // Takes the first field of the listener type; field.get(null) reads it as a static field.
        for (Field field : AppsFlyerLib.class.getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(null);
            }
        }
        throw new AssertionError("no listener registered");
    }
}
