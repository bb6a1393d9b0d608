/*
 * Checks SetRingtoneService through its broadcasts. Each test starts the service with an audio
 * item, a folder and a ringtone type as prefixed extras, and waits for the named answer broadcast.
 * It then inspects the copied file, the media store insert and the default URI for that ringtone
 * type.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix shared by the service's extra keys and its broadcast actions.
     */
    private static final String P = "com.mivorio.dev459376.app683979.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent set(String uri, AudioItem.Type type, String answer) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.type = type;
        item.title = "Chime";
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item.build())
                .putExtra(P + "AUDIO_FOLDER", "Podcast26852").putExtra(P + "RINGTONE_TYPE", 2));
        new Host().waitUntil(() -> broadcast(answer) != null);
        return broadcast(answer);
    }

    /**
     * Scans every recorded broadcast and returns the first with the action, or null, so a
     * broadcast sent before the wait began still counts and callers can poll until the answer
     * arrives.
     */
    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    // An asset episode becomes the notification sound: copied to the notifications folder, its media store row the default
    @Test
    public void setsNotificationSound() {
        // Registers the media authority with no provider object before the service inserts the new
        // sound's row.
        ShadowContentResolver.registerProviderInternal("media", null);
        set("chime.mp3", AudioItem.Type.ASSET, P + "RINGTONE_SET");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Chime.mp3");
        assertEquals(4180, file.length());
        ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(file.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The first insert is expected to get id 1, so the default notification URI is the
        // insert's table URI with that id appended.
        assertEquals(ContentUris.withAppendedId(row.getUri(), 1), RingtoneManager.getActualDefaultRingtoneUri(app, 2));
    }

    // A remote episode that is not downloaded gives the ERROR broadcast with its message and sets nothing
    @Test
    public void errorBroadcast() {
        Intent error = set("http://127.0.0.1:1/episode.mp3", AudioItem.Type.REMOTE, P + "ERROR");
        assertEquals(app.getString(R.string.error_unable_to_access_cache),
                error.getStringExtra("com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE"));
        // When the service fails, no default is set for type 2.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 2));
    }
}
