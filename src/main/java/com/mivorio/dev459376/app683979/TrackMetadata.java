package com.mivorio.dev459376.app683979;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, null where a tag is missing.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
