/*
 * Checks that the sample custom event loads an interstitial for the given ad unit id and relays
 * each of the interstitial's ad events to the mediation listener under the same name. A dynamic
 * proxy stands in for the listener and logs every call into calls. The private mInterstitialAd is
 * read by reflection to reach the AdListener the event installed.
 */
package com.google.ads.mediation.sample.customevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleCustomEventTest {
    private final List<String> calls = new ArrayList<>();
    private final CustomEventInterstitialListener listener = (CustomEventInterstitialListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{CustomEventInterstitialListener.class},
            (proxy, method, args) -> {
                // Logs the method name followed by its arguments, so a call of onAdFailedToLoad
                // with 1 becomes "onAdFailedToLoad[1]" and a call with no arguments is logged as
                // its bare name.
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    @Test
    public void interstitialEventsReachTheMediationListenerAsThemselves() throws Exception {
        // The mediation SDK creates the custom event by name.
        CustomEventInterstitial event = (CustomEventInterstitial) Class.forName("com.google.ads.mediation.sample.customevent.SampleCustomEvent").newInstance();
        event.requestInterstitialAd(RuntimeEnvironment.getApplication(), listener, "ca-app-pub-test/1", null, new Bundle());
        // Runs the tasks queued on the main looper, so whatever the request posted has reported to
        // the listener before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        Field field = SampleCustomEvent.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(event);
        assertEquals("ca-app-pub-test/1", ad.getAdUnitId());
        AdListener adListener = ad.getAdListener();
        adListener.onAdLoaded();
        adListener.onAdOpened();
        adListener.onAdClosed();
        adListener.onAdLeftApplication();
        // It comes after the callbacks and adds nothing to the expected list, so it must make no
        // listener call.
        event.showInterstitial();
        assertEquals(Arrays.asList("onAdFailedToLoad[1]", "onAdLoaded", "onAdOpened", "onAdClosed", "onAdLeftApplication"), calls);
    }

    @Test
    public void showBeforeAnyRequestDoesNothing() {
        // Passes as long as no exception is thrown.
        new SampleCustomEvent().showInterstitial();
    }
}
