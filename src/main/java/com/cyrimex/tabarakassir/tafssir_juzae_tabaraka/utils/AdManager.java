/*
 * Takes one activity and answers banner, interstitial and native requests by writing one info log
 * line each. The line names the placement and the activity. The container is never touched, so
 * nothing is added to the layout.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and only logs each
 * request, so that the screens run.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    /**
     * Used only for its class name in the log text.
     */
    private final Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void showBanner(ViewGroup container, String placementId) {
        Log.i(TAG, "banner " + placementId + " on " + activity.getLocalClassName());
    }

    public void showInterstitial(String placementId) {
        Log.i(TAG, "interstitial " + placementId + " on " + activity.getLocalClassName());
    }

    public void showNativeAd(ViewGroup container, String placementId) {
        Log.i(TAG, "native " + placementId + " on " + activity.getLocalClassName());
    }
}
