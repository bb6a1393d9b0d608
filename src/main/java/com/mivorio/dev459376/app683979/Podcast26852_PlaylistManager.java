/*
 * An IntentService that loads, expands and saves one playlist held in a static field, and reports
 * each outcome as a broadcast. LOAD, EXPAND and SAVE intents run one at a time on the worker
 * thread in onHandleIntent. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * can flag and stop a job that is already running. Each step records its PlaylistStatus both in a
 * volatile field and in private SharedPreferences, and the static query methods read only the
 * stored copy.
 */
package com.mivorio.dev459376.app683979;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26852_PlaylistManager extends IntentService {

    /**
     * Outlives any one service instance; it is set after a successful load or expansion and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread writes its state in onStartCommand and onDestroy while the
     * worker thread loads or saves with it; each load and each save replaces it.
     */
    private volatile Playlist.Storage loader;
    /**
     * The builder of the running or most recent expansion, which the main thread may cancel.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set only by CANCEL and never reset in this instance, so any later LOAD or EXPAND this
     * instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast26852_PlaylistManager() {
        super("Podcast26852_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets CANCEL reach a job the
        // worker is still running; the intent is still passed to super, so it is queued too and
        // then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any load or expansion still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads filename through a new Storage and returns a Playlist only when the load finished
     * without being cancelled, did not fail, and its stored timestamp is fresh enough. Otherwise
     * it returns null, and any status it set (STALE, NOT_FOUND or ERROR_LOADING) is what the
     * caller puts into PLAYLIST_NOT_LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxFreshAge) {
        Playlist playlist = null;
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                final long started = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                    // Age of the saved data at the moment loading began. Example: started 10,000
                    // and timestamp 4,000 give 6,000, which is fresh under the default one-day
                    // limit of 86,400,000.
                    final long loadedAge = started - loader.timestamp;
                    // A maxFreshAge of 0 or less accepts any age; a negative age, from a timestamp
                    // later than started, counts as stale.
                    if (maxFreshAge <= 0 || (loadedAge >= 0 && loadedAge <= maxFreshAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // a running load is cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.Storage.State.LOADING || loader.state == Playlist.Storage.State.SAVING) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Only an expansion that is pending or running is cancelled; a finished builder is
            // left alone.
            if (expander.state == Playlist.Builder.LoadState.PENDING || expander.state == Playlist.Builder.LoadState.LOADING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent statusIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME");
                // Without this extra, data older than one day counts as stale.
                final long maxFreshAge = intent.getLongExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxFreshAge);
                    // Checked after loading returns, because a CANCEL from the main thread may
                    // arrive mid-load; a cancel wins over any result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // send PLAYLIST_LOADED passing a filename
                            if (playlist != null) {
                                statusIntent = new Intent();
                                statusIntent.setAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist find the new playlist.
                                currentPlaylist = playlist;
                                statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(statusIntent);
                            }
                        } else {
                            // send PLAYLIST_NOT_LOADED passing a failure status
                            statusIntent = new Intent();
                            statusIntent.setAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.STATUS", status.name());
                            statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Podcast26852_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra set and a filename other than ""; a null filename
                    // still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist newPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Local copy of the volatile field, so every use below sees the
                                // same builder even if the field is replaced.
                                final Playlist.Builder builder = expander;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                builder.flags = playlist.flags;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // A builder cancelled from the main thread is reported as cancelled even when
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            statusIntent = new Intent();
                            statusIntent.setAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(statusIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers may see the new playlist
                        // before it is written to disk.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME");
                // Writes whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The in-memory copy is set first for onDestroy and the broadcasts. commit writes
     * synchronously, so getStatus in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast with the current status and only those identifiers that are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(statusIntent);
    }

    /**
     * Writes playlist through a new Storage into the app's private file filename, replacing any
     * earlier file, then broadcasts PLAYLIST_SAVED or ERROR. Status stays SAVING while writing,
     * which onDestroy checks to leave the write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                loader.state = Playlist.Storage.State.SAVING;
                DataOutputStream os = null;
                try {
                    try {
                        os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(os);
                        loader.state = Playlist.Storage.State.DONE;
                    } catch (IOException e) {
                        // Marks the storage as failed before the outer handler reports the error.
                        loader.state = Playlist.Storage.State.FAILED;
                        throw e;
                    } finally {
                        if (os != null) {
                            // Flush and close run even after a failed write; close sits in its own
                            // finally so it still runs if flush throws, and an exception from
                            // either also reaches the outer catch.
                            try {
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }
                    // Reached only when writing, flushing and closing all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    // send PLAYLIST_SAVED passing a filename
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(statusIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Parses the stored status name, or returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** True when the manager is loading or expanding the playlist: a broadcast will bring it */
    static boolean hasPlaylist(ContextWrapper context) {
        return isLoadingOrExpanding(context);
    }

    static boolean isSaving(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.SAVING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
