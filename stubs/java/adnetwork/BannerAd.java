/*
 * Stand-in for the ad network's banners, written for this app: the network is not rebuilt, and this one never has an ad.
 */
package adnetwork;

import android.content.Context;
import android.view.View;

public final class BannerAd {

    private BannerAd() {
    }

    /** @return The banner's view, or null when there is no ad (always, here) */
    public static View request(Context context) {
        return null;
    }
}
