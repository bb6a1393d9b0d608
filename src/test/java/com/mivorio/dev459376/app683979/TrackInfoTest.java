/*
 * Tests the track info dialog opened from a row's long-press menu, on a playlist of one asset, one
 * remote and one live stream episode. setUp saves that playlist through the playlist manager
 * service, builds the list screen and waits for its three rows. select opens the dialog, shown
 * waits for the screen's showingTrackInfo flag, and row reads a dialog field, or null when the
 * field is hidden. The stream's status page comes from TestServer on a free port, so the stream's
 * URI is taken from the server.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * remoteEpisode registers this episode's tags with the shadow metadata retriever under this
     * URI.
     */
    private static final String REMOTE = "http://127.0.0.1:1/episode.mp3";
    private TestServer server;
    private Host host;
    private Podcast26852 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which server.url then reads back.
        server = new TestServer(0);
        host = new Host();
        Playlist.Builder list = new Playlist.Builder("Podcast26852/list", "Podcast");
        add(list, "chime.mp3", AudioItem.Type.ASSET, "Chime");
        add(list, REMOTE, AudioItem.Type.REMOTE, "Remote");
        add(list, server.url("/live"), AudioItem.Type.STREAM, "Live");
        Podcast26852_PlaylistManager.setCurrentPlaylist(list.build());
        Application app = RuntimeEnvironment.getApplication();
        String p = "com.mivorio.dev459376.app683979.";
        // The save runs before the list screen is built, and the screen then waits for the
        // playlist's three rows.
        app.startService(new Intent(p + "Podcast26852.PlaylistManager.action.SAVE", null, app, Podcast26852_PlaylistManager.class)
                .putExtra(p + "PlaylistManager.extra.FILENAME", "Podcast26852_playlist.json"));
        host.idle();
        screen = Robolectric.buildActivity(Podcast26852.class).setup().get();
        host.waitUntil(() -> screen.recyclerView.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
        Podcast26852_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void add(Playlist.Builder list, String uri, AudioItem.Type type, String title) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.type = type;
        item.title = title;
        item.description = title + " notes";
        list.items.add(item.build());
    }

    /** Long-presses a row and picks its track info choice */
    private void select(int index) {
        assertTrue(screen.recyclerView.getChildAt(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter choices = menu.getListView().getAdapter();
        int choice = 0;
        // Looks for the first menu item in group 6; the loop has no bound, so it relies on that
        // choice being present.
        while (((MenuItem) choices.getItem(choice)).getGroupId() != 6) {
            choice++;
        }
        shadowOf(menu).clickOnItem(choice);
    }

    private Dialog shown() {
        host.waitUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String row(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden rows read as null, so assertNull checks that a row is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // An asset episode's tags are read from its asset file; no tags hide the rows
    @Test
    public void assetEpisode() {
        select(0);
        // The choice is expected to leave an AssetInfoTask in the screen's infoTask field.
        assertTrue(screen.infoTask instanceof AssetInfoTask);
        Dialog dialog = shown();
        assertEquals("Chime", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.year_text));
        assertEquals("Chime notes", row(dialog, R.id.description_text));
    }

    // A remote episode's tags fill the artist, album and year rows
    @Test
    public void remoteEpisode() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mia Vorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Apps");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        select(1);
        Dialog dialog = shown();
        assertEquals("Mia Vorio", row(dialog, R.id.artist_text));
        assertEquals("Apps", row(dialog, R.id.album_text));
        assertEquals("2026", row(dialog, R.id.year_text));
        // The Shoutcast row stays hidden for an episode that is not a stream.
        assertNull(row(dialog, R.id.shoutcast_text));
    }

    // A live stream's Shoutcast status page gives the song and the stream's status rows
    @Test
    public void liveStream() {
        // The expected rows read the fields in order: 12 listeners, 1 online, 40 peak, 100 max, 30
        // unique, 128 kbps, and everything after the sixth comma, its comma included, as the song.
        serve("12,1,40,100,30,128,Song, with comma");
        select(2);
        Dialog dialog = shown();
        String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "Song, with comma", row(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (30 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), row(dialog, R.id.shoutcast_text));
    }

    // An unreadable status page is remembered, the dialog still shows, and asking again skips the page
    @Test
    public void unreadableStatusPage() {
        serve("not a status");
        select(2);
        Dialog dialog = shown();
        // The stream URL whose status page failed is remembered in lastBadHtml.
        assertEquals(server.url("/live"), screen.lastBadHtml);
        assertEquals("Live", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(screen.showingTrackInfo);
        select(2);
        // With the URL remembered, the second request starts no task and the dialog shows the
        // stored notes at once.
        assertNull(screen.infoTask);
        assertEquals("Live notes", row(shown(), R.id.description_text));
    }

    private void serve(String body) {
        // The stream's status page is served at /7.html on the same server as /live.
        server.serve("/7.html", 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
