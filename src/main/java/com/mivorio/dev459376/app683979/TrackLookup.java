package com.mivorio.dev459376.app683979;

/**
 * The lookup of a live stream's status and current song.
 */
final class TrackLookup {

    /**
     * Only a holder for Callback, so it is never instantiated.
     */
    private TrackLookup() {
    }

    /** Told on the main thread how a lookup went */
    interface Callback {
        void onResult(StreamMetadata metadata);

        /** The stream's status page could not be read: -1 not fetched, -3 not in the expected format */
        void onError(String html, int errorCode);
    }
}
