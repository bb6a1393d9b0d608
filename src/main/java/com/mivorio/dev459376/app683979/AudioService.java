/*
 * Plays a Playlist's items through one MediaPlayer, driven by start commands (play, pause, stop,
 * next, previous) and by bound clients that reach this object through LocalBinder. play() builds a
 * fresh player for each track from one of three sources: an APK asset, a downloaded copy known to
 * the bound AudioCacheService, or the item's uri. It then prepares the player asynchronously, and
 * onPrepared, onCompletion and onError carry the state on from there. Each state change made here
 * goes through setState, which mirrors it into the playlist and the cache status and broadcasts
 * it. The cache service is bound in onCreate and unbound in onDestroy, and cacheService stays null
 * until the connection arrives, so every use checks it first.
 */
package com.mivorio.dev459376.app683979;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist's items with a MediaPlayer. Bound by the screens (LocalBinder) and started with the play,
 * pause, stop, next and previous actions; broadcasts its state, track and position changes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError, and isReady excludes it, so
     * getPosition and getDuration return -1 meanwhile.
     */
    public enum State { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PREFIX = "com.mivorio.dev459376.app683979.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev459376.app683979.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev459376.app683979.extra.";

    public volatile State state = State.Stopped;
    /**
     * This is -1 until the first play, and stop leaves it as it is, so a later play action without
     * TRACK_INDEX starts the same track again from its beginning.
     */
    public int currentTrackIndex = -1;
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * When false, play ignores downloaded copies and always uses the asset or the uri.
     */
    private boolean useCache = true;
    private boolean autoPlay = true;
    /**
     * Set only in play's remote branch; isStreaming and isPlayingFromFile combine it with state.
     */
    private boolean streaming;
    /**
     * Position in ms that onPrepared applies; only values above 0 are applied, so both 0 and -1
     * start at the beginning.
     */
    private int pendingSeek;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder, so the service object comes straight from its weak
            // reference.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; the connection arrives later, so a
        // track played before then goes to the uri branch even if it is downloaded.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, and the command does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When the extra is absent, the current player type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // with no current track (index -1) play starts at the first
            play(Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrackIndex), 0), intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL advance skips the ONE_TRACK repeat rule, so next always moves on while a
            // track remains or repeat/shuffle allows it; the new track starts at 0.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // With START_NOT_STICKY, the system does not restart this service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player without going through setState, so no broadcast is sent at destroy.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Syncs the new playlist's mirror of the state; currentTrackIndex is not reset and is
            // now read as an index into this playlist.
            playlist.playerState = state;
        }
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Whether a prepared track starts playing at once */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped; each playlist keeps its own repeat mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Prepared: playing or paused */
    public boolean isReady() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    public boolean isPlayingFromFile() {
        return state != State.Stopped && !streaming;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    /** The current track, or an empty item */
    public AudioItem getCurrentItem() {
        return hasCurrentTrack() ? playlist.get(currentTrackIndex) : AudioItem.empty();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item.title != null ? item.title : getString(R.string.no_track);
    }

    /** Position in ms, -1 when not prepared */
    public int getPosition() {
        // player is non-null here, because each path that releases it also moves the state out of
        // Playing and Paused.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when not prepared */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ready: seek now. Preparing: store it for onPrepared. Stopped: nothing is moved, but the
        // broadcast below is still sent when a track is current.
        if (isReady()) {
            player.seekTo(position);
        } else if (state == State.Preparing) {
            pendingSeek = position;
        }
        if (hasCurrentTrack()) {
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().uri);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /** Plays a track of the playlist from a position (ms, -1 for where it is), resuming it when it is paused there */
    private void play(int index, int seekTo) {
        // With no playlist or an out-of-range index, play does nothing and the state is unchanged.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only the same track while paused keeps its player: it resumes where it was, or at seekTo
        // when that is 0 or more.
        if (index == currentTrackIndex && state == State.Paused) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(State.Playing);
            return;
        }
        // Any other case, including the same track while playing, preparing or stopped, drops the
        // old player and starts over from seekTo.
        release();
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED goes out only when the index differs; replaying the same index sends only
        // STATE_CHANGED.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
            sendBroadcast(intent);
        }
        AudioItem item = playlist.get(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are set before prepareAsync so that preparation, completion and errors all
        // come back to this service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for every track; only the final branch can set it to true.
        streaming = false;
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder: folder "shows" with uri
                // "ep1.mp3" opens "shows/ep1.mp3". MediaPlayer lets the caller close the
                // descriptor once setDataSource returns.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (useCache && cacheService != null && cacheService.isDownloaded(item.uri)
                    && new File(cacheService.getPath(item.uri)).exists()) {
                // The cached path is used only when the cache says the file is downloaded and the
                // file is still on disk; otherwise playback falls through to the uri.
                player.setDataSource(cacheService.getPath(item.uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Example: seekTo 30000 makes onPrepared seek to 30 s, while 0 or -1 leaves the start.
            pendingSeek = seekTo;
            // setState does not write Preparing into the cache status.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad uri or a player in the wrong state all end in onError, which
            // releases the player, sets Stopped and broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Acts only while playing; the saved position lets the cache remember where this episode
        // was left.
        if (state == State.Playing) {
            player.pause();
            if (cacheService != null) {
                cacheService.setPosition(getCurrentItem().uri, player.getCurrentPosition());
            }
            setState(State.Paused);
        }
    }

    private void stop() {
        // Stopping an already stopped player does nothing and sends no broadcast.
        if (state != State.Stopped) {
            release();
            setState(State.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (cacheService != null && hasCurrentTrack() && newState != State.Preparing) {
            // The cache status maps Paused to PAUSED, Stopped to STOPPED, and Playing to STREAMING
            // or PLAYING depending on the source.
            cacheService.setStatus(getCurrentItem().uri, newState == State.Paused ? CacheItem.Status.PAUSED
                    : newState == State.Stopped ? CacheItem.Status.STOPPED : streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
        // Sent on every call, with the current item, or the empty item when no track is current.
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only positive values are applied, for example 30000 seeks to 30 s.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        if (autoPlay) {
            mp.start();
            setState(State.Playing);
        } else {
            // With autoPlay off, a prepared track waits as Paused, so a later play of this index
            // takes play's resume branch.
            setState(State.Paused);
        }
    }

    /** At a track's end the playlist advances by its repeat and shuffle modes, or playback stops */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cacheService != null) {
            // Resets the saved position so a finished episode starts over next time.
            cacheService.setPosition(getCurrentItem().uri, 0);
        }
        // Under ONE_TRACK repeat, next(AUTO) returns true without moving, and because the state is
        // still Playing, play rebuilds the player for the same index and starts it from 0.
        if (playlist != null && playlist.next(Playlist.Advance.AUTO)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // play's catch block also calls this method, with the player it built.
        release();
        setState(State.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing, getCurrentItem().title, what, extra));
        sendBroadcast(intent);
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }
}
