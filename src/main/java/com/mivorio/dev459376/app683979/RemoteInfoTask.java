/*
 * Reads the tags of an audio file at a network address, with no extra request headers, and passes
 * them to the listener. Any runtime failure of the retriever reaches the listener as null. The
 * retriever is released either way.
 */
package com.mivorio.dev459376.app683979;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackMetadataListener listener;

    RemoteInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opening the address may wait on the network, so it happens in doInBackground.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
