/*
 * Serves mediation interstitials by loading a Google Mobile Ads InterstitialAd itself.
 * requestInterstitialAd must run first: it builds the ad with the server-supplied label as the ad
 * unit id, forwards each ad callback one-to-one to the mediation listener, and starts loading.
 * showInterstitial then shows that ad, and it does nothing if no request was ever made.
 */
package com.google.ads.mediation.sample.customevent;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

@Keep
public class SampleCustomEvent implements CustomEventInterstitial {
    public static final String DEGREE_OF_AWESOMENESS = "DegreeOfAwesomeness";
    protected static final String TAG = SampleCustomEvent.class.getSimpleName();
    private InterstitialAd mInterstitialAd;
    private CustomEventInterstitialListener mInterstitialListener;

    /**
     * The class holds no resources of its own, so the lifecycle hooks do nothing.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String label, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        // The server parameter is used as the ad unit id
        this.mInterstitialAd = new InterstitialAd(context);
        this.mInterstitialAd.setAdUnitId(label);
        this.mInterstitialListener = listener;
        // Each callback forwards to the listener stored just above, so that listener has to be set
        // before the ad can report anything.
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                SampleCustomEvent.this.mInterstitialListener.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                SampleCustomEvent.this.mInterstitialListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                SampleCustomEvent.this.mInterstitialListener.onAdFailedToLoad(error);
            }

            @Override
            public void onAdLeftApplication() {
                SampleCustomEvent.this.mInterstitialListener.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                SampleCustomEvent.this.mInterstitialListener.onAdOpened();
            }
        });
        // Loads with a new empty request; mediationAdRequest and customEventExtra are not used.
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showInterstitial() {
        if (this.mInterstitialAd != null) {
            this.mInterstitialAd.show();
        }
    }
}
