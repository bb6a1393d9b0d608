package com.mivorio.dev459376.app683979;

import android.app.Activity;

final class ActivityMonitor {

    private ActivityMonitor() {
    }

    /** A screen the user leaves asks for the next interstitial, to have it ready when the user comes back */
    static void onActivityStopped(Activity activity) {
        AdManager.refresh();
    }
}
