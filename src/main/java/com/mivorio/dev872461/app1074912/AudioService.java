package com.mivorio.dev872461.app1074912;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The audio player service, bound by the audio screens and started with their play, pause, stop,
 * previous and next actions. It plays its playlist's tracks with a MediaPlayer from assets, files
 * and http(s) URLs, moves on at a track's end by the playlist's repeat mode, and reports what it
 * does as local broadcasts. It also takes the playlists that the playlist managers load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Playing, Paused, Preparing, Stopped }

    private static final String PREFIX = "com.mivorio.dev872461.app1074912.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The playlist managers' extra for the id of the playlist they loaded. */
    private static final String EXTRA_LOADED_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /** How often a track that fails is tried again before the ERROR broadcast. */
    private static final int MAX_RETRIES = 2;
    /** The cache file that the audio screens make AudioCacheService's current one. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, if any, for the managers' static calls. */
    private static volatile AudioService running;
    /** The playlist a manager loaded last, taken by a start that waits for it. */
    private static volatile Playlist lastLoaded;

    /** Retries of the current track after a player error; the screens reset it on each request. */
    int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    /** Whether the current track plays from the web rather than from the device or the cache. */
    private boolean streaming;

    /** A PLAY request that waits for its playlist to be loaded by a manager. */
    private boolean startPending;
    private int pendingIndex;
    private String pendingPlaylistId;
    private BroadcastReceiver loadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        setStartPending(false);
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            setStartPending(false);
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.moveToPrevious();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX track, or the playlist's current one; a paused track resumes. A PLAY
     * for another playlist than the service's, sent with a PLAYLIST_LOAD_INTENT, first has that
     * playlist loaded and plays when its manager reports PLAYLIST_LOADED.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE), loadIntent);
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            play(index);
        }
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title,
            PendingIntent loadIntent) {
        setStartPending(false);
        stop();
        startPending = true;
        pendingPlaylistId = playlistId;
        pendingIndex = Math.max(index, 0);
        loadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = lastLoaded;
                String id = intent.getStringExtra(EXTRA_LOADED_PLAYLIST_ID);
                if (startPending && pendingPlaylistId.equals(id) && loaded != null && id.equals(loaded.id)) {
                    int track = pendingIndex;
                    setStartPending(false);
                    setPlaylist(loaded);
                    play(track);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadedReceiver, filter);
        if (!TextUtils.isEmpty(title)) {
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            setStartPending(false);
            broadcastError(e.toString());
        }
    }

    /** Starts the track at index from its beginning. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlayerState.Preparing);
        try {
            setSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Plays a web track from its cached file when the cache holds it, else from its source. */
    private void setSource(AudioItem item) throws IOException {
        String source = item.source;
        File cached = cachedFile(item);
        streaming = item.hasWebSource() && cached == null;
        if (item.isAsset()) {
            String folder = playlist.assetFolder;
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? source : folder + "/" + source);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (cached != null) {
            player.setDataSource(cached.getPath());
        } else if (source != null && source.startsWith("file:")) {
            player.setDataSource(Uri.parse(source).getPath());
        } else {
            player.setDataSource(source);
        }
    }

    /** The downloaded file of a web track in the audio screens' cache, or null when it has none. */
    private static File cachedFile(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getRegisteredMap(CACHE_FILE_NAME);
        File file = map != null && item.hasWebSource() && map.isCached(item.source) ? new File(map.getPath(item.source)) : null;
        return file != null && file.exists() ? file : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the repeat mode: the same track again, the next one, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        retryCount = 0;
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Tries the track again up to MAX_RETRIES times, then stops and broadcasts ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            stop();
            broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
        }
        return true;
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = PlayerState.Stopped;
    }

    private void setState(PlayerState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Clears (or sets) a PLAY request that waits for its playlist to be loaded. */
    public void setStartPending(boolean pending) {
        if (!pending && loadedReceiver != null) {
            broadcaster.unregisterReceiver(loadedReceiver);
            loadedReceiver = null;
        }
        startPending = pending;
    }

    /** The track that plays, is paused or played last; null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (or source), or the no-track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.source;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the prepared track plays or is paused. */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True when the current track comes from the web rather than from the device or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when it is unknown, as for a live stream. */
    public int getDuration() {
        int duration = isTrackLoaded() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called on a playlist manager's worker thread with the playlist it loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        lastLoaded = playlist;
        handOver(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, gives the running player the reloaded playlist when it plays the same
     * one, keeping its current track. A playlist without tracks (the seed of an expansion) would
     * leave it nothing to play and is not handed over.
     */
    private static void handOver(final Playlist reloaded) {
        if (reloaded == null || reloaded.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && reloaded.isSameAs(service.playlist)) {
                    int index = reloaded.indexOf(service.playlist.getCurrentItem());
                    if (index != -1) {
                        reloaded.setCurrentIndex(index);
                    }
                    service.setPlaylist(reloaded);
                }
            }
        });
    }
}
