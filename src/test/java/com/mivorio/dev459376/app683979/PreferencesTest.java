/*
 * Drives the play-mode preference end to end under Robolectric. An episode screen is built on a
 * one-item playlist, and its preferences menu item gives the intent that builds the preferences
 * screen. A list dialog there changes the mode, and the resumed episode screen's play button is
 * then expected to queue a download. The playlist is static state set through
 * Podcast26852_PlaylistManager, so tearDown clears it for the next test.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @After
    public void tearDown() {
        // The current playlist is shared static state; clearing it keeps this test's one-item list
        // out of later tests.
        Podcast26852_PlaylistManager.setCurrentPlaylist(null);
    }

    // The episode screen's preferences pick DOWNLOAD, the summary follows, and play then downloads first
    @Test
    public void pickedPlayModeIsShownAndPlayDownloads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:1/episode.mp3";
        Playlist.Builder list = new Playlist.Builder("Podcast26852/list", "Podcast");
        list.items.add(item.build());
        Podcast26852_PlaylistManager.setCurrentPlaylist(list.build());
        ActivityController<Podcast26852_Episode> episode = Robolectric.buildActivity(Podcast26852_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 0)).setup();
        host.idle();
        shadowOf(episode.get()).clickMenuItem(R.id.preferences);
        // Robolectric records the preferences start without running it, so the recorded intent is
        // replayed into buildActivity below, and the episode screen is paused and stopped as if
        // left behind.
        Intent open = shadowOf(episode.get()).getNextStartedActivity();
        episode.pause().stop();

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        host.idle();
        TextView summary = (TextView) preferences.findViewById(android.R.id.text2);
        assertEquals("Stream", summary.getText().toString());
        ((View) summary.getParent()).performClick();
        // Clicking the summary's parent row opens the choice dialog; item 1 is expected to be the
        // download mode, as the summary then reads.
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(modes).performItemClick(1);
        host.idle();
        assertEquals("Download, then play", summary.getText().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());

        // Back on the episode screen, a play tap should now queue the URI in the cache service and
        // start the downloader service instead of streaming.
        episode.restart().resume();
        host.idle();
        episode.get().findViewById(R.id.play).performClick();
        assertEquals(CacheItem.Status.QUEUED, host.service(AudioCacheService.class).getStatus(item.uri));
        assertEquals(FileDownloader.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
