/*
 * Loads the saved audio cache on the service's worker thread and broadcasts the outcome, echoing
 * the filename so a receiver can match the answer to its request. A missing file counts as a first
 * run and yields an empty cache. A stream that can't be read gives ERROR, and so does one that
 * names an unknown status.
 */
package com.mivorio.dev459376.app683979;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the named file (an empty cache when there is none yet); answers LOADED with the cache,
 * CANCELLED (stopped first) or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && !cancelled) {
            try {
                DataInputStream is = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(is);
                } finally {
                    is.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Cancellation wins over success, yet a cache read before it is still attached below.
        Intent answer = new Intent(BROADCAST_PREFIX + (cancelled ? "CANCELLED" : cache != null ? "LOADED" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (cache != null) {
            answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(answer);
    }
}
