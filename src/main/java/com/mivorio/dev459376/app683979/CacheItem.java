package com.mivorio.dev459376.app683979;

import android.content.Context;

/**
 * What the audio cache knows of one file: its status, play position, downloaded path and whether it is downloaded.
 */
public class CacheItem {

    public enum Status {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /** @return The label shown for this status, "" when it has none */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean downloaded;
    public int position;
    public String path = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
