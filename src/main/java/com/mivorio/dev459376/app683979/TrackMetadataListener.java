package com.mivorio.dev459376.app683979;

/**
 * Told on the main thread the tags of a track, null when they could not be read.
 */
interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
