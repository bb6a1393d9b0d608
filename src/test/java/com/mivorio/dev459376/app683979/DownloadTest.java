/*
 * Exercises the episode download cache under Robolectric. A TestServer serves five paths: a whole
 * file, a transfer held after its first part, an HTML page, a 404, and a body cut short. A
 * five-item playlist points at these paths. Each test opens the episode or list screen, clicks
 * buttons or menu items, and waits through Host until cache status, files on disk and broadcast
 * intents settle. The watcher added in open records every status label shown, so passing text such
 * as progress can be checked later. newRun replaces Host and AudioCacheService to act as a fresh
 * app run.
 */
package com.mivorio.dev459376.app683979;

import static com.mivorio.dev459376.app683979.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Broadcast actions and extras are matched as P plus a short name, for example P +
     * "AudioCache.broadcast.LOADED". CACHE is the cache file that cacheIsKeptAcrossRuns requests
     * back after switching to another file.
     */
    private static final String P = "com.mivorio.dev459376.app683979.", CACHE = "Podcast26852_cache.dat";
    /**
     * The order is relied on: track index i in the playlist and in the feed maps to PATHS[i].
     * Tracks 0 and 1 are a and slow. Tracks 2 to 4 are the HTML page, the 404 and the cut body
     * that failedDownloadsLeaveNoFile walks through.
     */
    private static final String[] PATHS = {"/a.mp3", "/slow.mp3", "/page.mp3", "/gone.mp3", "/cut.mp3"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * With 40000 bytes, the progress bar's max is 40000 / 1024 = 39 by integer division. Filling
     * it with (byte) i makes any reordered or truncated copy fail the byte-for-byte comparisons.
     */
    private final byte[] audio = new byte[40000];
    private final List<String> shown = new ArrayList<>();
    private TestServer server, feed;
    private Host host;
    private AudioCacheService cache;
    private ActivityController<Podcast26852_Episode> episode;
    private String a, slow;

    @Before
    public void setUp() throws IOException {
        // canDownload only allows queued downloads when external storage reports MEDIA_MOUNTED, so
        // every test starts with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        server = new TestServer(0).serve(PATHS[0], 200, "audio/mpeg", audio).serveSlowly(PATHS[1], "audio/mpeg", audio)
                .serve(PATHS[2], 200, "text/html", "<html/>".getBytes()).serve(PATHS[3], 404, "text/plain", "no".getBytes());
        // Declares a length of 40000 but writes only the first 1024 bytes before closing the
        // exchange, so the client sees a transfer cut short.
        server.server.createContext(PATHS[4], ex -> {
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio, 0, 1024);
            ex.close();
        });
        a = server.url(PATHS[0]);
        slow = server.url(PATHS[1]);
        Playlist.Builder b = new Playlist.Builder("Podcast26852/test", "Test");
        for (String path : PATHS) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = server.url(path);
            b.items.add(item.build());
        }
        // The playlist is set globally before any screen opens. tearDown clears it so the next
        // test starts without it.
        Podcast26852_PlaylistManager.setCurrentPlaylist(b.build());
        newRun();
    }

    @After
    public void tearDown() {
        server.stop();
        if (feed != null) feed.stop();
        Podcast26852_PlaylistManager.setCurrentPlaylist(null);
    }

    private void newRun() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    private Podcast26852_Episode open(int track) {
        // TRACK_INDEX picks the playlist item. The wait on the LOADED broadcast keeps the test
        // from touching the cache before it has loaded.
        episode = Robolectric.buildActivity(Podcast26852_Episode.class, new Intent(app, Podcast26852_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        host.waitUntil(() -> !sent("AudioCache.broadcast.LOADED").isEmpty());
        ((TextView) episode.get().findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return episode.get();
    }

    private ActivityController<Podcast26852> launchList() throws Exception {
        // One feed item per path, each 600 seconds long, so the list's rows line up with PATHS.
        StringBuilder xml = new StringBuilder("<rss><channel><title>T</title>");
        for (String path : PATHS) {
            xml.append("<item><itunes:duration>600</itunes:duration><enclosure url=\"")
                    .append(server.url(path)).append("\" type=\"audio/mpeg\"/></item>");
        }
        // The feed must listen on the fixed port 8765. Binding is retried every 100 ms for up to
        // 60 seconds in case an earlier server still holds the port; after that deadline the
        // BindException is rethrown.
        for (long end = System.currentTimeMillis() + 60000; feed == null; ) {
            try {
                feed = new TestServer(8765);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
        feed.serve("/podcast.xml", 200, "application/rss+xml", xml.append("</channel></rss>").toString().getBytes());
        ActivityController<Podcast26852> list = Robolectric.buildActivity(Podcast26852.class).setup();
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        // Waits for all five adapter items and at least two attached rows, because callers read
        // rows 0 and 1 through row().
        host.waitUntil(() -> rows.getChildCount() > 1 && rows.getAdapter().getItemCount() == PATHS.length);
        return list;
    }

    /**
     * Returns every broadcast whose action is exactly P + action, in the order recorded. The list
     * is empty when none was sent.
     */
    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((P + action).equals(intent.getAction())) out.add(intent);
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(ActivityController<Podcast26852> list, int index) {
        // Reads an attached child view, so the index must be a row currently on screen.
        return ((TextView) ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(index).findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Fakes a finished download without the network. It writes the audio bytes where createPath
     * puts them, creating the folder if needed, then records the path, the downloaded flag and
     * DOWNLOADED status, in that order.
     */
    private File downloaded(String uri) throws IOException {
        File file = new File(cache.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, DOWNLOADED);
        return file;
    }

    /** Download: the menu's download runs FileDownloader into the cache folder, showing progress, then Downloaded */
    @Test
    public void downloadFromMenuShowsProgressThenDownloaded() throws IOException {
        Podcast26852_Episode screen = open(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The slow path holds its transfer after the first part, so progress stops at 1 (one
        // 1024-byte step) until release is counted down.
        host.waitUntil(() -> bar.getProgress() == 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 40000 / 1024 truncates to 39.
        assertEquals(audio.length / 1024, bar.getMax());
        assertEquals(DOWNLOADING, cache.getStatus(slow));
        assertTrue(shown.contains(screen.getString(R.string.downloading_x_of_y_bytesize,
                Formatter.formatShortFileSize(screen, 1024), Formatter.formatShortFileSize(screen, audio.length))));
        // Lets the held transfer finish sending the rest of the body.
        server.release.countDown();
        host.waitUntil(() -> cache.isDownloaded(slow));
        File file = new File(cache.getPath(slow));
        assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(DOWNLOADED, cache.getStatus(slow));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Download-first play mode: the play button downloads the episode, then plays it from the file */
    @Test
    public void downloadFirstPlayModePlaysTheDownloadedFile() {
        // The preference is written before the screen opens, so the play button downloads first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast26852_Episode screen = open(0);
        // The player will open the local file at createPath(a), not the URL, so ShadowMediaPlayer
        // needs media info registered for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createPath(a)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        host.waitUntil(player::isPlaying);
        assertTrue(cache.isDownloaded(a));
        assertTrue(player.isPlayingFromFile());
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    /** Cancel: cancel_download while the body is half sent stops the transfer and keeps no partial file */
    @Test
    public void cancelStopsTheTransferAndKeepsNoPartialFile() {
        Podcast26852_Episode screen = open(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        host.waitUntil(() -> bar.getProgress() == 1);
        // The partial file already exists at the cache path while the transfer is held.
        File file = new File(cache.getPath(slow));
        assertTrue(file.exists());
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        // Idles before release so the cancel is handled before the server sends the rest of the
        // body.
        host.idle();
        server.release.countDown();
        // Waits until the file is gone and two CANCELLED broadcasts have been recorded.
        host.waitUntil(() -> !file.exists() && sent("FileDownloader.broadcast.CANCELLED").size() == 2);
        assertEquals(CANCELLED, cache.getStatus(slow));
        assertFalse(cache.isDownloaded(slow));
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Delete: the menu's delete removes the file and says so; a missing file is just unmarked; an undeletable one is an error */
    @Test
    public void deleteRemovesTheDownload() throws IOException {
        Podcast26852_Episode screen = open(0);
        File file = downloaded(a);
        shadowOf(screen).clickMenuItem(R.id.delete);
        host.waitUntil(() -> !cache.isDownloaded(a));
        assertFalse(file.exists());
        assertEquals(READY, cache.getStatus(a));
        assertEquals(1, sent("AudioCache.broadcast.DELETED").size());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.status_deleted), text(screen, R.id.status_text));

        // Second case: the item is flagged as downloaded but has no file. Delete unmarks it at
        // once, as the assert right after the click shows, and sends no further DELETED broadcast.
        cache.setDownloaded(a, true);
        shadowOf(screen).clickMenuItem(R.id.delete);
        assertFalse(cache.isDownloaded(a));
        host.idle();
        assertEquals(1, sent("AudioCache.broadcast.DELETED").size());

        downloaded(a);
        file.delete();
        // Third case: a non-empty directory now sits at the file's path, so deleting it fails. The
        // item stays downloaded and the status shows the unable_to_delete_file error.
        assertTrue(new File(file, "inside").mkdirs());
        shadowOf(screen).clickMenuItem(R.id.delete);
        host.waitUntil(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
        assertTrue(cache.isDownloaded(a));
        assertEquals(screen.getString(R.string.error_message, screen.getString(R.string.unable_to_delete_file, file.getPath())),
                text(screen, R.id.status_text));
    }

    /** Already in cache: download of a downloaded item whose file exists fetches nothing; with its file gone it downloads anew */
    @Test
    public void alreadyInCacheUnlessTheFileIsGone() throws IOException {
        Podcast26852_Episode screen = open(0);
        File file = downloaded(a);
        shadowOf(screen).clickMenuItem(R.id.download);
        host.idle();
        // The ALREADY_IN_CACHE broadcast carries the existing path in extra.TO_PATH, and no
        // DOWNLOADING broadcast is sent.
        assertEquals(file.getPath(), sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertEquals(DOWNLOADED, cache.getStatus(a));
        assertEquals("Downloaded", text(screen, R.id.status_text));

        // With the file gone but the item still flagged as downloaded, the next download fetches
        // the file again.
        file.delete();
        shadowOf(screen).clickMenuItem(R.id.download);
        host.waitUntil(() -> file.exists() && cache.getStatus(a) == DOWNLOADED);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    /** Errors: a refused text/html answer, an HTTP error and a cut transfer leave no file and the item in ERROR */
    @Test
    public void failedDownloadsLeaveNoFile() {
        Podcast26852_Episode screen = open(2);
        for (int track = 2; track < 5; track++) {
            String uri = server.url(PATHS[track]);
            // newIntent moves the same screen to the next track instead of opening another
            // activity. The loop covers tracks 2, 3 and 4.
            episode.newIntent(new Intent().putExtra("TRACK_INDEX", track));
            shadowOf(screen).clickMenuItem(R.id.download);
            host.waitUntil(() -> cache.getStatus(uri) == ERROR);
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(cache.isDownloaded(uri));
            // Idles so the label update that follows the ERROR status is applied before it is
            // read.
            host.idle();
            assertTrue(text(screen, R.id.status_text).startsWith("Error: "));
        }
        // Errors arrive in loop order: index 0 is the HTML answer, 1 is the 404. The cut
        // transfer's message is not checked.
        List<Intent> errors = sent("FileDownloader.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(shown.contains(screen.getString(R.string.error_message, "Unacceptable content-type.")));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
    }

    /** Keep the cache across runs: saved on stop and on destroy, loaded by a new run; another file is loaded after saving this one */
    @Test
    public void cacheIsKeptAcrossRuns() throws Exception {
        open(0);
        // Stores position 65000 with PAUSED. The first save, on stop, records that value. The
        // position is then set to 70000 before the second save, so reading 70000 in the new run
        // shows the later save is the one loaded.
        cache.setStatusAt(a, 65000, PAUSED);
        File file = downloaded(slow);
        episode.pause().stop();
        host.waitUntil(() -> sent("AudioCacheSaver.broadcast.SAVED").size() == 1);
        cache.setPosition(a, 70000);
        episode.destroy();
        // Calls the service's onDestroy directly to trigger the second save.
        cache.onDestroy();
        host.waitUntil(() -> sent("AudioCacheSaver.broadcast.SAVED").size() == 2);

        // A new Host and cache act as the next app run. The list screen's rows then show the
        // loaded statuses.
        newRun();
        ActivityController<Podcast26852> list = launchList();
        host.waitUntil(() -> "Paused".equals(row(list, 0)) && "Downloaded".equals(row(list, 1)));
        assertEquals(70000, cache.getPosition(a));
        assertTrue(cache.isDownloaded(slow));
        assertEquals(file.getPath(), cache.getPath(slow));

        cache.setPosition(a, 80000);
        // Switching to other.dat loads a different cache, where a has status NONE. Requesting
        // CACHE again brings back 80000, a value set only before the switch, so the switch saved
        // the current file first.
        cache.request("other.dat");
        host.waitUntil(() -> cache.getStatus(a) == NONE);
        cache.request(CACHE);
        host.waitUntil(() -> cache.getPosition(a) == 80000);
        assertTrue(app.getFileStreamPath("other.dat").exists());

        Podcast26852_Episode screen = open(0);
        assertEquals(80000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // 80000 ms is 80 s, shown as 1:20.
        assertEquals("1:20", text(screen, R.id.time_current));
        // a is not downloaded in this run, so the player opens the URL and needs media info for
        // it. Its length is 600000 ms, matching the feed's 600 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(600000, 0));
        screen.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        host.waitUntil(player::isPlaying);
        // Playback resumes at the saved position: 80000 / 1000 = 80 seconds.
        assertEquals(80, player.getPosition() / 1000);
    }

    /** STATUS_CHANGE updates the episode screen's label; the list's cache sync unmarks a download whose file is gone */
    @Test
    public void statusChangeShowsOnTheEpisodeAndSyncDropsMissingFiles() throws Exception {
        ActivityController<Podcast26852> list = launchList();
        Podcast26852_Episode screen = open(0);
        cache.setStatus(a, PAUSED);
        host.idle();
        assertEquals("Paused", text(screen, R.id.status_text));

        // The path is recorded and flagged as downloaded, but no file is written. Cycling the list
        // through pause, stop, restart, start and resume runs its cache sync, which unmarks the
        // missing download.
        cache.setPath(slow, cache.createPath(slow));
        cache.setDownloaded(slow, true);
        list.pause().stop().restart().start().resume();
        host.waitUntil(() -> !cache.isDownloaded(slow));
    }
}
