/*
 * Tests the audio player end to end under Robolectric. A local test server publishes a two-episode
 * feed, and each episode URL is registered with ShadowMediaPlayer as 60 s of media with a 100 ms
 * preparation delay. Each test drives the episode screen or the list screen with clicks and
 * context-menu choices, then checks AudioService's state, the screens' labels and the broadcasts
 * that were sent. Time passes only through elapse, which advances the main looper's clock and then
 * lets Host run the started services and the posted work; click and choose also idle Host, so
 * service starts queued by the UI take effect before the assertions.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the app's broadcast actions; last appends a short name such as TRACK_CHANGED to
     * it.
     */
    private static final String BROADCAST = "com.mivorio.dev459376.app683979.broadcast.";
    /**
     * Prefix of the extras read from those broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev459376.app683979.extra.";
    /**
     * Kept after setUp so a test can schedule events, such as an error, on an episode's media.
     */
    private final ShadowMediaPlayer.MediaInfo[] media = new ShadowMediaPlayer.MediaInfo[2];
    private TestServer server;
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        // Retries the fixed port every 200 ms for up to a minute, because the previous test's
        // server may still hold it. The loop ends once server is set, and after the deadline the
        // BindException is rethrown.
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
            try {
                server = new TestServer(8765);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        // Each of the two items' enclosures points at the local server, and the same URL is
        // registered with the media shadow so the player can prepare it without real audio.
        StringBuilder rss = new StringBuilder("<rss><channel>");
        for (int i = 0; i < 2; i++) {
            rss.append("<item><title>Ep ").append(i).append("</title><enclosure url=\"").append(uri(i)).append("\"/></item>");
            // 60000 ms of duration and 100 ms of preparation delay. This is why tests elapse 100
            // ms before expecting Playing, and why the total time reads 1:00.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), media[i] = new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        server.serve("/podcast.xml", 200, "application/rss+xml", rss.append("</channel></rss>").toString().getBytes("UTF-8"));
        // The audio field is the instance Host binds for the screens, so tests read the service's
        // state directly from it.
        host = new Host();
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the static current playlist so the next test doesn't start with this one's.
        Podcast26852_PlaylistManager.setCurrentPlaylist(null);
    }

    // Job 1: the episode screen's play button prepares (Buffering) then plays the episode, with seek bar and total time.
    @Test
    public void playFromEpisodeScreen() {
        Activity episode = episode(0);
        click(episode, R.id.play);
        // Right after the click the player is still inside its 100 ms preparation, hence Preparing
        // and Buffering….
        assertEquals(AudioService.State.Preparing, audio.getState());
        assertEquals("Buffering…", text(episode, R.id.status_text));
        elapse(100);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        // 2.5 s of play shows as 0:02, so the label drops the fraction of a second.
        elapse(2500);
        assertEquals("0:02", text(episode, R.id.time_current));
    }

    // Job 1: the list's play button and a row's Stream choice play through the service.
    @Test
    public void playFromList() {
        Activity list = list().get();
        click(list, R.id.play);
        elapse(100);
        assertEquals(AudioService.State.Playing, audio.getState());
        // The list's play button starts at track index 0.
        assertEquals(0, audio.currentTrackIndex);
        // Streaming the second row switches the track and announces it with a TRACK_CHANGED
        // broadcast carrying index 1.
        choose(row(list, 1), R.string.audio_context_menu_stream);
        elapse(100);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(audio.isStreaming());
    }

    // Job 2: pause blinks the current time and play resumes; stop clears the screen.
    @Test
    public void pauseAndStop() {
        Activity episode = episode(0);
        click(episode, R.id.play);
        // 1100 ms is 100 ms of preparation plus one second of play before the pause.
        elapse(1100);
        click(episode, R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        click(episode, R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // The menu click doesn't go through click, so Host is idled here to run the service start
        // it queues.
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("", text(episode, R.id.status_text));
        assertEquals("0:00", text(episode, R.id.time_current));
        // After stop the blink has ended, so the time stays visible.
        elapse(500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
    }

    // Job 3: a seek from the seek bar (even while buffering) is kept in the cache and a later play resumes there; rewind goes to 0.
    @Test
    public void seekAndRewind() {
        Activity episode = episode(0);
        click(episode, R.id.play);
        Bundle args = new Bundle();
        // The seek bar is set to 30000 ms through the accessibility set-progress action while the
        // track is still buffering.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30000);
        episode.findViewById(R.id.seekbar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args);
        elapse(100);
        // The delta of 100 ms allows for playback having moved on slightly since the seek.
        assertEquals(30000, audio.getPosition(), 100);
        assertEquals(30000, host.service(AudioCacheService.class).getPosition(uri(0)));
        assertEquals("0:30", text(episode, R.id.time_current));
        // Playing episode 1 leaves episode 0; reopening and playing episode 0 must resume at 30 s
        // from the cache.
        click(episode(1), R.id.play);
        elapse(100);
        episode = episode(0);
        click(episode, R.id.play);
        elapse(100);
        assertEquals(30000, audio.getPosition(), 100);
        // Rewind must reset both the player and the cache to 0 and broadcast POSITION_CHANGED with
        // the file and 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.idle();
        assertEquals(0, audio.getPosition());
        assertEquals(0, host.service(AudioCacheService.class).getPosition(uri(0)));
        assertEquals(uri(0), last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    // Job 4: next and previous from the list change track; repeat mode from the indicator with its toast.
    @Test
    public void nextPreviousAndRepeatIndicator() {
        Activity list = list().get();
        click(list, R.id.play);
        click(list, R.id.next);
        elapse(100);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        click(list, R.id.prev);
        elapse(100);
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(AudioService.State.Playing, audio.getState());
        // Each click on the indicator steps the repeat mode, first to ONE_TRACK and then to
        // ALL_TRACKS, each with its own toast.
        click(list, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    // Job 4: at the end of the last track OFF stops, ONE_TRACK repeats it and ALL_TRACKS wraps to the first.
    @Test
    public void repeatModesAtTheEndOfTheList() {
        Activity list = list().get();
        // Track 1 is the last of two. Each 61000 ms covers the 60 s track plus its 100 ms
        // preparation with margin, so each elapse reaches the track's end.
        choose(row(list, 1), R.string.audio_context_menu_stream);
        elapse(61000);
        assertEquals(AudioService.State.Stopped, audio.getState());
        // In ONE_TRACK mode, pressing play again after the stop must still be on track 1 once the
        // track has ended.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        click(list, R.id.play);
        elapse(61000);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(1, audio.currentTrackIndex);
        // Switching to ALL_TRACKS while track 1 plays makes its end wrap to index 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        elapse(61000);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, audio.currentTrackIndex);
    }

    // Job 5: a media error reaches the list's track title and the episode screen's status label.
    @Test
    public void mediaError() {
        // Schedules an error 1000 ms into episode 0's playback; the same two codes must reappear
        // in the list's message.
        media[0].scheduleErrorAtOffset(1000, 1, -1004);
        Activity list = list().get();
        // A row click only records the request to start the episode screen, so the test builds
        // that activity from the recorded intent. The list stays alive beside it, so both screens
        // can be checked.
        row(list, 0).performClick();
        host.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast26852_Episode.class, intent).setup().get();
        host.idle();
        click(episode, R.id.play);
        // 100 ms of preparation, then 1000 ms to reach the scheduled error.
        elapse(100 + 1000);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("Unable to play Ep 0 (error 1, -1004).", text(list, R.id.track_title));
        assertEquals("Error", text(episode, R.id.status_text));
    }

    // Job 6: the list's rows follow the service, the cache sync stopping a row left playing.
    @Test
    public void listRowsFollowTheService() {
        // The controller is kept so the list can be taken through a stop and a restart.
        ActivityController<Podcast26852> controller = list();
        Activity list = controller.get();
        choose(row(list, 0), R.string.audio_context_menu_stream);
        elapse(100);
        assertEquals("Streaming", status(list, 0));
        choose(row(list, 1), R.string.audio_context_menu_stream);
        elapse(100);
        // After the restart, row 0, which was left showing Streaming, must turn to Stopped through
        // the cache sync while row 1 keeps Streaming. waitUntil is needed because that sync
        // finishes on other threads.
        controller.pause().stop().restart().start().resume();
        host.waitUntil(() -> status(list, 0).equals("Stopped") && status(list, 1).equals("Streaming"));
        click(list, R.id.pause);
        assertEquals("Paused", status(list, 1));
    }

    /**
     * The one URL for episode i, shared by the feed, the media registration and the playlist, so
     * all three match.
     */
    private String uri(int i) {
        return server.url("/ep" + i + ".mp3");
    }

    /**
     * Builds a two-item playlist of 60 s items on the feed's URLs and makes it current, then opens
     * the episode screen at the given TRACK_INDEX.
     */
    private Activity episode(int index) {
        Playlist.Builder playlist = new Playlist.Builder("Podcast26852/test", "T");
        for (int i = 0; i < 2; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri(i);
            item.duration = 60;
            playlist.items.add(item.build());
        }
        Podcast26852_PlaylistManager.setCurrentPlaylist(playlist.build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast26852_Episode.class).putExtra("TRACK_INDEX", index);
        Activity episode = Robolectric.buildActivity(Podcast26852_Episode.class, intent).setup().get();
        cacheLoaded();
        return episode;
    }

    /**
     * The list screen fetches the feed from the local server off the main thread, so this waits
     * until the recycler has laid out both rows.
     */
    private ActivityController<Podcast26852> list() {
        ActivityController<Podcast26852> controller = Robolectric.buildActivity(Podcast26852.class).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        host.waitUntil(() -> rows.getChildCount() == 2);
        cacheLoaded();
        return controller;
    }

    /**
     * anyMatch scans every broadcast recorded so far in this test, so after the first LOADED,
     * later calls return at once.
     */
    private void cacheLoaded() {
        host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED".equals(sent.getAction())));
    }

    private View row(Activity list, int i) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(i);
    }

    private String status(Activity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * A long click opens the row's context menu as an AlertDialog list. The item whose title
     * equals the string resource is clicked, then Host is idled; when no title matches, the test
     * fails naming it.
     */
    private void choose(View row, int title) {
        row.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(row.getContext().getString(title))) {
                shadowOf(items).performItemClick(i);
                host.idle();
                return;
            }
        }
        fail("no menu item " + row.getContext().getString(title));
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * idleFor runs the main looper's delayed work that falls due within ms. Host.idle then runs
     * the services that this work started.
     */
    private void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches the recorded broadcasts from the newest, so a repeated action yields its latest
     * extras; when none matches, it throws an AssertionError that fails the test.
     */
    private static Intent last(String name) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }
}
