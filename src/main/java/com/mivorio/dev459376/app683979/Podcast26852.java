package com.mivorio.dev459376.app683979;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast26852 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
     * (groups 12 and 11) for remote tracks.
     */
    private static boolean downloadEnabled = false;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentNavHelper parentChecker = new MivorioActivity.ParentNavHelper();
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; callers check it for null
     * because playback calls may arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound becomes true once cacheConnection connects, while cacheBindRequested is set just
     * before bindService; onStop unbinds when either is set, so a bind still in flight is also
     * released, and then resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started CacheSyncTask so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the track-info dialog; captured while the dialog is showing,
     * restored in onCreate, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * The six track-info strings are written by fillTrackInfo, shown by onPrepareDialog for dialog
     * 2 and carried through instance state; a null or empty value hides the matching section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched behind the progress dialog; saved under "GettingTrackInfo"
     * so onCreate can tell a fetch was in progress, and cleared when the info is shown, the asset
     * cannot be opened or the wait is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a track uri by isNewBadHtml to decide whether a live stream's metadata is
     * fetched; saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service; onRestart reloads or
     * re-expands it and onStop saves it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the audio service are ready starts
     * track 0; audioConnection and refreshAdapter clear it after acting.
     */
    private boolean actionPending;
    /**
     * Set when an instance is retained across a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshPending is true so the spinner helpers have an
     * item to swap the action view on.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean progressPending;
    /**
     * Whether the refresh entry belongs in the options menu; it follows playlistExpandable on a
     * fresh start and is restored from instance state otherwise.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and onCreate
     * passes a max age of 0 to loadPlaylist when it was set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache listener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppInfo.resolve, and the
     * share fallbacks pass it to AppInfo.getName.
     */
    int swatchColor = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index parked while the
     * permission flow runs; -1 in either means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingId = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text of the visible toast
     * instead of stacking new ones.
     */
    private Toast toast = null;
    private int lastWidthFlag = -536870913;
    private int lastHeightFlag = -536870913;
    /**
     * Same pairing as the cache flags: serviceBindRequested is set before bindService in
     * startAudioService or playTrack, serviceBound once the connection arrives, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flips on each blinkTimer run; it starts false, so the first run hides the time view and the
     * second shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 means no default display was available.
     */
    private int displayRotation = -1;
    /**
     * Connection to the audio service; when the bind completes it reconciles the player's playlist
     * with this screen's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service instance through serviceRef, so later calls go
            // straight to its methods instead of through intents.
            LocalBinder binder = (LocalBinder) service;
            Podcast26852.this.audioService = (AudioService) binder.serviceRef.get();
            Podcast26852.this.serviceBound = true;
            if (Podcast26852.this.playlist != null && Podcast26852.this.audioService != null) {
                Playlist currentPlaylist = Podcast26852.this.audioService.getPlaylist();
                // A player with no playlist or an empty one receives this screen's playlist; a
                // player already running a different playlist is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Podcast26852.this.audioService.setPlaylist(Podcast26852.this.playlist);
                    Podcast26852.this.audioService.playerType = 2;
                    Podcast26852.this.audioService.setUseCache(true);
                } else if (Podcast26852.this.playlist.isSame(currentPlaylist)) {
                    // When both hold the same playlist, the service's instance is adopted so the
                    // list and the player share one current index and state, and the adapter is
                    // pointed at it.
                    Podcast26852.this.playlist = currentPlaylist;
                    Podcast26852.this.audioService.playerType = 2;
                    Podcast26852.this.audioService.setUseCache(true);
                    AudioListAdapter adapter = (AudioListAdapter) Podcast26852.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.updatePlaylist(currentPlaylist);
                    }
                }
                // Cache statuses depend on which track the player holds, so a sync runs once the
                // player is known; a pending autoplay of track 0 also waits for this point.
                Podcast26852.this.startCacheSync();
                if (Podcast26852.this.actionPending) {
                    Podcast26852.this.playTrack(0);
                    Podcast26852.this.actionPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track entry now that the service is known.
            Podcast26852.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            Podcast26852.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once bound it asks for this screen's cache file, enables
     * cache use in the player when fitting, and hands the service to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            Podcast26852.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Podcast26852.this.cacheBound = true;
            // The LOADED broadcast handler matches on this same file name and resyncs when it
            // arrives.
            Podcast26852.this.cacheService.request("Podcast26852_cache.dat");
            // Cache use is switched on only when the player is running this same playlist.
            if (Podcast26852.this.audioService != null && Podcast26852.this.playlist != null
                    && Podcast26852.this.playlist.isSame(Podcast26852.this.audioService.getPlaylist())) {
                Podcast26852.this.audioService.setUseCache(true);
            }
            AudioListAdapter adapter = (AudioListAdapter) Podcast26852.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(Podcast26852.this.cacheService);
            }
            Podcast26852.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast26852.this.cacheBound = false;
            // The adapter loses the cache too, so rows stop querying a service that has gone away.
            Podcast26852.this.listener = null;
            AudioListAdapter adapter = (AudioListAdapter) Podcast26852.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    /**
     * Each run toggles the current-time label between visible and invisible to make it blink;
     * nothing happens while the view has not been looked up.
     */
    private DelayedRunner blinkTimer = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (Podcast26852.this.currentTimeView != null) {
                if (Podcast26852.this.blinkOn) {
                    Podcast26852.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast26852.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast26852.this.blinkOn = !Podcast26852.this.blinkOn;
            }
        }
    });
    /**
     * Mirrors the player position on the seek bar and time label and reposts itself every 1000 ms
     * while the player is playing; a paused player, a null seek bar (onStop clears it) or a null
     * service ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast26852.this.audioService != null && Podcast26852.this.seekBar != null) {
                int currentPosition = Podcast26852.this.audioService.getPosition();
                // A position of -1 is treated as none, and the label then shows "0:00".
                if (currentPosition != -1) {
                    Podcast26852.this.seekBar.setProgress(currentPosition);
                    Podcast26852.this.setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                } else {
                    Podcast26852.this.seekBar.setProgress(currentPosition);
                    Podcast26852.this.setCurrentTimeText("0:00");
                }
                if (Podcast26852.this.audioService.isPlaying()) {
                    Podcast26852.this.seekBar.postDelayed(Podcast26852.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Opens the episode detail screen for a tapped row after an interstitial ad has had its turn.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26852_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the task by finishing those above it,
            // so repeated taps do not stack detail screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // Only the index travels in the intent; the playlist is published through the
            // manager's static slot for the detail screen.
            Podcast26852_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's group id names the action for
     * onContextItemSelected and its item id carries the position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Starts true and is cleared unless the player holds this playlist and this row is its
        // current track.
        boolean isPlaying = true;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Playback and cache entries need the cache service; without it the menu offers only
            // track info and share.
            if (this.cacheService != null) {
                // This branch covers remote tracks not yet on the device; the else branch covers
                // local or already downloaded ones.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.Status cacheStatus;
                        // Download is offered unless the track is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; for example a STREAMING track gets plain download (12) but
                        // not download-and-play (11), which the next check filters out.
                        boolean shouldDownloadAndPlay = this.cacheService != null
                                && (cacheStatus = this.cacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
                                && cacheStatus != CacheItem.Status.DOWNLOADING
                                && cacheStatus != CacheItem.Status.DOWNLOADED
                                && cacheStatus != CacheItem.Status.PLAYING;
                        if (shouldDownloadAndPlay) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the status is DOWNLOADING.
                    boolean shouldCancelDownload = this.cacheService != null
                            && this.cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING;
                    if (shouldCancelDownload) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.Status streamStatus;
                    // Streaming is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING, so a QUEUED, PAUSED or STOPPED track still gets it.
                    boolean shouldStream = this.cacheService != null
                            && (streamStatus = this.cacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING;
                    if (shouldStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean onCurPlaylist = this.audioService != null
                            && this.playlist.isSame(this.audioService.getPlaylist());
                    if (!onCurPlaylist || !this.playlist.isCurrent(position)) {
                        isPlaying = false;
                    }
                    // For remote rows the player itself decides: pause needs it to be playing,
                    // stop needs playing or paused, and rewind needs a position above 0.
                    if (isPlaying && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(item.uri) > 0) {
                        // A row that is not current can still be rewound when the cache remembers
                        // a resume position above 0 for its uri.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean onCurPlaylist = this.audioService != null
                            && this.playlist.isSame(this.audioService.getPlaylist());
                    if (!onCurPlaylist || !this.playlist.isCurrent(position)) {
                        isPlaying = false;
                    }
                    // Local and downloaded rows read the state stored on the playlist rather than
                    // asking the player.
                    AudioService.State playerState = this.playlist.playerState;
                    // Play is hidden only when this row is current and its state is Playing; for
                    // example a current row that is Paused still gets play.
                    if (!isPlaying || playerState != AudioService.State.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        // Preparing counts as playing for pause, and stop is offered for any state
                        // other than Stopped.
                        if (playerState == AudioService.State.Playing
                                || playerState == AudioService.State.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.State.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete targets the downloaded copy, so it needs isDownloaded to be true.
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info and share are added for any valid position, whether or not the cache
            // service is bound.
            menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics hooks return fixed values; the title comes from resources.
        return getString(R.string.Podcast26852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the static helper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission; the
        // grant is re-read with canWriteSettings rather than taken from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A parked ringtone request continues to the storage-permission step; without the
                // grant it is discarded.
                if (this.pendingGroup != -1 && this.pendingId != -1) {
                    ensureStoragePermission(this.pendingGroup, this.pendingId);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the repeat indicator.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service, then sends the play action
                    // with the current index (0 without a playlist) through startService.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    action.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    action.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                    startService(action);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it runs this playlist; otherwise only
                // the local cursor moves and the rows redraw to show the new current track.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from the row menu; the group id selects the action and the item id is
     * the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one flow: with write-settings access
                    // the storage check runs now, otherwise the request is parked and the user is
                    // sent to the system settings screen.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // Share builds text from the selected track and falls back to a
                        // listening-to line with the app name when that text is empty.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.get(itemId);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getName(this, this.swatchColor))
                                        : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.get(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // The item is parked and the progress dialog shown; onPrepareDialog
                            // for dialog 3 starts the fetch.
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.get(itemId);
                        // Live streams and non-remote items are skipped, since only remote files
                        // can be downloaded.
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            // With the cache bound the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the uri and AUTOPLAY true,
                            // so the finished download begins playing.
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent action = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", downloadItem.uri);
                                action.putExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", true);
                                startService(action);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.get(itemId);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                // Same as group 11 but with autoplay off, so the track is only
                                // stored.
                                this.cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent action = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", downloadItem.uri);
                                action.putExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", false);
                                startService(action);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.get(itemId);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Stream (14) and play (15) both call playTrack, which turns on cache use in the
                // player.
                case 14:
                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the player's current track in
                    // this playlist; other rows are ignored.
                    if (this.audioService != null && this.playlist != null) {
                        boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlaying = onCurPlaylist && this.playlist.isCurrent(itemId);
                        if (isPlaying) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlaying = onCurPlaylist && this.playlist.isCurrent(itemId);
                        if (isPlaying) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Rewind on the current track seeks the player to 0 and clears the cached resume
                // position; on another row it clears only the cached position, which playTrack
                // would otherwise pass as SEEK_TO.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlaying = onCurPlaylist && this.playlist.isCurrent(itemId);
                        boolean refreshNeeded = false;
                        if (isPlaying) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                            refreshNeeded = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            refreshNeeded = true;
                        }
                        // Rows redraw so the reset position shows.
                        if (refreshNeeded) {
                            RecyclerView.Adapter cacheAdapter = this.recyclerView.getAdapter();
                            if (cacheAdapter != null) {
                                cacheAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.get(itemId);
                        if (deleteItem != null) {
                            // Without a bound cache the delete goes through a DELETE intent that
                            // starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.deleteDownload(deleteItem.uri);
                            } else {
                                Intent action = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", deleteItem.uri);
                                startService(action);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and its answer is returned instead of
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved state and decides where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showDialog = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26852_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 is the unresolved marker.
        if (this.swatchColor == -1) {
            this.swatchColor = AppInfo.resolve(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog counts as open when a fetch was pending at save time; otherwise the saved
            // info-dialog flag decides.
            showDialog = this.pendingItem != null ? true : this.showingTrackInfo;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.actionPending = false;
        // With no playlist held by the manager, expandable playlists are loaded from the saved
        // JSON through the service, while fixed ones are built right here from resources.
        if (!Podcast26852_PlaylistManager.hasPlaylist(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // A max age of one day is passed, or 0 when an info dialog was open or pending.
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo) {
                    if (!showDialog) {
                        maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                    }
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast26852/podcast_playlist_683979_459376_26852";
                builder.state = Playlist.Builder.LoadState.LOADING;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Podcast26852_track_files);
                String[] titles = res.getStringArray(R.array.Podcast26852_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast26852_track_descriptions);
                String[] options = res.getStringArray(R.array.Podcast26852_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.LoadState.LOADING;
                // A cancelled load leaves the timestamp and state untouched.
                loadItems:
                {
                    // The four arrays are parallel, one entry per track, so all must exist with
                    // equal length; for example 3 files and 2 descriptions leave items null while
                    // the state still ends DONE.
                    if (fileNames != null && titles != null && descriptions != null && options != null && fileNames.length == titles.length && fileNames.length == descriptions.length && fileNames.length == options.length) {
                        builder.items = new ArrayList<>(fileNames.length);
                        int n = fileNames.length;
                        for (int i = 0; i < n; i++) {
                            if (builder.state == Playlist.Builder.LoadState.CANCELLED) {
                                break loadItems;
                            }
                            String fileName = fileNames[i];
                            // Enum.valueOf throws IllegalArgumentException for a type string that
                            // names no AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(options[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = fileName;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.LoadState.DONE;
                }
                builder.ordering = Playlist.Ordering.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "com.mivorio.dev459376.app683979.Podcast26852_Episode";
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // When the manager already holds a playlist, expandability is recomputed only on a
            // fresh start; after recreation the restored flags stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshPending = this.playlistExpandable;
            }
            // An expansion still running shows the spinner, or queues it through progressPending
            // if the menu is not built yet.
            if (Podcast26852_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown
     * while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo so the dialog is not treated as open
                // after recreation.
                dialog = builder.setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast26852.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast26852.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait interrupts the fetch and removes dialog 3 so a later
                        // showDialog(3) builds a fresh one; with no task running nothing more
                        // happens.
                        if (Podcast26852.this.infoTask != null) {
                            Podcast26852.this.infoTask.cancel(true);
                            Podcast26852.this.infoTask = null;
                            Podcast26852.this.pendingItem = null;
                            Podcast26852.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and decides which optional entries stay.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is forced into the toolbar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only while refreshPending is set; a spinner requested earlier is started
        // now that the item exists.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload, passing the inflater along.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the running fetch, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar actions; a case that leaves optionHandled false falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionHandled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                optionHandled = true;
                break;
            case R.id.share:
                String text = "";
                // Without a current track in the player, the text comes from this playlist's
                // current item; otherwise from the player's now-playing text plus the item uri.
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The player's no-track placeholder is excluded; for example text "Ep 5" and
                    // uri "ep5.mp3" give the listening-to line for "Ep 5" followed by " ep5.mp3".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                // An empty result falls back to a listening-to line naming the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, this.swatchColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                optionHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                optionHandled = true;
                break;
            case R.id.refresh:
                // Scroll position and playback snapshot are saved before the expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                optionHandled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                // Opens the current track only when the player runs this playlist and has a
                // current index; otherwise a toast explains, and the item counts as handled either
                // way.
                if (this.playlist != null && this.audioService != null) {
                    boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    int position = this.playlist.getCurrentIndex();
                    if (!onCurPlaylist || position == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast26852_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast26852_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                optionHandled = true;
                break;
            default:
                break;
        }
        // The superclass runs only when no case handled the item.
        return optionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback snapshot are written on every pause, so they are on disk
        // before the screen may be killed.
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or for dialog 3 starts the background fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) has a heading, a
            // divider line and a text view; empty text hides all three, otherwise they are shown
            // and the text filled in.
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleView = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the no-title string instead.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackTitle);
                    }
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the pending layout pass, when
                            // the description's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast26852.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch server metadata when isNewBadHtml accepts the uri; otherwise
                // info is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Bundled assets are read through a file descriptor; the playlist folder, when
                    // set, prefixes the path, so folder "audio" and uri "ep1.mp3" open
                    // "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;
                        try {
                            String path = item.uri;
                            String assetFolder = this.playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // plain info without metadata.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowPlainTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Other tracks are fetched by uri in the background.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no pending item an error is posted rather than leaving the progress dialog
                // waiting.
                this.handler.post(new ShowTrackInfoError(this));
            }
        }
    }

    /**
     * The go-to-current-track entry is visible only when the player runs this playlist and has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (this.playlist == null || this.audioService == null) {
                gotoItem.setVisible(false);
            } else {
                boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                int position = this.playlist.getCurrentIndex();
                gotoItem.setVisible(onCurPlaylist && position != -1);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the group passed by ensureStoragePermission, so 1, 2 and 3 map back to
     * ringtone, notification and alarm; pendingId supplies the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is dropped whatever the outcome, including for codes handled by the
        // superclass.
        this.pendingGroup = -1;
        this.pendingId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an EXPANDED status re-expands, SAVED
        // reloads with a one-day max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast26852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained through a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and status fields under the keys onCreate reads back; the keys must
     * stay identical in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // absent and onCreate restores 0.
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded so a second
     * onStart before onStop does not repeat it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Default play mode is reread on every start to pick up preference changes.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // BIND_AUTO_CREATE creates the cache service if it is not running; the START action
            // goes along in the bind intent.
            Intent action = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(action, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts drive row redraws, autoplay after downloads, delete toasts, resync
        // after the cache file loads, and error toasts.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, filter);
            }
        }
        // Player broadcasts update the rows, seek bar and status text.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app683979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app683979.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app683979.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app683979.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app683979.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev459376.app683979.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Playlist-manager broadcasts deliver loaded or expanded playlists and expansion errors.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart, first saving an expandable playlist unless the manager is already saving
     * one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast26852_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The adapter drops the cache before the unbind so rows stop calling into it.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again; the null seek bar also stops
        // progressUpdater.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        // -1 means no foreground colour was found, so the previous one is kept.
        if (foregroundColor != -1) {
            this.toolbarColor = foregroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with files on storage and with the player's state on a background
     * thread, reading the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (Podcast26852.this.playlist != null && Podcast26852.this.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A file counts as present only when external storage is mounted, read-only
                // included, so with storage unavailable each downloaded entry the loop reaches is
                // marked not downloaded.
                boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = StorageUtils.canDownload();
                if (Podcast26852.this.audioService != null) {
                    boolean onCurPlaylist = Podcast26852.this.playlist.isSame(Podcast26852.this.audioService.getPlaylist());
                    // When the player runs another playlist, rows are compared against a
                    // placeholder item instead of its current track.
                    AudioItem playItem = onCurPlaylist ? Podcast26852.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast26852.this.playlist.size();
                    boolean itemsChanged = false;
                    // The loop checks isCancelled each step so onStop's cancel can end it between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextItem = Podcast26852.this.playlist.get(i);
                        if (nextItem != null) {
                            String trackName = nextItem.uri;
                            boolean onCurTrack = nextItem.isSameItem(playItem);
                            if (Podcast26852.this.cacheService.hasItem(trackName)) {
                                CacheItem cacheItem = Podcast26852.this.cacheService.getItem(trackName);
                                // A record marked downloaded whose file is missing is reset and
                                // the rows flagged for a redraw.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isExternalStorageAvailable && Podcast26852.this.cacheService != null && trackName != null && trackName.length() > 0 && new File(Podcast26852.this.cacheService.getPath(trackName)).exists();
                                    if (!fileExists) {
                                        Podcast26852.this.cacheService.setDownloaded(trackName, false);
                                        itemsChanged = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With downloading allowed, QUEUED remote tracks that are not live
                                // streams start downloading without autoplay.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (nextItem.isRemote() && !nextItem.type.isLiveStream()) {
                                        Podcast26852.this.cacheService.download(nextItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!onCurPlaylist || !onCurTrack)) {
                                    // A PLAYING or STREAMING record that is not the player's
                                    // current track in this playlist is reset to STOPPED.
                                    Podcast26852.this.cacheService.setStatus(trackName, CacheItem.Status.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's status is set from the player even if the cache
                            // held no record for it: STREAMING or PLAYING while playing, PAUSED
                            // when paused, unchanged otherwise.
                            if (onCurPlaylist && onCurTrack) {
                                if (Podcast26852.this.audioService.isPlaying()) {
                                    if (Podcast26852.this.audioService.isStreaming()) {
                                        Podcast26852.this.cacheService.setStatus(trackName, CacheItem.Status.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        Podcast26852.this.cacheService.setStatus(trackName, CacheItem.Status.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (Podcast26852.this.audioService.isPaused()) {
                                    Podcast26852.this.cacheService.setStatus(trackName, CacheItem.Status.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                    needUpdate = itemsChanged;
                } else {
                    // Without a player only the file-existence check runs.
                    int count = Podcast26852.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextItem = Podcast26852.this.playlist.get(i);
                        if (nextItem != null) {
                            String trackName = nextItem.uri;
                            if (Podcast26852.this.cacheService.hasItem(trackName) && Podcast26852.this.cacheService.getItem(trackName).downloaded) {
                                boolean fileExists = isExternalStorageAvailable && Podcast26852.this.cacheService != null && trackName != null && trackName.length() > 0 && new File(Podcast26852.this.cacheService.getPath(trackName)).exists();
                                if (!fileExists) {
                                    Podcast26852.this.cacheService.setDownloaded(trackName, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast26852.this.playlist != null) {
                AudioCacheService service = Podcast26852.this.cacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when the task finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && Podcast26852.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast26852.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev459376.app683979.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev459376.app683979.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean notifyService = true;
                // The player is updated only when it exists and holds either no playlist or the
                // one shown before this swap.
                if (Podcast26852.this.audioService == null
                        || Podcast26852.this.audioService.getPlaylist() != null && !Podcast26852.this.audioService.getPlaylist().isSame(Podcast26852.this.playlist)) {
                    notifyService = false;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentMode = Podcast26852.this.currentShuffleMode();
                Playlist newPlaylist = Podcast26852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast26852.this.playlist = newPlaylist;
                    // A newly loaded playlist starts with repeat off and the current shuffle mode.
                    Podcast26852.this.playlist.repeatMode = defaultRepeatMode;
                    Podcast26852.this.playlist.shuffleMode = currentMode;
                    // updateSavedPlaylist keeps the player's current track in the new list, then
                    // the list is redrawn and written back to the JSON file.
                    Podcast26852.this.updateSavedPlaylist(Podcast26852.this.playlist);
                    Podcast26852.this.refreshAdapter();
                    Podcast26852.this.savePlaylist();
                    if (notifyService) {
                        Podcast26852.this.audioService.setPlaylist(Podcast26852.this.playlist);
                        Podcast26852.this.audioService.playerType = 2;
                    }
                    Podcast26852.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is built again from resources.
                Podcast26852.this.expandPlaylist();
            } else if ("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean notifyService = true;
                if (Podcast26852.this.audioService == null
                        || Podcast26852.this.audioService.getPlaylist() != null && !Podcast26852.this.audioService.getPlaylist().isSame(Podcast26852.this.playlist)) {
                    notifyService = false;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentMode = Podcast26852.this.currentShuffleMode();
                Playlist newPlaylist = Podcast26852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast26852.this.playlist = newPlaylist;
                    Podcast26852.this.playlist.repeatMode = defaultRepeatMode;
                    Podcast26852.this.playlist.shuffleMode = currentMode;
                    // Same as a load but not saved here, since the expansion request already asked
                    // the service to save; the spinner stops afterwards.
                    Podcast26852.this.updateSavedPlaylist(Podcast26852.this.playlist);
                    Podcast26852.this.refreshAdapter();
                    if (notifyService) {
                        Podcast26852.this.audioService.setPlaylist(Podcast26852.this.playlist);
                        Podcast26852.this.audioService.playerType = 2;
                    }
                    Podcast26852.this.supportInvalidateOptionsMenu();
                }
                Podcast26852.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant; only ERROR_EXPANDING needs action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast26852.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects player broadcasts, but only while the player is running this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast26852.this.isServicePlayingPlaylist()) {
                if ("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev459376.app683979.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast26852.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev459376.app683979.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast26852.this.seekBar != null) {
                        // Position updates from the service move the seek bar and time label
                        // between progressUpdater ticks.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app683979.extra.SEEK_POSITION", 0);
                        Podcast26852.this.seekBar.setProgress(seekPosition);
                        Podcast26852.this.setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev459376.app683979.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Player errors replace the track title text and are kept in statusText
                        // for instance state.
                        Podcast26852.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast26852.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app683979.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download with AUTOPLAY set starts playing when its
                // uri is in this playlist; indexOf gives -1 otherwise.
                String trackName = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if (trackName != null && trackName.length() > 0) {
                    int foundIndex = -1;
                    if (Podcast26852.this.playlist != null) {
                        foundIndex = Podcast26852.this.playlist.indexOf(trackName);
                    }
                    if (foundIndex != -1 && intent.getBooleanExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", false)) {
                        if (Podcast26852.this.audioService != null) {
                            Podcast26852.this.audioService.setPlaylist(Podcast26852.this.playlist);
                            Podcast26852.this.audioService.playerType = 2;
                            Podcast26852.this.audioService.setUseCache(true);
                        }
                        // The play intent names AudioService directly, so it reaches the service
                        // even before the bind completes; startAudioService then requests a bind
                        // if none exists.
                        Intent playIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, Podcast26852.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", foundIndex);
                        playIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                        Podcast26852.this.startService(playIntent);
                        Podcast26852.this.startAudioService();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.DELETED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if (trackName != null && trackName.length() > 0 && Podcast26852.this.playlist != null
                        && Podcast26852.this.playlist.indexOf(trackName) != -1) {
                    Toast.makeText(Podcast26852.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FILENAME");
                // Only this screen's cache file triggers a resync and redraw.
                if (filename != null && filename.equals("Podcast26852_cache.dat")) {
                    Podcast26852.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast26852.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev459376.app683979.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR".equals(action)) {
                // Cancelled downloads are ignored; errors show their message when it is non-empty.
                String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26852.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Turns an item and optional stream metadata into the strings the info dialog shows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title follows a blank line; for example title "Morning Show" and song
            // "Tune" give "Morning Show", two line separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                this.trackTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }
            // Stream status block, one line each: online or offline (non-zero serverStatus means
            // online), current and unique listeners, peak, maximum and bitrate.
            this.trackShoutcast = new StringBuilder()
                    .append(metadata.serverStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        // Artist, album and year are emptied so onPrepareDialog hides those sections.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast26852.this.removeDialog(3);
                    Podcast26852.this.fillTrackInfo(item, info);
                    // New info starts scrolled to the top.
                    Podcast26852.this.infoScrollY = 0;
                    Podcast26852.this.showingTrackInfo = true;
                    Podcast26852.this.showDialog(2);
                    Podcast26852.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the text for instance state and shows it in the track title view, looking the view up
     * again after onStop or playTrack dropped it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and writes the text if the view exists.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a new sync on each call; the field keeps the latest task so onStop can cancel it.
     */
    private void startCacheSync() {
        this.cacheTask = new CacheSyncTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Before API 23 write-settings access is granted at install, so only newer versions check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Parks the request and asks the user to grant write-settings access.
     */
    private void requestSettingsPermission(int group, int id) {
        this.pendingGroup = group;
        this.pendingId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast26852.this.pendingGroup = -1;
                        Podcast26852.this.pendingId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen for this package opens with request code 50, and
                        // onActivityResult continues from there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev459376.app683979"));
                        Podcast26852.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast26852.this.pendingGroup = -1;
                        Podcast26852.this.pendingId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast26852.this.pendingGroup = -1;
                Podcast26852.this.pendingId = -1;
            }
        });
    }

    /**
     * Finishes a ringtone request once WRITE_EXTERNAL_STORAGE is granted, asking for it first when
     * needed.
     */
    private void ensureStoragePermission(int group, int id) {
        this.pendingGroup = group;
        this.pendingId = id;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when Android reports an earlier refusal; its OK
            // triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast26852.this.pendingGroup = -1;
                                Podcast26852.this.pendingId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group doubles as the request code so
                                // onRequestPermissionsResult knows the ringtone type.
                                ActivityCompat.requestPermissions(Podcast26852.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast26852.this.pendingGroup);
                                break;
                            default:
                                Podcast26852.this.pendingGroup = -1;
                                Podcast26852.this.pendingId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast26852.this.pendingGroup = -1;
                        Podcast26852.this.pendingId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // With the permission already held, the sound is set now and the parked request
            // cleared.
            switch (group) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingGroup = -1;
            this.pendingId = -1;
        }
    }

    // Keeps the service's current track when it is already playing this playlist.
    private void updateSavedPlaylist(Playlist updatedPlaylist) {
        // Compares this screen's playlist with the player's field by field; a changed one has its
        // current index matched to the player's track before the player receives it.
        if (this.audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                Playlist current = this.playlist;
                boolean unchanged;
                // Identity, or equality of all ten listed fields, counts as unchanged, and then
                // only the player state is copied over.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current instanceof Playlist) {
                    unchanged = ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.detailClassName, current.detailClassName)
                            && ObjectUtils.equal(servicePlaylist.ordering, current.ordering)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.created, current.created)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.updated, current.updated)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.path, current.path);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    // A player running a different playlist is left untouched.
                    if (!servicePlaylist.isSame(updatedPlaylist)) {
                        return;
                    }
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The player's own index is kept when it still points at its current item;
                    // otherwise that item is searched in the updated list by equals, then by uri.
                    // For example, index -1 with the player on "b.mp3" at position 4 of the new
                    // list gives 4.
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.get(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            newTrackIndex = -1;
                            if (updatedPlaylist.items != null && item != null) {
                                int n = updatedPlaylist.items.size();
                                for (int i = 0; i < n; i++) {
                                    if (item.equals(updatedPlaylist.items.get(i))) {
                                        newTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newTrackIndex == -1) {
                                newTrackIndex = updatedPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index outside the list, including -1, leaves the updated list's current
                    // index as it was.
                    if (updatedPlaylist.isValidIndex(newTrackIndex)) {
                        updatedPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copies the player's state onto the list so rows can show it without asking the
                // service.
                updatedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Makes a track current and, when the player is available, starts it from its saved cache
     * position.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter's playlist; without an adapter nothing plays,
        // although the index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.get(trackIndex) : null;
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            action.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // A saved position of 0 or more is passed as SEEK_TO so playback resumes there;
                // negative values are not passed.
                int seekPosition = this.cacheService.getPosition(item.uri);
                if (seekPosition >= 0) {
                    action.putExtra("com.mivorio.dev459376.app683979.extra.SEEK_TO", seekPosition);
                }
            }
            startService(action);
            // Dropped so setStatusText looks the view up again.
            this.trackTitleView = null;
            // If no bind exists yet, the same intent is used to bind so later calls reach the
            // service directly.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(action, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound after
     * checking storage, playlist, index, stream type and telephony in that order.
     */
    private void setAsRingtone(int id, int ringtoneType) {
        AudioItem item;
        boolean hasPhone;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(id)) {
                    item = this.playlist.get(id);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE means
                    // no phone, so such a device can set notification or alarm sounds but gets a
                    // toast for the ringtone.
                    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        hasPhone = true;
                    } else {
                        hasPhone = false;
                    }
                    if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent action = new Intent(this, SetRingtoneService.class);
                        action.putExtra("com.mivorio.dev459376.app683979.SetRingtoneService.AUDIO_ITEM", item);
                        action.putExtra("com.mivorio.dev459376.app683979.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        action.putExtra("com.mivorio.dev459376.app683979.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(action);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the listening-to text: title, an optional bracket with category, author and
     * publication date, then the uri.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String contentDescription = "";
        if (nowPlaying != null) {
            if (nowPlaying.title != null && nowPlaying.title.length() > 0) {
                contentDescription = nowPlaying.title;
                String category = nowPlaying.category;
                String author = nowPlaying.author;
                String pubDate = nowPlaying.pubDate;
                boolean hasCategory = category != null && category.length() > 0;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                // For example title "Ep 1", category "News", a publication date and uri "ep1.mp3"
                // give "Ep 1 (News, " plus the abbreviated date, then ") ep1.mp3".
                if (hasCategory || hasAuthor || hasPubDate) {
                    String details = contentDescription + " (";
                    if (hasCategory) {
                        details = details + category;
                        if (hasAuthor) {
                            details = details + ", " + author;
                        }
                        if (hasPubDate) {
                            // DateParser reads the feed date and DateUtils formats it as an
                            // abbreviated date without a time.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAuthor) {
                        details = details + author;
                        if (hasPubDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasPubDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    contentDescription = details + ")";
                }
                if (contentDescription.length() > 0) {
                    contentDescription = contentDescription + " ";
                }
                contentDescription = contentDescription + nowPlaying.uri;
            } else if (nowPlaying.uri != null && nowPlaying.uri.length() > 0) {
                // Without a title only the uri is used; with neither, the template receives an
                // empty string.
                contentDescription = nowPlaying.uri;
            }
        }
        return getString(R.string.listening_to, contentDescription);
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its max
     * age; the receiver handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.LOAD", null, this, Podcast26852_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", "Podcast26852_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources, save it and report back.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26852_PlaylistManager.class);
        // An item-less playlist with the fixed path, ordering, modes and detail screen is
        // published first, giving the service the settings it fills items into.
        Playlist.Builder origList = new Playlist.Builder(this);
        origList.path = "Podcast26852/podcast_playlist_683979_459376_26852";
        origList.ordering = Playlist.Ordering.MANUAL;
        origList.shuffleMode = currentShuffleMode();
        origList.repeatMode = Playlist.RepeatMode.OFF;
        origList.detailClassName = "com.mivorio.dev459376.app683979.Podcast26852_Episode";
        Podcast26852_PlaylistManager.setCurrentPlaylist(origList.build());
        // Resource ids are sent instead of arrays, and the service reads the four parallel arrays
        // itself.
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26852_track_files);
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26852_track_titles);
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26852_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26852_track_types);
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", "Podcast26852_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist and cache, then
     * restores the scroll position.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, this.cacheService));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setAudioCache(this.cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is the first fully visible row saved by savePlaybackState; 0 when
                // nothing is stored.
                int trackIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(trackIndex);
                }
            }
            // A pending autoplay starts track 0 only if the player is stopped, or paused on
            // another playlist.
            if (this.actionPending && this.playlist != null && this.audioService != null) {
                boolean onCurPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !onCurPlaylist)) {
                    playTrack(0);
                }
                this.actionPending = false;
            }
        }
    }

    /**
     * Shuffle mode given to new playlists and used by the shuffle indicator; it returns
     * SEQUENTIAL, its starting value.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode to player and playlist, persists it, and shows the message if one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        // Stored under REPEAT_MODE in a named preferences file; commit writes synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev459376.app683979.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and show no toast.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Writes the first fully visible row and the playlist's state and current index to this
     * activity's preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example in an empty list, and is
            // stored as 0.
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player is present and holds the same playlist as this screen by isSame.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Publishes this playlist through the manager's static slot, then sends SAVE with the JSON
     * file name.
     */
    private void savePlaylist() {
        Intent action = new Intent("com.mivorio.dev459376.app683979.Podcast26852.PlaylistManager.action.SAVE", null, this, Podcast26852_PlaylistManager.class);
        action.putExtra("com.mivorio.dev459376.app683979.PlaylistManager.extra.FILENAME", "Podcast26852_playlist.json");
        Podcast26852_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(action);
    }

    /**
     * Binds to the audio service once; BIND_AUTO_CREATE creates it if needed, and the intent
     * carries START and player type 2.
     */
    private void startAudioService() {
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent action = new Intent("com.mivorio.dev459376.app683979.audio.action.START", null, this, AudioService.class);
            action.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
            bindService(action, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Replaces the refresh icon with a progress bar, or remembers the request when the item does
     * not exist yet.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon, and any queued request is dropped.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }
}
