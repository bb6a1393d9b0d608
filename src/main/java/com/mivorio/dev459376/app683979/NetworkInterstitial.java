/*
 * Wraps the network's interstitial ad and tracks its state for the helper base class. The ad
 * reports back through the listener methods. A load sets LOADED, a failure sets IDLE and a
 * successful show sets SHOWN. Closing passes through DISMISSED back to IDLE.
 */
package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.content.Context;

import adnetwork.InterstitialAd;

/**
 * The interstitial of the ad network (a stand-in here, stubs/java/adnetwork).
 */
final class NetworkInterstitial extends InterstitialHelperBase implements InterstitialAd.Listener {

    private final InterstitialAd ad;
    private int state = AdState.IDLE;

    NetworkInterstitial(Context context) {
        ad = new InterstitialAd(context, this);
    }

    void load() {
        if (!ad.isLoaded()) {
            ad.load();
        }
    }

    @Override
    public void onAdLoaded() {
        state = AdState.LOADED;
    }

    @Override
    public void onAdFailedToLoad() {
        state = AdState.IDLE;
    }

    @Override
    public void onAdClosed() {
        state = AdState.DISMISSED;
        // onDismissed runs while the state is still DISMISSED; IDLE is set only after it returns.
        onDismissed();
        state = AdState.IDLE;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean shouldShow(Activity activity) {
        return !activity.isFinishing();
    }

    @Override
    protected boolean isLoaded() {
        return ad.isLoaded();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        // Short-circuits: a finishing activity or an unloaded ad never reaches ad.show, and the
        // state changes only when show succeeds.
        if (shouldShow(activity) && isLoaded() && ad.show(activity)) {
            state = AdState.SHOWN;
            return true;
        }
        return false;
    }
}
