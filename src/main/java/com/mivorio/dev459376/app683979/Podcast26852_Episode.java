/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services, AudioService and AudioCacheService. onStart takes the playlist from
 * Podcast26852_PlaylistManager, shows the episode at trackIndex, binds both services and registers
 * three broadcast receivers. onStop saves the cache file, unbinds and unregisters, so service
 * references and receivers exist only between those two calls. Receivers and service connections
 * compare event URIs with getCurrentPath, then update the shared status label, seek bar,
 * play/pause buttons and menu items. Play, pause, seek, download, cancel and delete requests go
 * out as direct service calls or, when a service is unbound, as intents.
 */
package com.mivorio.dev459376.app683979;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides hooks of MivorioActivity such as setContentView, isDetailActivity,
 * getParentClassNamesArray and onToolbarSwatchReady. Its state centres on playlist plus
 * trackIndex, which together pick the shown episode, and on audioService and cacheService, which
 * are null whenever their connection is absent, so almost every method checks them first.
 */
public class Podcast26852_Episode extends MivorioActivity {

    /**
     * Handles AudioCacheService broadcasts. Except for LOADED, each branch reads a URI extra and
     * acts only when it equals getCurrentPath, so events for other episodes leave this screen
     * alone. ERROR and STATUS_CHANGE carry the URI in the FILE extra; the other branches read
     * FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED refers to a cache file rather than an episode, so the check is on the file
            // name instead of the current path.
            if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FILENAME");
                // This is the same file name that cacheConnection requests and onStop saves. Once
                // it has loaded, cached statuses are known and the menu items can be recomputed.
                if ((filename != null) && filename.equals("Podcast26852_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                // The empty check matters because getCurrentPath returns "" when no episode is
                // shown. Without it, an empty URI would match and update a screen that has no
                // track.
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app683979.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        // AUTOPLAY defaults to false, so a broadcast without the extra only marks
                        // the episode as downloaded. With it, playback starts from the freshly
                        // cached file through startAndBind, which binds the audio service if this
                        // screen is not bound yet.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusLabel(CacheItem.Status.PLAYING);
                            if ((cacheService != null) && (playlist != null)) {
                                // -1 stands for "no live position". It stays -1 when the audio
                                // service is unbound, and the status is then stored without a
                                // position through setStatus instead of setStatusAt.
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.setStatusAt(uri, position, CacheItem.Status.PLAYING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            }
                            // Sends this screen's trackIndex and player type 2, the same pair that
                            // startPlayback sends. AudioServiceReceiver later checks that player
                            // type before it reacts to state changes.
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                            startAndBind(playIntent);
                        } else {
                            setStatusLabel(CacheItem.Status.DOWNLOADED);
                            if ((cacheService != null) && (playlist != null)) {
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.setStatusAt(uri, position, CacheItem.Status.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        // The deleted notice overrides the label at once. The delayed runnable
                        // below replaces it with the regular status after 4500 ms, as
                        // Handler.postDelayed takes milliseconds.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Restore the regular status label after the "deleted" notice has been shown for a while.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Priority is live playing, then live paused, then whatever
                                    // the cache holds. getCurrentPath is read when the runnable
                                    // fires, so if the user has moved to another episode within
                                    // the 4.5 seconds, that episode's status is shown.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusLabel(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusLabel(CacheItem.Status.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusLabel(cacheService.getStatus(getCurrentPath()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusLabel(cacheService.getStatus(getCurrentPath()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        // Uses the activity as the Toast context rather than the receiver's
                        // context argument. The toast appears immediately, while the status text
                        // changes back only later.
                        Toast.makeText(Podcast26852_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        setStatusLabel(CacheItem.Status.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FILE");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // A non-empty message is formatted into the error_message string. An
                            // absent or empty message falls back to the generic ERROR label from
                            // setStatusLabel.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusLabel(CacheItem.Status.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FILE");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.STATUS");
                        if (statusStr != null) {
                            // Enum.valueOf throws IllegalArgumentException for a string that names
                            // no Status constant, so the sender must put an exact constant name
                            // such as "DOWNLOADED" into the STATUS extra.
                            setStatusLabel(CacheItem.Status.valueOf(statusStr));
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts. State changes are applied only when they concern this exact
     * episode; position updates are matched by file path, and track changes make the screen follow
     * the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev459376.app683979.extra.CURRENT_ITEM");

                // All five conditions must hold: player type 2, a playlist, an item in the
                // broadcast, the playlist's current index equal to trackIndex, and that item the
                // same as the playlist's current one. For example, if the service plays track 3
                // while track 5 is shown, the else branch resets this screen to 0:00 with the play
                // button.
                if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameItem(playlist.getCurrentItem())) {
                    AudioService.State state = AudioService.State.valueOf(stateStr);
                    // The pause button is visible only in Playing; every other state shows the
                    // play button.
                    setPlayPauseVisible(state == AudioService.State.Playing);
                    if (state == AudioService.State.Playing) {
                        updateProgress();
                        stopBlink();
                        // getStatusFor prefers the cache status, such as DOWNLOADED or STREAMING.
                        // It falls back to PLAYING only when the cache reports NONE or is unbound.
                        setStatusLabel(getStatusFor(getCurrentPath(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        // Paused makes the current time blink, and the next Playing or Stopped
                        // broadcast calls stopBlink.
                        startBlink();
                        setStatusLabel(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusLabel(getStatusFor(getCurrentPath(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem trackToPlay = playlist.get(trackIndex);
                            // The buffering text appears only for a remote track that is not in
                            // the cache. Local or cached tracks keep their previous label while
                            // the service prepares.
                            if ((trackToPlay != null) && (trackToPlay.isRemote())) {
                                if ((cacheService == null) || (cacheService.isDownloaded(trackToPlay.uri) == false)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only Playing can change which track the service is on, so the goto-current
                    // menu item is rechecked only then.
                    if (state == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev459376.app683979.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FILE");
                // isCurrentPath rejects null and empty paths, so position broadcasts without a
                // FILE extra are ignored.
                if (isCurrentPath(filePath)) {
                    // The default of 0 applies when the extra is missing. The same position is
                    // written to the cache, which lets restoreProgress and updateProgress show it
                    // after the screen is rebuilt.
                    int position = intent.getIntExtra("com.mivorio.dev459376.app683979.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setPosition(filePath, position);
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev459376.app683979.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", -1);
                // When the service moves to another track, the screen switches to that track
                // unless it already shows that index.
                if (index != trackIndex) {
                    showItem(index);
                }
            } else if ("com.mivorio.dev459376.app683979.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound, so a late error broadcast after
                // onStop-style cleanup does not touch the screen.
                if (audioService != null) {
                    setStatusLabel(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the current episode: progress text and bar,
     * cancellation and errors. Cancellation and errors also hide the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev459376.app683979.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev459376.app683979.extra.TOTAL_BYTES", 0);
                        // totalBytes defaults to 0 when the size is unknown. In that case only the
                        // byte count is shown and the progress bar is left as it was. scaleBytes
                        // turns both longs into the int range that setDownloadProgress passes to
                        // ProgressBar.
                        if (totalBytes > 0) {
                            setStatusText(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(FormatUtils.scaleBytes(progressBytes), FormatUtils.scaleBytes(totalBytes));
                        } else {
                            setStatusText(FormatUtils.formatDownloadBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Recomputed on every progress tick, so the cancel item appears as soon as
                        // the cache reports DOWNLOADING.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        setStatusLabel(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentPath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusLabel(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Attached both to the pause button and, while playing, to the buttons container through
     * setPlayPauseVisible.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Uses the playMode field, which onStart refreshes from PodcastPreferences. The context menu's
     * stream entry instead forces PlayMode.STREAM.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Index of this podcast in the activity_000_classes array. It stays -1 until onCreate finds it
     * and is used by showItem to look up a name through ActivityNames.
     */
    int classIndex;
    /**
     * Index in playlist of the episode on screen, -1 until showItem accepts an item. It is saved
     * under "Track" in onSaveInstanceState and compared with the audio service's current index
     * throughout.
     */
    private int trackIndex;
    private boolean shareEnabled;
    private PlayMode playMode;
    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that constructs the activity. Only the delayed status restore after deletion uses it.
     */
    private final Handler handler;
    /**
     * Colour applied to buttons and labels by applyTint. It starts at the constructor's value and
     * is kept when the theme attribute cannot be resolved.
     */
    private int tintColor;
    private int swatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These four menu references stay null until onCreateOptionsMenu runs, and every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Playlist playlist;
    private TextView statusTextView;
    /**
     * Visibility flag toggled by blinkRunner on each run; the current time is shown when true and
     * hidden when false.
     */
    private boolean blinkOn;
    private ProgressBar downloadProgress;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * audioBound becomes true only once a connection delivers a service, while audioBindRequested
     * is set as soon as bindService is called. onStart and onStop check both flags so that
     * bindService runs once and unbindService runs even if the connection never completed.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private DelayedRunner blinkRunner;
    private Runnable progressUpdater;
    /**
     * Static and set false in the static initializer. While it is false, the context menu download
     * entries and the options download items are not shown.
     */
    private static boolean downloadEnabled;
    private static MivorioActivity.ParentNavHelper parentNavHelper;

    static {
        Podcast26852_Episode.downloadEnabled = false;
        Podcast26852_Episode.parentNavHelper = new MivorioActivity.ParentNavHelper();
    }

    /**
     * Builds the listeners, both service connections and the two repeating runnables. These
     * anonymous classes read the activity fields when they run, not when they are created, so they
     * always see the current playlist, trackIndex and services.
     */
    public Podcast26852_Episode() {
        super();
        this.classIndex = -1;
        this.trackIndex = -1;
        this.shareEnabled = true;
        this.playMode = PlayMode.STREAM;
        this.handler = new Handler();
        this.tintColor = 0xDFFFFFFF;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to LocalBinder and the service taken from its serviceRef. If
                // get() yields null, audioBound stays false and nothing else happens.
                audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                if (audioService != null) {
                    audioBound = true;
                    updateProgress();
                    // Reconciles the screen's playlist with the service's. The service gets this
                    // playlist if its own is missing or empty. The screen adopts the service's
                    // object when both are the same list. A different list is replaced only when
                    // it is not Preparing, Playing or Paused, so opening another podcast does not
                    // interrupt active playback.
                    if (playlist != null) {
                        Playlist svcList = audioService.getPlaylist();
                        if ((svcList == null) || (svcList.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        } else if (playlist.isSame(svcList)) {
                            playlist = svcList;
                        } else if ((svcList.playerState != AudioService.State.Preparing) && (svcList.playerState != AudioService.State.Playing) && (svcList.playerState != AudioService.State.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        // Rebuilds the options menu, because the goto-current item depends on
                        // whether the service now plays this playlist.
                        supportInvalidateOptionsMenu();
                        // If the service is paused on this very episode, the blink resumes
                        // straight after binding, as no state broadcast will arrive to start it.
                        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.State.Paused)) {
                            AudioItem playlistAudioItem = playlist.getCurrentItem();
                            if (playlistAudioItem != null) {
                                AudioItem serviceAudioItem = audioService.getCurrentItem();
                                if (playlistAudioItem.isSameItem(serviceAudioItem)) {
                                    startBlink();
                                }
                            }
                        }
                    } else {
                        // Without its own playlist, the screen adopts the service's list when it
                        // belongs to player type 2 and its detailClassName equals this class, or
                        // this class name contains its folder. It then shows the track the service
                        // is on.
                        Playlist svcList = audioService.getPlaylist();
                        if ((svcList != null) && (svcList.size() > 0) && (audioService.getPlayerType() == 2)) {
                            String activityClassName = getClass().getName();
                            if ((activityClassName.equals(svcList.detailClassName)) || (activityClassName.contains(svcList.folder))) {
                                playlist = svcList;
                                showItem(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Android calls this only when the service process goes away unexpectedly, not on
                // unbindService, which is why onStop clears the same fields itself.
                audioBound = false;
                audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                // cacheBound is set before the null check, so a null service still counts as bound
                // and onStop will unbind it.
                cacheBound = true;
                if (cacheService != null) {
                    // Asks the cache service for this podcast's cache file. Its LOADED broadcast
                    // is what makes AudioCacheServiceReceiver refresh the menu items.
                    cacheService.request("Podcast26852_cache.dat");
                    if (playlist != null) {
                        final AudioItem item = playlist.get(trackIndex);
                        if (item != null) {
                            updateStatus(item.uri);
                            if (audioService != null) {
                                boolean playlistMatch = false;
                                // When the service is already on this episode of the same
                                // playlist, the seek bar is left to updateProgress and the live
                                // position. Otherwise the last position stored in the cache is
                                // restored.
                                if ((playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                                    playlistMatch = true;
                                }
                                if (!playlistMatch) {
                                    restoreProgress(item.uri);
                                }
                            } else {
                                restoreProgress(item.uri);
                            }
                        }
                        updateDownloadMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheService = null;
            }
        };
        // Blinks the current time while playback is paused.
        this.blinkRunner = new DelayedRunner(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // Refreshes the seek bar and time label from the live service position. It reposts itself
        // every 1000 ms only while the service is playing, so the loop ends by itself after pause
        // or stop. The position is shown only when the service is on this episode of this
        // playlist.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    if (audioService != null) {
                        if ((audioService.isPlaying()) || (audioService.isPaused())) {
                            boolean playlistMatch = false;
                            if (playlist != null) {
                                if ((playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                                    playlistMatch = true;
                                }
                            }
                            if (playlistMatch) {
                                int position = audioService.getPosition();
                                // A position of 0 or below resets the display to 0:00 instead of
                                // formatting the raw value.
                                if (position > 0) {
                                    seekBar.setProgress(position);
                                    setCurrentTime(FormatUtils.formatTime(position));
                                } else {
                                    seekBar.setProgress(0);
                                    setCurrentTime("0:00");
                                }
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * findItem prevents duplicates when the same id is added again while the menu is built. All
     * items go into group 0 with order 0, so they appear in insertion order.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    /**
     * Returns true only with a cache service and a status other than QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING. For example, NONE, CANCELLED or ERROR allow a new download, while an
     * episode already downloading does not.
     */
    private boolean canDownload(final String uri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(uri);
            if ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast26852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "" when there is no playlist or trackIndex is not a valid index, for example -1
     * before any item is shown. Callers compare broadcast URIs against this value, which is why
     * they reject empty URIs first.
     */
    private String getCurrentPath() {
        String path = "";
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.get(trackIndex);
            path = item.uri;
        }
        return path;
    }

    /**
     * Looks up the view only once. onStop clears seekBar so that the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The seek bar's progress is what play intents send as SEEK_TO, so a position the user dragged
     * to before pressing play becomes the start point. With no seek bar it returns 0.
     */
    private int getSavedPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * A cache status of NONE, or an unbound cache service, yields defaultStatus. For example, an
     * episode with no cache entry shows PLAYING while playing, but DOWNLOADED wins over it once
     * cached.
     */
    private CacheItem.Status getStatusFor(final String uri, CacheItem.Status defaultStatus) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        if (status == CacheItem.Status.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty path is never current, even when getCurrentPath would also return "".
     */
    private boolean isCurrentPath(final String path) {
        if ((path != null) && (path.length() > 0)) {
            return path.equals(getCurrentPath());
        }
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the service holds the same playlist and sits on this track, whether playing,
     * paused or stopped. isServicePlayingPlaylist below checks only the playlist.
     */
    private boolean isPlayingThisItem() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        isPlaying = true;
                    }
                }
            }
        }
        return isPlaying;
    }

    /**
     * Used for the cancel entries, which the options menu and the context menu show for both
     * QUEUED and DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        boolean queuedOrDownloading = false;
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(uri);
            queuedOrDownloading = ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
        }
        return queuedOrDownloading;
    }

    /**
     * True when the service holds this playlist on any track. Stop and rewind use it, so they act
     * even when the service is on a different episode than the one shown.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    /**
     * Acts only when the service is on this episode. The cache status is set to PAUSED before the
     * pause intent goes out, so the status is stored even before the service replies with a state
     * broadcast.
     */
    private void pausePlayback() {
        boolean same = false;
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                same = true;
            }
            if (same) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentPath(), CacheItem.Status.PAUSED);
                }
                // Pause goes through startService with an action rather than a direct method call,
                // the same route used for play and stop.
                Intent pauseIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Unlike getSeekBar, it finds the view inline; the time label is reset even when no seek bar
     * exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores only a positive stored position. Zero or a missing entry leaves the seek bar where
     * it was, since showItem has usually just set it up.
     */
    private void restoreProgress(final String uri) {
        if (cacheService != null) {
            int position = cacheService.getPosition(uri);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Max is set before progress so the value is clamped against the new range. The bar stays
     * visible while loaded is below target, e.g. 5 of 10 is shown and 10 of 10 hides it.
     */
    private void setDownloadProgress(final int loaded, final int target) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(target);
            downloadProgress.setProgress(loaded);
            downloadProgress.setVisibility(loaded < target ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Swaps the two buttons and also the listener on their container, so a tap anywhere in the
     * buttons area pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean playState) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playState ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the label, so an idle episode shows no text. Every other status
     * shows its getLabel text.
     */
    private void setStatusLabel(CacheItem.Status status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusText(final String statusText) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Switches the screen to the episode at index. trackIndex changes only when the playlist
     * returns an item, so an invalid index leaves the screen unchanged. It fills the text views,
     * restores status and position from the cache, then overrides them with the live audio service
     * state.
     */
    private void showItem(int index) {
        if (playlist != null) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String author = "";
                String description = item.description;
                String date = "";
                if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (d != null) {
                        // Relative time with minute resolution and abbreviated units, computed
                        // against the current clock. For example, a date two days ago becomes "2
                        // days ago".
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date string that DateParser cannot parse is shown as is instead of
                        // being hidden.
                        date = item.pubDate;
                    }
                }
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                String trackStr = "";
                TextView trackView = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The index is displayed 1-based, so trackIndex 0 in a 12-item playlist is
                    // shown as 1 of 12.
                    trackStr = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackStr);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty text.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                // author is set to "" above and not reassigned in this method, so the artist
                // heading, line and text are hidden here.
                if (author.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(author);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Order matters. Cache status and stored position come first, then the episode
                // duration sets the seek range, and the live service state below may replace the
                // label and progress again.
                updateStatus(item.uri);
                restoreProgress(item.uri);
                int duration = item.duration;
                // The seek bar max is duration * 1000, e.g. 1800 gives 1800000. A duration of 0 or
                // less keeps the previous total time and max.
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }
                updateGotoItem();
                updateDownloadMenuItems();
                // Same state handling as AudioServiceReceiver. It is repeated here because
                // switching episodes produces no state broadcast, so the screen has to read the
                // service state directly.
                if (audioService != null) {
                    setPlayPauseVisible(audioService.isPlaying());
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Playing) {
                        updateProgress();
                        stopBlink();
                        setStatusLabel(getStatusFor(getCurrentPath(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        startBlink();
                        setStatusLabel(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusLabel(getStatusFor(getCurrentPath(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem trackToPlay = playlist.get(trackIndex);
                            if ((trackToPlay != null) && (trackToPlay.isRemote())) {
                                if ((cacheService == null) || (cacheService.isDownloaded(trackToPlay.uri) == false)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (");
                sb.append(ActivityNames.getName(this, classIndex));
                sb.append(")");
            }
        }
    }

    /**
     * Starts the service so it keeps running on its own, then binds with the same intent only if
     * not yet bound. If already bound, updateProgress starts the seek bar loop immediately.
     */
    private void startAndBind(final Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * The running flag keeps repeated calls from queuing several copies of the blink task on the
     * handler.
     */
    private void startBlink() {
        if (blinkRunner != null) {
            DelayedRunner runner = blinkRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.task, runner.delay);
                runner.running = true;
            }
        }
    }

    /**
     * Hands this playlist to the bound service, then chooses how to play the track. Local or
     * downloaded items play directly from the saved seek position. For supported remote items: a
     * cached copy plays, STREAM mode streams, and otherwise a download is started if the cache
     * allows one. Every play path stores the start position in the cache as well.
     */
    private void startPlayback(PlayMode playMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem currentTrack = playlist.get(trackIndex);
            if (currentTrack != null) {
                // Local or downloaded items skip the cache service, so they can play even while
                // the cache is unbound.
                if ((currentTrack.isLocal()) || (currentTrack.isDownloaded())) {
                    Intent playIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                    int position = getSavedPosition();
                    playIntent.putExtra("com.mivorio.dev459376.app683979.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setPosition(currentTrack.uri, position);
                    }
                    setStatusLabel(CacheItem.Status.PLAYING);
                    startAndBind(playIntent);
                } else if ((!currentTrack.hasUnsupportedSource()) && (currentTrack.isRemote())) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(currentTrack.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                            int position = getSavedPosition();
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.SEEK_TO", position);
                            cacheService.setPosition(currentTrack.uri, position);
                            // If the service is already streaming this same episode, the label
                            // says STREAMING even though a cached copy exists.
                            if ((audioService != null) && isCurrentPath(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusLabel(CacheItem.Status.STREAMING);
                            } else {
                                setStatusLabel(CacheItem.Status.PLAYING);
                            }
                            startAndBind(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                            int position = getSavedPosition();
                            playIntent.putExtra("com.mivorio.dev459376.app683979.extra.SEEK_TO", position);
                            cacheService.setPosition(currentTrack.uri, position);
                            // Conversely, if the service is already playing this episode from a
                            // file, the label says PLAYING while the stream request goes out.
                            if ((audioService != null) && isCurrentPath(audioService.getCurrentItem().uri) && audioService.isPlayingFromFile()) {
                                setStatusLabel(CacheItem.Status.PLAYING);
                            } else {
                                setStatusLabel(CacheItem.Status.STREAMING);
                            }
                            startAndBind(playIntent);
                        } else if (canDownload(currentTrack.uri)) {
                            String uri = currentTrack.uri;
                            if ((uri != null) && (uri.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The position is saved before the download starts, so the
                                    // seek point survives until the finished download triggers
                                    // playback.
                                    cacheService.setPosition(currentTrack.uri, getSavedPosition());
                                    // download returns false when the cache service cannot start
                                    // the job; the user then gets an error toast and nothing else
                                    // changes.
                                    if (!cacheService.download(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service to decide between cache, stream and
                        // download, so without it only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Needs currentTimeView to have been looked up, otherwise nothing happens. After cancelling
     * the task it forces the time to visible, because the last toggle may have hidden it.
     */
    private void stopBlink() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            DelayedRunner runner = blinkRunner;
            runner.handler.removeCallbacks(runner.task);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows download only for an uncached remote item that canDownload allows, cancel only while
     * DOWNLOADING, and delete for a cached remote item. The options menu is invalidated only when
     * some visibility actually changed, and onPrepareOptionsMenu then applies its own rules,
     * including downloadEnabled.
     */
    private void updateDownloadMenuItems() {
        if ((cacheService != null) && (playlist != null)) {
            String uri = getCurrentPath();
            AudioItem item = playlist.get(trackIndex);
            // isRemote already requires the item not to be downloaded, so for a remote item the
            // delete check below can only pass if the cache changes between the two isDownloaded
            // calls.
            boolean isRemote = (item != null) && (item.isRemote()) && (!cacheService.isDownloaded(uri));
            boolean menuChanged = false;
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean willBeVisible = (isRemote) && (canDownload(uri));
                if (isVisible != willBeVisible) {
                    downloadItem.setVisible(willBeVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean willBeVisible = (isRemote) && ((cacheService != null) && (cacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING));
                if (isVisible != willBeVisible) {
                    cancelDownloadItem.setVisible(willBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean willBeVisible = (isRemote) && (cacheService.isDownloaded(getCurrentPath()));
                if (isVisible != willBeVisible) {
                    deleteItem.setVisible(willBeVisible);
                    menuChanged = true;
                }
            }
            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean menuChanged = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The goto-current item is shown only when the service plays this playlist on a track other
     * than the one on screen, giving a way back to the playing episode.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean willBeVisible = (audioService != null) && (trackIndex != -1) && (isServicePlayingPlaylist()) && !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
            if (isVisible != willBeVisible) {
                gotoCurrentItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. Live duration and position are used when the
     * service is ready on this episode; otherwise the position stored in the cache is shown. It
     * also installs the seek listener and sets the play/pause buttons, and does nothing while the
     * audio service is unbound.
     */
    private void updateProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean playlistMatch = false;
            if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
                if (audioService.currentTrackIndex == trackIndex) {
                    playlistMatch = true;
                }
            }
            if ((audioService.isReady()) && (playlistMatch)) {
                // The service duration replaces the seek max set in showItem from item.duration,
                // and positions from the service use the same scale.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop. It continues only while the service keeps
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.get(trackIndex);
                }
                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getPosition(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // The time label is left as it was on this path; only the seek bar is reset.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; programmatic setProgress calls pass fromUser false.
                    // The service seeks only when it is on this episode, but the time label and
                    // cached position always change, so a later play starts from the dragged point
                    // via getSavedPosition.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playlistMatch = false;
                            if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    playlistMatch = true;
                                }
                            }
                            if (playlistMatch) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setPosition(getCurrentPath(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this episode.
            setPlayPauseVisible(audioService.isPlaying() && playlistMatch);
        }
    }

    private void updateStatus(final String path) {
        if (cacheService != null) {
            setStatusLabel(cacheService.getStatus(path));
        }
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, so the activity closes even if the base
        // class would otherwise navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the numeric ids that onCreateContextMenu adds, 11 to 19. When the cache service is
     * unbound, download and delete fall back to intents for AudioCacheService carrying the current
     * path.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case 11: {
                if (cacheService != null) {
                    // The third argument is true for this id and false for id 12, mirroring the
                    // AUTOPLAY extra of the two fallback intents.
                    cacheService.download(getCurrentPath(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (cacheService != null) {
                    cacheService.download(getCurrentPath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentPath());
                }
                break;
            }
            case 14: {
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (isPlayingThisItem()) {
                    pausePlayback();
                }
                break;
            }
            case 17: {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (isServicePlayingPlaylist()) {
                    // Seeks the service to 0 and clears the stored position of the playlist's
                    // current item, which may differ from the shown one. The seek bar is reset
                    // only when the shown episode is the one the service is on.
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisItem()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentPath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", getCurrentPath());
                    startService(intent);
                }
                break;
            }
            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Wires the play, pause and buttons views to their listeners and registers them for long-press
     * context menus, then finds classIndex. Episode display is mostly left to onStart, which also
     * runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26852_activity_title);
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (classIndex == -1) {
            final int[] arrId = { R.array.activity_000_classes };
            // Scans each array in arrId (only one here) and prefixes every entry with the package
            // name. The index of the entry equal to the podcast class name becomes classIndex, and
            // the outer loop stops at the first match.
            for (int i = 0; i <= 0; ++i) {
                final int arrayResId = arrId[i];
                final String[] nameArray = getResources().getStringArray(arrayResId);
                final String prefix = getPackageName() + ".";
                for (int j = 0, length = nameArray.length; j < length; ++j) {
                    final String name = nameArray[j];
                    final String className = prefix + name;
                    if ("com.mivorio.dev459376.app683979.Podcast26852".equals(className)) {
                        classIndex = j;
                        break;
                    }
                }
                if (classIndex != -1) {
                    break;
                }
            }
        }
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes "Track". Bundle.getInt returns 0 only if the key
            // is absent.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showItem(trackIndex);
            }
        }
        // Only when a playlist already exists and no track was restored does the intent's
        // TRACK_INDEX pick the episode, with the playlist refreshed from the manager first.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast26852_PlaylistManager.getCurrentPlaylist();
                    showItem(newTrackIndex);
                }
            }
        }
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
        // Makes the hardware volume keys adjust the music stream on this screen, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTint for the theme colour; onToolbarSwatchReady may later replace it with a
        // swatch tint.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the current state. Nothing is added unless both the cache
     * service and the playlist exist. Uncached remote items get download, cancel, stream, pause
     * and stop entries. Other items get play, pause and stop. Rewind and delete depend on the seek
     * position and the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((cacheService != null) && (playlist != null)) {
                AudioItem item = playlist.get(trackIndex);
                if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(getCurrentPath()))) {
                    if (downloadEnabled) {
                        if (canDownload(getCurrentPath())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentPath())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean showPlay = false;
                    if (cacheService != null) {
                        CacheItem.Status status = cacheService.getStatus(getCurrentPath());
                        // The stream entry is hidden when the episode is already streaming,
                        // downloading, downloaded, playing or paused.
                        showPlay = (status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING) && (status != CacheItem.Status.PAUSED);
                    }
                    if (showPlay) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isPlayingThisItem is true only with a bound service, so audioService is
                    // non-null whenever the right side runs.
                    if ((isPlayingThisItem()) && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isPlayingThisItem()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if ((isPlayingThisItem()) && (audioService.isPlaying())) {
                        } else {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if ((isPlayingThisItem()) && (audioService.isPlaying())) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if ((isPlayingThisItem()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no audio service isPlayingThisItem is false, so this branch adds
                        // play and does not call the service.
                        if ((isPlayingThisItem()) && (audioService.isPlaying())) {
                        } else {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind appears whenever the seek bar is past 0, including for a position
                // restored from the cache.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // cacheService is known to be non-null here through the check above. Delete is
                // offered for any cached copy, remote or not.
                if (cacheService.isDownloaded(getCurrentPath())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the four toggled items so the update methods can change them later
     * without a Menu. Share is forced into the toolbar when shareEnabled is true and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Updates the intent returned by getIntent, replaces the playlist only when the manager has
     * one, and shows the new track if the intent names one. The local trackIndex shadows the
     * field, which showItem sets.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist newList = Podcast26852_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showItem(trackIndex);
            }
        }
    }

    /**
     * Toolbar actions mirror the context menu: download, cancel, stop, rewind and delete use the
     * same service calls and fallback intents.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.share: {
                final String title = getTitle().toString();
                String subject = "";
                String body = "";
                String author = "";
                String category = "";
                String pubDate = "";
                boolean haveAuthor = false;
                boolean haveCategory = false;
                boolean havePubDate = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        subject = audioItem.title;
                        author = audioItem.author;
                        category = audioItem.category;
                        pubDate = audioItem.pubDate;
                        if ((author != null) && (author.length() > 0)) {
                            haveAuthor = true;
                        }
                        if ((category != null) && (category.length() > 0)) {
                            haveCategory = true;
                        }
                        if ((pubDate != null) && (pubDate.length() > 0)) {
                            havePubDate = true;
                        }
                        // The subject is the episode title followed by whichever of author,
                        // category and parsed date exist, in parentheses and comma-separated, for
                        // example "Title (Author, Category, date)". A date that fails to parse is
                        // dropped. The body appends the episode URI after a space, and without a
                        // playlist it is just the activity title.
                        if ((haveAuthor) || (haveCategory) || (havePubDate)) {
                            subject += " (";
                            if (haveAuthor) {
                                subject += author;
                                if (haveCategory) {
                                    subject += ", " + category;
                                }
                                if (havePubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveCategory) {
                                subject += category;
                                if (havePubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    subject += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        }
                        body = subject + " ";
                        body += audioItem.uri;
                    }
                } else {
                    body = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND intent without a chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentPath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentPath());
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current index. That index is -1 when nothing is
                    // current, and a toast is shown instead.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showItem(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisItem()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentPath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app683979.extra.FROM_URI", getCurrentPath());
                    startService(intent);
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputed on each invalidation. The goto item needs the service to hold this playlist on
     * another track. The download items appear only when downloadEnabled is true, using
     * canDownload and isQueuedOrDownloading, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null) {
                if ((audioService != null) && (playlist.isSame(audioService.getPlaylist()))) {
                    int trackIndex = playlist.getCurrentIndex();
                    gotoCurrentItem.setVisible((trackIndex != -1) && (trackIndex != this.trackIndex));
                } else {
                    gotoCurrentItem.setVisible(false);
                }
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if ((downloadEnabled) && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentPath();
            AudioItem item = playlist.get(trackIndex);
            boolean isRemote = (item != null) && (item.isRemote()) && (!cacheService.isDownloaded(uri));
            if (downloadItem != null) {
                downloadItem.setVisible((isRemote) && (canDownload(uri)));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown for QUEUED as well as DOWNLOADING here, while
                // updateDownloadMenuItems checks only DOWNLOADING; this method runs after that one
                // invalidates the menu, so its rule decides what is shown.
                cancelDownloadItem.setVisible((isRemote) && (isQueuedOrDownloading(uri)));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((isRemote) && (cacheService.isDownloaded(getCurrentPath())));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown episode so that onCreate can restore trackIndex after the activity is
        // recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order matters. The playlist and episode are set up first, so the asynchronous service
     * connections find trackIndex ready when they arrive. The bind flags keep bindService from
     * running twice, and receivers are created only when the field is null, matching onStop, which
     * clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast26852_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showItem(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showItem(newTrackIndex);
                    }
                }
            }
        }
        // Reread on every start, so a preference change takes effect when the user returns from
        // PodcastPreferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                // Binding uses a START action with player type 2. Only bindService is called here,
                // so the service is created by BIND_AUTO_CREATE, and startService is left to
                // startAndBind when playback begins.
                Intent startIntent = new Intent("com.mivorio.dev459376.app683979.audio.action.START", null, getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.mivorio.dev459376.app683979.extra.PLAYER_TYPE", 2);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app683979.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the broadcasts must match these actions
            // for the receivers to get them.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app683979.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        // Runs before the connections are likely to complete, so it usually returns early while
        // audioService is still null. onServiceConnected calls it again.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved before unbinding, directly when bound or otherwise through a
        // SAVE_CACHE intent naming the same file that cacheConnection requests.
        if (cacheService != null) {
            cacheService.startSave("Podcast26852_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev459376.app683979.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev459376.app683979.extra.FILENAME", "Podcast26852_cache.dat");
            startService(saveIntent);
        }
        // Unbinds whenever a bind was requested, even if it never connected, and clears the
        // service fields itself because unbindService does not trigger onServiceDisconnected.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached views are dropped so later lookups find the views again instead of reusing
        // stale references.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds unchanged. The tint is applied in
     * either case, and applyTint treats a tint of -1 as a request for the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyTint(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A textColor of -1 resolves the toolbar_theme attribute through ThemeUtils. If that attribute
     * is missing (id 0), tintColor keeps its current value. The colour then tints the play and
     * pause icons with SRC_IN and recolours the time, status, track and date labels.
     */
    private void applyTint(final int textColor) {
        if (textColor == -1) {
            int attrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int attrValue = ThemeUtils.resolveAttrValue(this, attrId);
                tintColor = ThemeUtils.valueToColor(attrValue);
            }
        } else {
            tintColor = textColor;
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }
}
