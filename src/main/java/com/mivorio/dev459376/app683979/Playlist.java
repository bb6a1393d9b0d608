/*
 * Holds a podcast's episodes as AudioItems, with a current index and the shuffle and repeat rules
 * that AudioService follows when moving between tracks. Builder assembles the items from the app's
 * parallel track arrays. For feed entries it fetches and parses RSS, and another thread can cancel
 * it through its volatile state; build gives null after a failure or a cancel. Storage writes a
 * built playlist as JSON and, when loading, refills a Builder, from which the package-private
 * constructor makes the playlist. The playlist takes the builder's item list as it is. After
 * construction, only the current index, the two modes and the mirrored player state change.
 */
package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's episodes in play order, with the current track and the shuffle and repeat modes.
 */
public class Playlist {

    public enum Ordering { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the track came to its end */
    public enum Advance { MANUAL, AUTO }

    /**
     * Built with a null path and name, so id, path and folder are "" and there are no items. It is
     * one shared instance, so its current index and modes are shared by every caller of empty().
     */
    private static final Playlist EMPTY = new Builder(null, null).build();
    /**
     * One generator shared by every playlist, for shuffle picks.
     */
    private static final Random random = new Random();

    /** The playlist's path, which names it */
    public final String id;
    public final String name;
    public final String path;
    /** The asset folder: the first part of the path */
    public final String folder;
    public final String description;
    public final String imageUrl;
    public final String link;
    public final int flags;
    public final String detailClassName;
    public final Ordering ordering;
    public final long created;
    /**
     * Copied from the builder's timestamp: when the items were loaded, or the stored "updated"
     * value.
     */
    public final long updated;
    public final List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Mirrored by AudioService.setState and setPlaylist.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex, next and previous keep it either -1 or a valid
     * index.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.path != null ? builder.path : "";
        name = builder.name;
        path = id;
        // The text before the first '/': "shows/daily" gives "shows", and a path with no slash
        // gives "".
        folder = id.indexOf('/') != -1 ? id.substring(0, id.indexOf('/')) : "";
        description = builder.description;
        imageUrl = builder.imageUrl;
        link = builder.link;
        flags = builder.flags;
        detailClassName = builder.detailClassName;
        ordering = builder.ordering;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        created = builder.created;
        updated = builder.timestamp;
        items = builder.items;
    }

    /** A playlist read back by a Storage */
    Playlist(Storage storage, Context context) {
        // Needs a Storage whose load has completed, since only load fills its builder.
        this(storage.builder);
    }

    public static Playlist empty() {
        return EMPTY;
    }

    /** True when the screen's track list names a feed, whose episodes come from expanding it */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Podcast26852_track_types)) {
            // One FEED entry in the track types array is enough.
            if (AudioItem.Type.FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        // Returns null out of range, whereas getUri returns "".
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A linear search that returns the first item with an equal uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track to -1 instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** True when the other is this playlist, maybe loaded again */
    public boolean isSame(Playlist other) {
        // Compares ids (paths) only, so two loads of the same path match even if their items
        // differ.
        return other != null && id.equals(other.id);
    }

    /**
     * Moves to the next track by the shuffle and repeat modes.
     * @return False when there is no next track
     */
    public boolean next(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // Only automatic advance honours ONE_TRACK: it returns true with the index unchanged, so
        // the track plays again.
        if (advance == Advance.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle never returns false, whatever the repeat mode. With a single item it falls to
        // the sequential rule.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws among the other tracks only. For example, with 5 items and current 2,
            // nextInt(4) gives 0 to 3, and the shift maps 2 to 3 and 3 to 4, so 2 can't be drawn
            // again. With no current track, any index can be drawn.
            int index = random.nextInt(currentIndex == -1 ? items.size() : items.size() - 1);
            currentIndex = currentIndex != -1 && index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // At the end, without ALL_TRACKS, the index stays on the last track.
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track, to the last one from the first when repeating all.
     * @return False when there is no previous track
     */
    public boolean previous() {
        // Ignores shuffle; with no current track and ALL_TRACKS, it goes to the last item.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    public static class Builder {

        public enum LoadState { PENDING, LOADING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loading loops.
         */
        public volatile LoadState state = LoadState.PENDING;
        public String path;
        public String name;
        public String description;
        public String imageUrl;
        public String link;
        public int flags;
        public String detailClassName;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The episodes; null once expanding has failed */
        public List<AudioItem> items = new ArrayList<>();
        /** When the items were loaded */
        public long timestamp;
        /**
         * The builder's creation time, unless Storage.load overwrites it.
         */
        long created = System.currentTimeMillis();

        public Builder(Context context) {
            // Names the playlist after the app's label and leaves the path null, so the playlist's
            // id becomes "".
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public Builder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * Adds a track list: a feed entry brings the feed's episodes, any other entry is one item.
         * A feed that can't be read or parsed leaves no items.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = LoadState.LOADING;
            try {
                // The arrays are read in parallel and need at least files.length entries each. A
                // type string that is not an AudioItem.Type name makes valueOf throw
                // IllegalArgumentException, which this method does not catch.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeed(files[i]);
                    } else {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        items.add(item.build());
                    }
                }
                // Also set when a cancel ended the loop early.
                timestamp = System.currentTimeMillis();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // null marks the failure for build, and the items already added are lost.
                items = null;
            }
            // Leaves CANCELLED in place rather than overwriting it with DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
            return this;
        }

        /** Reads an RSS 2.0 feed: the channel's description, image and link, and one item per enclosure */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                // Any status other than 200 fails the whole track list through addTracks' catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // names keep their prefix: itunes:duration
                // A null encoding lets the parser take the encoding from the stream itself.
                parser.setInput(connection.getInputStream(), null);
                // item is non-null while inside an <item>; parent is "image" while inside an
                // <image>.
                AudioItem.Builder item = null;
                String parent = null;
                // Checks for a cancel at each event; a cancelled build then returns null anyway.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // The order of these checks matters. Inside an item, the enclosure and the
                        // item's fields are taken first. itunes:image counts only at channel level
                        // and only before any other image URL is set. A later <image><url> still
                        // replaces it.
                        if ("item".equals(tag)) {
                            item = new AudioItem.Builder();
                        } else if ("image".equals(tag)) {
                            parent = tag;
                        } else if ("enclosure".equals(tag) && item != null) {
                            // A missing url attribute leaves uri null, and the item is then
                            // dropped at </item>.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && item == null && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (item != null) {
                            setItemField(item, tag, parser);
                        } else if ("description".equals(tag) && parent == null) {
                            // The parent check keeps the <description> and <link> children of
                            // <image> from overwriting the channel's own values.
                            description = parser.nextText().trim();
                        } else if ("link".equals(tag) && parent == null) {
                            link = parser.nextText().trim();
                        } else if ("url".equals(tag) && "image".equals(parent)) {
                            imageUrl = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            // An item with no enclosure URL is skipped.
                            if (item.uri != null) {
                                items.add(item.build());
                            }
                            item = null;
                        } else if ("image".equals(tag)) {
                            parent = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Unknown tags are ignored. nextText expects text-only content, so a field holding child
         * elements throws, and that fails the whole feed.
         */
        private static void setItemField(AudioItem.Builder item, String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(tag)) {
                item.pubDate = parser.nextText().trim();
            } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                item.author = parser.nextText().trim();
            } else if ("category".equals(tag)) {
                item.category = parser.nextText().trim();
            } else if ("itunes:duration".equals(tag)) {
                item.duration = parseDuration(parser.nextText().trim());
            }
        }

        /** Seconds from "[[h:]m:]s" */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Example: "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723, and "45:10" gives 2710.
                // Any part that is not a number, including an empty text, gives 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                seconds = 0;
            }
            return seconds;
        }

        public void cancel() {
            // May be called from another thread; addTracks and addFeed check for it on each step
            // and stop.
            state = LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** @return The playlist, or null when its items couldn't be loaded or loading was cancelled */
        public Playlist build() {
            // Also null after a cancel, even if every item was loaded.
            return items == null || isCancelled() ? null : new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON and loads it back, with the time it was saved.
     */
    public static class Storage {

        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * null until load runs; write does not set it.
         */
        public volatile State state;
        /** When the playlist was saved */
        public long timestamp;
        private Builder builder;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            // A missing file throws out of load before the try, with the state left at LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancel returns here with the builder untouched and the state left at
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Only id, items and timestamp are required. Shuffle, repeat and ordering are not
                // stored, so a loaded playlist gets the Builder's defaults: SEQUENTIAL, OFF,
                // MANUAL.
                builder = new Builder(json.getString("id"), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.link = json.optString("link", null);
                builder.flags = json.optInt("flags");
                builder.detailClassName = json.optString("detailClassName", null);
                builder.created = json.optLong("created");
                builder.timestamp = json.optLong("updated");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = object.getString("uri");
                    // An unknown type name throws IllegalArgumentException, which is caught below
                    // as a failed load.
                    item.type = AudioItem.Type.valueOf(object.getString("type"));
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.pubDate = object.optString("pubDate", null);
                    item.author = object.optString("author", null);
                    item.category = object.optString("category", null);
                    item.duration = object.optInt("duration");
                    builder.items.add(item.build());
                }
                // The time write ran, which is not the playlist's own updated time.
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Marks a malformed file as FAILED and wraps the error so callers see only an
                // IOException.
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                // Also runs on the cancel return above.
                in.close();
            }
        }

        /**
         * Needs the Storage(Playlist) constructor. Writes UTF-8 JSON without closing the stream,
         * which stays the caller's.
         */
        public void write(DataOutputStream os) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                // org.json's put removes the key when the value is null, so null fields are left
                // out and load's optString null fallback restores them.
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("flags", playlist.flags);
                json.put("detailClassName", playlist.detailClassName);
                json.put("created", playlist.created);
                json.put("updated", playlist.updated);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    // Unlike the text fields, the type has to be non-null here, since name() is
                    // called on it.
                    object.put("type", item.type.name());
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("pubDate", item.pubDate);
                    object.put("author", item.author);
                    object.put("category", item.category);
                    object.put("duration", item.duration);
                    array.put(object);
                }
                json.put("items", array);
                os.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
