package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import adnetwork.BannerAd;

final class AdLoader {

    private AdLoader() {
    }

    /** Puts the network's banner in the ad layout; with none the layout stays empty and hidden */
    static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            View banner = BannerAd.request(activity);
            layout.removeAllViews();
            if (banner != null) {
                layout.addView(banner);
            }
            layout.setVisibility(banner != null ? View.VISIBLE : View.GONE);
        }
    }
}
