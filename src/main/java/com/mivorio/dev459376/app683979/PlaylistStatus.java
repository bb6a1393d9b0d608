package com.mivorio.dev459376.app683979;

/**
 * What Podcast26852_PlaylistManager is doing or last did.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress, a done and an error value; only
     * loading and expanding can be cancelled.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
