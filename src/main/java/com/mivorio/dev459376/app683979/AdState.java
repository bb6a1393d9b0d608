package com.mivorio.dev459376.app683979;

/**
 * States of an interstitial ad.
 */
final class AdState {

    static final int IDLE = 0;
    static final int LOADED = 1;
    static final int SHOWN = 2;
    static final int DISMISSED = 3;

    private AdState() {
    }
}
