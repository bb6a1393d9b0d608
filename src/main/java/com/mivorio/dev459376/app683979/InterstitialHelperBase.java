/*
 * A base for interstitial ad helpers that run a caller's follow-up action once the ad is skipped,
 * fails or is closed. show stores the action, and when it runs depends on the int state a subclass
 * reports through getState, compared against AdState values. onDismissed and onFailed are the
 * later hooks for subclasses, and every path calls AdManager.refresh. Separately, a static
 * receiver listens for the audio service's state-changed broadcasts and, while awaitingResume is
 * set, captures the item that was current at the pause into resumeItem.
 */
package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Reacts only to STATE_CHANGED broadcasts whose STATE extra names Paused, and only while
         * awaitingResume is set. It then keeps the CURRENT_ITEM extra and clears the flag, so one
         * pause is captured each time the flag is set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.STATE");
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            if (awaitingResume) {
                                resumeItem = intent.getParcelableExtra("com.mivorio.dev459376.app683979.extra.CURRENT_ITEM");
                                awaitingResume = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * These static fields are shared by every helper instance and by the receiver, not kept per
     * ad.
     */
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    static AudioItem resumeItem;
    static boolean awaitingResume;

    static boolean audioWasActive;

    boolean enabled = true;

    /**
     * Registers at most one receiver per process, with the default category in the filter; a
     * second call before unregistering does nothing.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, f);
        }
    }

    /**
     * Unregistering a receiver the context doesn't know raises IllegalArgumentException. The
     * exception is logged and the field is cleared anyway, so registerStateReceiver can register
     * again.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iaex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iaex.getMessage());
                iaex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * Runs the pending action only when the state already reads DISMISSED; otherwise the action
     * stays stored for a later hook.
     */
    protected final void onFailed() {
        if (getState() == AdState.DISMISSED) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    protected abstract int getState();

    /**
     * Clears the action after running it so later hooks don't repeat it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Runs the action at once if the state is IDLE; otherwise it runs after a failed tryShow, or
     * when the state still reads LOADED after the attempt. When the ad is shown, the action waits
     * for onDismissed or onFailed. Because the action is cleared when it runs, the second check
     * cannot run it twice.
     */
    public final boolean show(final Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.refresh();
        }
        boolean result = tryShow(activity);
        if (!result || getState() == AdState.LOADED) {
            runPendingAction();
            AdManager.refresh();
        }
        return result;
    }

    protected void onPrepare(Activity activity) {
    }

    protected abstract boolean shouldShow(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Runs the action when the state reads SHOWN or DISMISSED; refresh happens either way.
     */
    protected final void onDismissed() {
        if (getState() == AdState.SHOWN || getState() == AdState.DISMISSED) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    protected abstract boolean tryShow(Activity activity);
}
