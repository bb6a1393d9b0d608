/*
 * Stand-in for the ad network's interstitial, written for this app: the network is not rebuilt, and this one never has an ad.
 */
package adnetwork;

import android.app.Activity;
import android.content.Context;

public final class InterstitialAd {

    public interface Listener {
        void onAdLoaded();

        void onAdFailedToLoad();

        void onAdClosed();
    }

    private final Listener listener;

    public InterstitialAd(Context context, Listener listener) {
        this.listener = listener;
    }

    /** Asks for an ad: the stand-in has none to give */
    public void load() {
        listener.onAdFailedToLoad();
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean show(Activity activity) {
        return false;
    }
}
