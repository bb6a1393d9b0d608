/*
 * Exercises the podcast list and episode screens against a local RSS feed with three episodes.
 * Each test launches the list, waits for its three rows, then taps, long-presses or uses menu
 * items. Started activities and shared text are read back from Robolectric's record of started
 * activities, and each helper consumes one entry in order. setUp sets up the server, the default
 * time zone and the static playlist, and tearDown restores them, so tests do not leak into each
 * other.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Episode URIs as they appear in the feed, newest first; they name port 8765, so the server
     * must bind that exact port.
     */
    private static final String E3 = "http://127.0.0.1:8765/e3.mp3", E2 = "http://127.0.0.1:8765/e2.mp3", E1 = "http://127.0.0.1:8765/e1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private TestServer server;
    private Host host;
    private Podcast26852 list;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        // UTC is set before any date is formatted, so the pubDate below and the screen's relative
        // date use the same day boundaries.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Whole days since the epoch, back three, plus twelve hours: for example, now at 10 days 5
        // h gives 7 days 12 h, noon three days ago, shown as "3 days ago".
        long day = 86400000L, noon3DaysAgo = new Date().getTime() / day * day - 3 * day + day / 2;
        String recent = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(noon3DaysAgo));
        // Episode 2's pubDate of 23:30 at -01:00 is 00:30 UTC on Mar 5, 2024, the date the share
        // texts expect; Episode 1 has no description, date or author.
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Mivorio</title>"
                + item("Episode 3", "<description>Third</description><pubDate>" + recent + "</pubDate><itunes:duration>1:05:00</itunes:duration>", E3)
                + item("Episode 2", "<description>Second</description><pubDate>2024-03-04T23:30:00-01:00</pubDate>"
                + "<author>Mia Vorio</author><category>Technology</category>", E2)
                + item("Episode 1", "", E1) + "</channel></rss>";
        // Port 8765 may still be held by an earlier test's server, so binding is retried every 100
        // ms for up to two minutes, after which the BindException is rethrown.
        for (long end = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = new TestServer(8765);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.serve("/podcast.xml", 200, "application/rss+xml", feed.getBytes("UTF-8"));
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's setUp.
        server.stop();
        Podcast26852_PlaylistManager.setCurrentPlaylist(null);
        TimeZone.setDefault(zone);
    }

    private static String item(String title, String extra, String uri) {
        return "<item><title>" + title + "</title>" + extra + "<enclosure url=\"" + uri + "\" type=\"audio/mpeg\"/></item>";
    }

    private void launch() {
        list = Robolectric.buildActivity(Podcast26852.class).setup().get();
        rows = (RecyclerView) list.findViewById(R.id.recycler);
        // The list fills only after the feed is fetched, so launch waits until three rows are laid
        // out.
        host.waitUntil(() -> rows.getChildCount() == 3);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started activity and checks its class, so each call must match one start,
     * in order.
     */
    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Podcast26852_Episode open(int row) {
        rows.getChildAt(row).performClick();
        Intent intent = started(Podcast26852_Episode.class);
        // The episode screen's intent must carry the tapped row's position as its track index.
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast26852_Episode episode = Robolectric.buildActivity(Podcast26852_Episode.class, intent).setup().get();
        host.idle();
        return episode;
    }

    /**
     * Consumes the next started activity, which must be a plain-text send, and returns its text.
     */
    private String shared() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void playSecond() {
        // Gives the shadow player a 60000 ms duration and no preparation delay for E2, then sends
        // the audio service's play action for track index 1, the second episode.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(E2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.startService(new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, list, AudioService.class)
                .putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", 1));
        host.idle();
    }

    // Job 1: the toolbar shows the podcast, one row per episode of the feed with its cache status label
    @Test
    public void launchShowsTheFeedsEpisodes() {
        launch();
        assertEquals("Mivorio Podcast", list.getSupportActionBar().getTitle());
        assertEquals("Episode 3", text(rows.getChildAt(0), R.id.title_text));
        assertEquals("Second", text(rows.getChildAt(1), R.id.description_text));
        assertEquals("Episode 1", text(rows.getChildAt(2), R.id.title_text));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.status_text).getVisibility());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // E2's status is set inside the condition, so it is set again before each look at the
        // second row's label until that label reads Downloaded.
        host.waitUntil(() -> {
            cache.setStatus(E2, CacheItem.Status.DOWNLOADED);
            return "Downloaded".equals(text(rows.getChildAt(1), R.id.status_text));
        });
    }

    // Job 2: tapping a row opens the episode screen on it, which shows the episode
    @Test
    public void tappingARowOpensTheEpisode() {
        launch();
        View screen = open(0).getWindow().getDecorView();
        assertEquals("Episode 3", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
        assertEquals("3 days ago", text(screen, R.id.date_text));
        assertEquals("Third", text(screen, R.id.description_text));
        assertEquals("1:05:00", text(screen, R.id.time_total));
        // Episode 1 has no description or date in the feed, so its screen shows the placeholder
        // text and hides the date.
        screen = open(2).getWindow().getDecorView();
        assertEquals("No description", text(screen, R.id.description_text));
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
        // opened with no episode named, its cache's broadcasts find no current episode
        Robolectric.buildActivity(Podcast26852_Episode.class).setup();
        host.service(AudioCacheService.class).setStatus(E2, CacheItem.Status.DOWNLOADED);
        host.idle();
    }

    // Job 3: a long-press opens the row's context menu, whose share choice shares that episode
    @Test
    public void longPressOpensTheRowMenu() {
        launch();
        assertTrue(rows.getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Episode 2", shadowOf(menu).getTitle());
        ListAdapter choices = menu.getListView().getAdapter();
        // The loop has no bound, so it relies on the share choice being in the dialog.
        int share = 0;
        while (!list.getString(R.string.audio_context_menu_share).equals(((MenuItem) choices.getItem(share)).getTitle().toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);
        // From the row menu the category comes before the author; from the episode screen below,
        // the author comes first.
        assertEquals("Listening to Episode 2 (Technology, Mia Vorio, Mar 5, 2024) " + E2, shared());
    }

    // Job 4: up on the episode screen goes back to the list
    @Test
    public void upReturnsToTheList() {
        launch();
        Podcast26852_Episode episode = open(1);
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        started(Podcast26852.class);
        assertTrue(episode.isFinishing());
    }

    // Job 5: share from the episode screen, with and without author and date, and from the list
    @Test
    public void shareFromEitherScreen() {
        launch();
        shadowOf(list).clickMenuItem(R.id.share);
        // With nothing playing, the list's share names only the podcast; after playSecond it names
        // the playing episode without its details.
        assertEquals("Listening to Mivorio Podcast", shared());
        shadowOf(open(1)).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2 (Mia Vorio, Technology, Mar 5, 2024) " + E2, shared());
        shadowOf(open(2)).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1 " + E1, shared());
        playSecond();
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2 " + E2, shared());
    }

    // Job 5: with no playlist yet the row share says so
    @Test
    public void rowShareWithoutPlaylist() {
        list = Robolectric.buildActivity(Podcast26852.class).setup().get();
        // launch is not called, so the context item arrives before any playlist exists; group id 4
        // is the one this test gives the row share item.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    // Job 6: go to current track opens (or, on the episode screen, shows) the service's current track
    @Test
    public void gotoCurrentTrack() {
        launch();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing yet, so the list only shows a toast.
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        Podcast26852_Episode episode = open(0);
        playSecond();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // From the list, the current track opens a new episode screen on index 1; on an already
        // open episode screen it switches that screen to the track in place.
        assertEquals(1, started(Podcast26852_Episode.class).getIntExtra("TRACK_INDEX", -1));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
    }
}
