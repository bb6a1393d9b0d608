/*
 * Tests the playlist manager and the podcast list screen against a local HTTP handler whose body,
 * blocking and request count the test controls. Each test launches Podcast26852 screens and waits
 * through Host for the manager's broadcasts. It then checks the current playlist, the saved JSON
 * file in the app's files, the list's rows and the refresh item's spinner. broadcasts reduces the
 * recorded intents to short names with their status, so the order and counts compare as strings.
 * The handler runs on the server's thread and reads fields the test thread writes, hence the
 * volatile fields and the atomic counter.
 */
package com.mivorio.dev459376.app683979;

import static com.mivorio.dev459376.app683979.Podcast26852_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFeedTest {

    /**
     * Prefix of the manager's actions. broadcasts strips it together with "broadcast.", and
     * without its trailing dot it names the manager's shared preferences.
     */
    private static final String M = "com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.";
    /**
     * Name of the saved playlist file. send passes it with each action, and file() resolves it in
     * the app's files directory.
     */
    private static final String FILE = "Podcast26852_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts feed requests, so a load from the saved file, which makes no request, can be told
     * apart from an expansion.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Body the handler serves. null makes the handler close the exchange without sending any
     * response.
     */
    private volatile byte[] feed = rss("Hello", "Playing");
    /**
     * While held is true, each feed request blocks on this latch after being counted, until the
     * test releases it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean held;
    private TestServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Releases any request still waiting on the gate, so no handler thread stays blocked when
        // the server stops.
        gate.countDown();
        server.stop();
        setCurrentPlaylist(null);
    }

    // Job 1: a first launch finds no saved playlist, expands the feed into the list and saves it
    @Test
    public void firstLaunchExpandsFeedIntoListAndSavesIt() {
        Podcast26852 a = launch().get();
        await("PLAYLIST_SAVED", 1);
        host.waitUntil(() -> rows(a).equals(asList("Hello", "Playing")));
        // On a first launch there is nothing saved, so NOT_FOUND comes first, then the expansion,
        // then the save.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist p = getCurrentPlaylist();
        // The duration 1:02:03 in the feed becomes 3723 seconds (3600 + 120 + 3). The Playing item
        // has no category or duration, so it yields null and 0.
        assertEquals("Hello|About Hello|Tue, 01 Dec 2026 09:00:00 +0000|Mia|Tech|3723|http://127.0.0.1:8765/Hello.mp3", fields(p.get(0)));
        assertEquals("Playing|About Playing|Tue, 01 Dec 2026 09:00:00 +0000|Mia|null|0|http://127.0.0.1:8765/Playing.mp3", fields(p.get(1)));
        // The playlist's link is the channel's link, not the link inside the image element.
        assertEquals(asList("About apps", "http://pod.test/cover.png", "http://pod.test/"), asList(p.description, p.imageUrl, p.link));
        assertTrue(file().exists());
        assertEquals(1, fetches.get());
    }

    // Job 2: a saved playlist younger than a day comes back without the feed (new launch, return), an older one is fetched again
    @Test
    public void laterLaunchLoadsSavedPlaylistUnlessStale() throws Exception {
        ActivityController<Podcast26852> first = launch();
        await("PLAYLIST_SAVED", 1);
        Playlist expanded = getCurrentPlaylist();
        first.pause().stop().destroy();
        // The feed now differs, so any fetch would show up in the rows and in the fetch count.
        feed = rss("News");
        ActivityController<Podcast26852> second = launch();
        await("PLAYLIST_LOADED", 1);
        host.waitUntil(() -> rows(second.get()).equals(asList("Hello", "Playing")));
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(asList(expanded.id, expanded.description, expanded.imageUrl, expanded.link),
                asList(loaded.id, loaded.description, loaded.imageUrl, loaded.link));
        // Saves add up over the first screen's teardown and the second screen's load, stop and
        // restart. Each await names the exact total expected at that point.
        await("PLAYLIST_SAVED", 3);
        second.pause().stop();
        await("PLAYLIST_SAVED", 4);
        second.restart().resume();
        await("PLAYLIST_LOADED", 2);
        // Still one fetch, so both the new launch and the return were served from the file.
        assertEquals(1, fetches.get());
        await("PLAYLIST_SAVED", 5);
        second.pause().stop().destroy();
        await("PLAYLIST_SAVED", 6);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), UTF_8));
        // Moves the saved timestamp back 90,000,000 ms (25 hours), past the one-day age, so the
        // next launch reports STALE and fetches the changed feed.
        Files.write(file().toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes(UTF_8));
        Podcast26852 third = launch().get();
        host.waitUntil(() -> rows(third).equals(asList("News")));
        assertTrue(broadcasts().contains("PLAYLIST_NOT_LOADED:STALE"));
        assertEquals(2, fetches.get());
    }

    // A saved file that isn't a playlist is an ERROR_LOADING, and the feed is fetched instead
    @Test
    public void brokenSavedPlaylistIsLoadingErrorAndFeedIsFetched() throws Exception {
        // Truncated JSON that can't parse as a playlist.
        Files.write(file().toPath(), "{\"timestamp\": 1, \"items\": [".getBytes(UTF_8));
        Podcast26852 a = launch().get();
        host.waitUntil(() -> rows(a).equals(asList("Hello", "Playing")));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts().get(0));
        assertEquals(1, fetches.get());
    }

    // Job 3: refresh fetches the feed again, spinning until the new episodes are in the list
    @Test
    public void refreshFetchesFeedAgainWithSpinner() {
        Podcast26852 a = launch().get();
        host.waitUntil(() -> rows(a).equals(asList("Hello", "Playing")));
        feed = rss("News", "Hello", "Playing");
        // Blocks the next fetch, so the spinner can be checked while the request is in progress;
        // fetches reaching 2 marks its arrival.
        held = true;
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.waitUntil(() -> fetches.get() == 2);
        assertTrue(refreshItem(a).getActionView() instanceof ProgressBar);
        gate.countDown();
        host.waitUntil(() -> rows(a).equals(asList("News", "Hello", "Playing")));
        assertNull(refreshItem(a).getActionView());
    }

    // Job 4: a feed that can't be fetched or parsed is an ERROR_EXPANDING; the spinner stops and the screen goes on
    @Test
    public void unreachableOrBrokenFeedEndsInErrorAndAppGoesOn() throws Exception {
        // First no response at all, then a body whose item is never closed; both must end in
        // ERROR_EXPANDING.
        feed = null;
        Podcast26852 a = launch().get();
        await("ERROR:ERROR_EXPANDING", 1);
        host.waitUntil(() -> refreshItem(a).getActionView() == null);
        feed = "<rss><channel><item><title>Cut</title></channel>".getBytes(UTF_8);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // Checked right after the menu click without idling, so the spinner must appear at once.
        assertTrue(refreshItem(a).getActionView() instanceof ProgressBar);
        await("ERROR:ERROR_EXPANDING", 2);
        host.waitUntil(() -> refreshItem(a).getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
        assertTrue(rows(a).isEmpty());
        assertFalse(file().exists());
        // A good feed afterwards must fill the list again, so the errors left the screen usable.
        feed = rss("Hello");
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.waitUntil(() -> rows(a).equals(asList("Hello")));
        assertFalse(a.isFinishing());
    }

    // Job 4: CANCEL stops a running expansion and a running load
    @Test
    public void cancelStopsRunningExpansionAndLoad() throws Exception {
        // Holding the first fetch keeps the expansion running when CANCEL arrives; once released,
        // its result must be dropped.
        held = true;
        Podcast26852 a = launch().get();
        host.waitUntil(() -> fetches.get() == 1);
        send("action.CANCEL");
        host.idle();
        gate.countDown();
        await("ERROR:CANCELLED_EXPANDING", 1);
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
        assertTrue(rows(a).isEmpty());
        assertFalse(file().exists());
        // mkfifo turns the file's path into a named pipe, so the manager's read blocks until a
        // writer appears and the status stays LOADING. An exit code of 0 means the pipe was
        // created.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        send("action.LOAD");
        host.waitUntil(() -> getStatus(app) == PlaylistStatus.LOADING);
        send("action.CANCEL");
        host.idle();
        // Writes a valid playlist into the pipe so the blocked read can finish; the outcome must
        // still be CANCELLED_LOADING and not LOADED.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(("{\"timestamp\": " + System.currentTimeMillis() + ", \"id\": \"P\", \"items\": []}").getBytes(UTF_8));
            } catch (Exception e) {
                // the reader went away
            }
        });
        // A daemon thread, so a writer left blocked on the pipe can't keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        await("ERROR:CANCELLED_LOADING", 1);
        assertFalse(broadcasts().contains("PLAYLIST_LOADED"));
    }

    // Job 5: the manager's status lives in its shared preferences, and a screen opened while it expands waits for it
    @Test
    public void statusInSharedPreferencesGuidesScreens() {
        // Holding the fetch freezes the manager in EXPANDING so its status predicates can be read.
        held = true;
        launch();
        host.waitUntil(() -> fetches.get() == 1);
        assertEquals(PlaylistStatus.EXPANDING, getStatus(app));
        assertEquals(asList(true, true, true, true, false),
                asList(isExpanding(app), isLoadingOrExpanding(app), isSavingOrExpanding(app), hasPlaylist(app), isSaving(app)));
        // A second screen opened during the expansion must show the spinner without starting its
        // own fetch.
        ActivityController<Podcast26852> second = launch();
        host.idle();
        assertTrue(refreshItem(second.get()).getActionView() instanceof ProgressBar);
        gate.countDown();
        await("PLAYLIST_SAVED", 1);
        host.waitUntil(() -> rows(second.get()).size() == 2);
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(asList(false, false, false, false, false),
                asList(isExpanding(app), isLoadingOrExpanding(app), isSavingOrExpanding(app), hasPlaylist(app), isSaving(app)));
        // Writes STATUS straight into the manager's preferences to show that the predicates read
        // it from there: SAVING makes isSaving and isSavingOrExpanding true and hasPlaylist false.
        app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertEquals(asList(true, true, false), asList(isSaving(app), isSavingOrExpanding(app), hasPlaylist(app)));
        // With the stored status at SAVING, stopping the screen must not queue a service start.
        second.pause().stop();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private void start() throws Exception {
        // Retries the fixed port every 200 ms for up to a minute, in case an earlier test's server
        // still holds it.
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
            try {
                server = new TestServer(8765);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        server.server.createContext("/podcast.xml", exchange -> {
            // Counted before blocking on the gate, so a test can see a held request arrive.
            fetches.incrementAndGet();
            try {
                if (held) gate.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without any response.
                return;
            }
            byte[] body = feed;
            if (body == null) {
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private ActivityController<Podcast26852> launch() {
        return Robolectric.buildActivity(Podcast26852.class).setup();
    }

    private void send(String action) {
        app.startService(new Intent(M + action, null, app, Podcast26852_PlaylistManager.class)
                .putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", FILE));
    }

    /**
     * Waits for exactly that many matches, not at least that many, so a count that overshoots
     * keeps waiting and ends in the timeout.
     */
    private void await(String broadcast, int times) {
        host.waitUntil(() -> broadcasts().stream().filter(broadcast::equals).count() == times);
        host.idle();
    }

    private File file() {
        return app.getFileStreamPath(FILE);
    }

    /**
     * Copies the recorded intents before reading them, because the services' threads may still be
     * broadcasting. M.length() + 10 also skips "broadcast.", so an ERROR broadcast with status
     * ERROR_EXPANDING becomes "ERROR:ERROR_EXPANDING".
     */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (intent.getAction().startsWith(M + "broadcast.")) {
                String status = intent.getStringExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.STATUS");
                sent.add(intent.getAction().substring(M.length() + 10) + (status == null ? "" : ":" + status));
            }
        }
        return sent;
    }

    /**
     * Reads the title of each row the recycler has laid out, in order; an empty list means no rows
     * are shown.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /**
     * The toolbar's refresh item: its action view is a ProgressBar while the manager works, and
     * null otherwise.
     */
    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String fields(AudioItem i) {
        // String.join writes a null field such as a missing category as "null", which the expected
        // strings rely on.
        return String.join("|", i.title, i.description, i.pubDate, i.author, i.category, "" + i.duration, i.uri);
    }

    /**
     * Each title becomes one item with a description, date, author and enclosure on the local
     * server; only items not titled Playing get a category and a duration.
     */
    private static byte[] rss(String... titles) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Pod</title><link>http://pod.test/</link><description>About apps</description>"
                + "<image><url>http://pod.test/cover.png</url><link>http://pod.test/image</link></image>");
        for (String t : titles) {
            s.append("<item><title>").append(t).append("</title><description>About ").append(t)
                    .append("</description><pubDate>Tue, 01 Dec 2026 09:00:00 +0000</pubDate><author>Mia</author>")
                    .append(t.equals("Playing") ? "" : "<category>Tech</category><itunes:duration>1:02:03</itunes:duration>")
                    .append("<enclosure url=\"http://127.0.0.1:8765/").append(t).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return s.append("</channel></rss>").toString().getBytes(UTF_8);
    }
}
