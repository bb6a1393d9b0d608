/*
 * Saves a parcelled audio cache to the app's private file on the service's worker thread and
 * broadcasts the result with the filename echoed back. The cache arrives rebuilt by
 * AudioCacheMap.CREATOR, so the bytes written are in the same format AudioCacheLoader reads.
 */
package com.mivorio.dev459376.app683979;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache it is handed to the named file; answers SAVED, CANCELLED (stopped first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        // Cancellation is checked only before writing, so a save already under way runs to the
        // end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier save with this one.
                DataOutputStream os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    cache.write(os);
                } finally {
                    os.close();
                }
                // Reached only once write and close both succeed; a missing filename or cache
                // leaves ERROR.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(answer);
    }
}
