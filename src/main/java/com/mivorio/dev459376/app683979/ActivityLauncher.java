package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run: the action behind an interstitial ad.
 */
final class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
