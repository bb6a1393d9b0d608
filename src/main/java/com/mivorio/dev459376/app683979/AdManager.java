package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Shows the app's ads: an interstitial before opening an episode, a banner under the list.
 */
final class AdManager {

    private static NetworkInterstitial interstitial;

    private AdManager() {
    }

    /** Shows an interstitial if one is ready, then runs the action (at once when there is no ad) */
    static void showInterstitial(Activity activity, Runnable action) {
        if (interstitial == null) {
            interstitial = new NetworkInterstitial(activity.getApplicationContext());
        }
        interstitial.show(activity, action);
    }

    static void showBanner(Activity activity, LinearLayout layout) {
        AdLoader.load(activity, layout);
    }

    /** Asks for the next interstitial */
    static void refresh() {
        if (interstitial != null) {
            interstitial.load();
        }
    }

    static void onActivityRestart() {
        refresh();
    }
}
