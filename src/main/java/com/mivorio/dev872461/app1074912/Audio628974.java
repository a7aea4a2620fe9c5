/*
 * Drives a single playlist screen: it lists the tracks in a RecyclerView, mirrors playback state
 * in a row of music controls, and offers menus to play, download, share or set a track as a
 * ringtone. In onCreate the playlist is either built at once from resource arrays or requested
 * from Audio628974_PlaylistManager, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into refreshList calls. AudioService (playback) and
 * AudioCacheService (downloaded files) are bound in onStart and unbound in onStop, so either
 * reference can be null at nearly any point and most methods check for that. A pending track play
 * (autoPlayTrack or playFirstPending) is carried until both the playlist and the audio service
 * exist, then consumed by whichever of onServiceConnected or refreshList sees both first. Track
 * details are shown through the managed dialogs DIALOG_WAIT and DIALOG_TRACK_INFO: onPrepareDialog
 * starts a background task and its callback ends in showTrackInfo.
 */
package com.mivorio.dev872461.app1074912;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and
 * long-click listener, which is why refreshList passes this three times when it builds the
 * TrackListAdapter.
 */
public class Audio628974
        extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackLongClickListener
{
    private static boolean firstLaunch = true;

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a non-null value means it is currently registered with localBroadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, before onStart registers the receivers; LocalBroadcastManager only
     * delivers broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of this activity shares the same ActivityChecker.
     */
    private static ActivityChecker activityChecker = new ActivityChecker();
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the list needs no
        // code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628974_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver, and both share paths
     * use it as the fallback text when no track description exists.
     */
    int appNameResId = -1;
    @Override
    protected void setContentView() {
        // The layout must provide the views that onCreate looks up; recycler in particular is used
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it is null before the first bind
     * completes; code on the UI thread and the cache refresh task both read it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop; hasCachedFile and the download
     * menu items fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Guards against binding the cache service twice; set on connection and cleared in onStop or
     * on disconnect.
     */
    private boolean cacheBound;
    private CacheServiceHelper serviceHelper;
    /**
     * Reconciles each playlist row's cache entry with the files on disk and with what AudioService
     * is playing, off the UI thread. The raw AsyncTask type means doInBackground returns an Object
     * that is really a Boolean saying whether any entry changed. The activity field must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by refreshCacheStates right after construction; the task reads the activity's
         * playlist, services and files through it.
         */
        Audio628974 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // AsyncTask calls onCancelled instead of this method once the task is cancelled, so
            // the isCancelled check below is an extra guard for a cancel that lands after
            // doInBackground returns.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    // The task does not record which rows changed, so the whole list is redrawn
                    // whenever any entry changed.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and both services are read from the activity fields on the background
            // thread.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing can be checked, and returning
            // false skips the redraw.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run so every row in one pass is judged by the
                // same values.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Live states are given only when the service holds this same playlist;
                    // otherwise playingItem is AudioItem.empty(), which the rows are then compared
                    // with.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled, which happens when
                    // refreshCacheStates starts a newer pass or onStop runs.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        // Cache entries are keyed by the item's source string, so two rows with
                        // the same source share one entry.
                        String key = item.source;
                        boolean isPlaying = item.isSameItem(playingItem);

                        // Only items that already have a cache entry are reconciled here; an item
                        // without one can still receive a playing state further down.
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // A flagged entry whose file is gone, or any flagged entry while
                            // caching is disabled, loses its flag. For example, if the cache
                            // directory was cleared after a download, hasCachedFile returns false
                            // and the row stops showing as downloaded.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.path))) {
                                    // The cached file is gone; clear the flag
                                    activity.cacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in the DOWNLOADED state that is not yet flagged becomes
                                // flagged when its file exists and caching is on; otherwise it is
                                // reset to NONE. Either way the row changes, so updated is set.
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Queued entries start downloading only when auto download is on and
                            // the item is cacheable and not a live stream. A row still marked
                            // PLAYING or STREAMING that is not the service's current item of this
                            // playlist is set to STOPPED, so at most the current item keeps a live
                            // state.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.source);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isPlaying)) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current item is given STREAMING or PLAYING while it plays
                        // and PAUSED while paused. In any other player state, such as stopped or
                        // preparing, the row is skipped and does not by itself set updated. This
                        // status is set even when the item had no cache entry.
                        if (playingThisPlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // With no audio service there is no playing item to mark, so only the file
                    // checks from the branch above are repeated.
                    int nItems = activity.playlist.size();

                    // Without the audio service, only validate the cached entries
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.source;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // A flagged entry whose file still exists with caching on is left as
                            // it is; otherwise its flag is cleared.
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(key, false);
                            } else {
                                // Entries in any state other than DOWNLOADED are left alone; a
                                // DOWNLOADED one is flagged or reset to NONE just as in the branch
                                // above.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute redraws the list only when this is true.
            return updated;
        }

        /**
         * Nothing is rolled back on cancel; any flags and states already written to the cache
         * service stay written.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private CacheRefreshTask cacheTask;

    /** Brings the rows' cache states into line with the files and the player, off the UI thread. */
    private void refreshCacheStates() {
        // Only the newest pass is meant to finish: the previous task is cancelled before a new one
        // starts, and its loop exits on its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        // The activity must be assigned before execute, since doInBackground reads it at once on
        // the worker thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }
    
    // Track info fields (preserved across dialog lifecycle)
    String trackTitle;
    /**
     * onPrepareDialog hides a section's heading, separator line and text whenever its string is
     * null or empty; showTrackInfo sets artist, album and year to empty strings.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    
    // Item and task of the pending track info request
    AudioItem pendingItem;
    /**
     * The fetch in progress. Completion callbacks compare their task with this field and ignore
     * their result when it differs, so a cancelled or replaced fetch never opens the dialog.
     * Cleared by showTrackInfo and hideProgress, and cancelled in onDestroy or when the wait
     * dialog is cancelled.
     */
    BaseAsyncTask pendingTask;
    
    /**
     * A live-stream source whose status could not be fetched; hasNewStatus returns false for it,
     * so the wait dialog shows plain info for it without asking again. Volatile so a write made on
     * one thread is seen by the others.
     */
    volatile String lastBadStatusUrl;
    
    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so they
     * must only run after onCreate.
     */
    protected RecyclerView recyclerView;

    /**
     * Null until a load finishes when the playlist is expandable. It is replaced on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's own instance when
     * onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager must expand and keep in a
     * file; only then are load, save and the refresh action used. Kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;

    /**
     * A request to play the first track once the playlist and service both exist; consumed like
     * autoPlayTrack but always with track 0.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Used to save the first fully visible row in onPause and to scroll back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * The last text given to setTrackTitle, kept even when the title view cannot be found yet. It
     * is saved and restored, and compared with the no_track text to decide whether the now-playing
     * text may replace it.
     */
    String statusText;
    /**
     * The dialog's vertical scroll offset; reset to 0 whenever new info arrives and saved only
     * while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The refresh item whose action view is expanded to show progress; null before the menu is
     * created or when the menu removed that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the action once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it becomes true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // True while the track-info dialog is displayed
    boolean showingTrackInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be fetched before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628974_activity_title);

        // Inflate the audio player controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The music controls are inflated before the buttons are looked up, because the buttons
        // live in that layout. The inflated root keeps the id given in its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh instance, so the buttons are looked up once the controls
        // layout has been inflated. Every control reports to onClick, which dispatches on the view
        // id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are kept only as locals; later color and icon updates
        // look them up again by id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to the rows never change its own
        // size, so it can skip a full relayout on adapter updates.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks the value as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = ThemeResolver.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores the fields written by onSaveInstanceState; the keys here must match the ones
        // written there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending also becomes true when a fetch was under way, so the reload below
            // does not replace the playlist behind a dialog that is open or about to reopen.
            showingTrackInfo = trackInfoPending;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed to the title view at once, which works because the
            // controls layout is already inflated.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // A refresh that was showing progress before recreation is shown again once the menu
            // is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            // -1 means no track was requested. The value is consumed either in onServiceConnected
            // or in refreshList, whichever finds both the playlist and the service first.
            // Read on a fresh start only, so a rotation does not play it again.
            autoPlayTrack = savedInstanceState == null ? inputIntent.getIntExtra("AutoPlayTrack", -1) : -1;
        }

        // The first-track request starts cleared on every creation; only autoPlayTrack can come
        // from the intent.
        playFirstPending = false;

        // When the manager is already loading or expanding, no new load starts; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if (!Audio628974_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track type and file arrays
            // alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628974_track_types,
                    R.array.Audio628974_track_files);
            if (playlistExpandable) {
                // The load passes a maximum age of one day.
                // It passes 0 while track info is shown or pending.
                needRefreshAction = true;
                // Reload only when no track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown at once, so refreshList can consume a pending play if the
                // service is already bound. It gets the same name that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio628974/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio628974_track_files,
                        R.array.Audio628974_track_titles,
                        R.array.Audio628974_track_descriptions,
                        R.array.Audio628974_track_types);
                resourceExpander.sourceMode = Playlist.SourceMode.AUTOMATIC;
                // The modes come from getPlaylistModeOrDefault and getRepeatModeOrDefault, which
                // read the saved preferences first, so the built playlist follows the user's last
                // choice.
                resourceExpander.playlistMode = getPlaylistModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628974_track_types, R.array.Audio628974_track_files);
            }

            // Show refresh action if manager is currently expanding
            if (Audio628974_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad, both into contentAdLayout.
        AdLoader.loadContentAd(this, contentAdLayout);

        // The display rotation is stored in the rotation field, which starts at -1 until this
        // runs.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default control colors until the toolbar swatch is ready
        applyColorFilters(-1);
    }

    /**
     * A value of -1 selects the toolbar theme's text color; any other value is used directly as
     * the primary color. Because -1 is also opaque white as an int color, white cannot be
     * requested through this parameter. When no toolbar theme attribute is set, the primary color
     * keeps its previous value.
     */
    private void applyColorFilters(int customToolbarColor) {
        if (customToolbarColor == -1) {
            // Use the color of the toolbar theme set in the styles, if any
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = customToolbarColor;
        }
        // The secondary color starts equal to the primary one and is replaced by a contrast color
        // only when a toolbar theme exists.
        secondaryColor = primaryColor;

        // Use a contrasting variant for the shuffle and repeat indicators
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.obtainToolbarTheme(this, toolbarTheme), primaryColor);
        }

        // Set the play and pause buttons to that color
        ImageView imageButton = findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time labels take the primary color; only the
        // shuffle and repeat indicators take the secondary one. updateShuffleIcon and
        // updateRepeatIcon later recolor those indicators by mode.
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title to that color
        TextView infoText = findViewById(R.id.track_title);
        if (infoText != null) {
            infoText.setTextColor(primaryColor);
        }

        infoText = findViewById(R.id.time_current);
        if (infoText != null) {
            infoText.setTextColor(primaryColor);
        }

        // Set the prev and next buttons to that color
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle indicator
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat indicator
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the total time to that color
        infoText = findViewById(R.id.time_total);
        if (infoText != null) {
            infoText.setTextColor(primaryColor);
        }
    }

    private int rotation = -1;
    /**
     * A track index from the launching intent, or -1 when none is waiting to play.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The starting color for the controls; applyColorFilters replaces it when a toolbar theme or
     * swatch color is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the context menu items and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means there is no swatch. The background is left as it is, but the icon colors are
        // still applied from textColor.
        if (color != -1) {
            // Change the music controls background to match the toolbar swatch
            swatchColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }

        applyColorFilters(textColor);
    }
    private int swatchColor;

    /**
     * Looked up lazily by id; updatePlayButtons keeps one of the two visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Called on the main thread once AudioService is bound; it adopts or hands over the playlist,
     * starts any pending play and refreshes the controls, icons and cache states.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service; get() can yield
            // null, so audioService may be null even though serviceBound is now true.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI elements with the state of the AudioService
            updatePlayerControls();

            // When the service is paused on this playlist, the current time starts blinking as
            // soon as the activity reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    // Reconnecting to a paused track; blink the time element
                    blinker.start();
                }
            }
            // When the service holds a non-empty playlist that isSameAs ours, the activity takes
            // the service's instance so both share one current index and state. When the service
            // has no playlist or an empty one, it is given ours. When it plays a different
            // playlist, nothing is handed over.
            if (Audio628974.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's instance of the same playlist
                    if (Audio628974.this.playlist.isSameAs(servicePlaylist)) {
                        Audio628974.this.playlist = servicePlaylist;
                        // The retry count and the start-pending flag are reset each time a
                        // playlist is handed to the service, here and at the other hand-over
                        // points.
                        audioService.retryCount = 0;
                        audioService.setStartPending(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio628974.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setStartPending(false);
                }

                // For example, a fresh start with AutoPlayTrack 3, where the playlist was built in
                // onCreate: this connection plays track 3 and sets autoPlayTrack to -1, so
                // refreshList will not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Update icons to match service state
            updateShuffleIcon(getPlaylistModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
            // Run again now that the service can tell which row is playing.
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService is left as it is until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its shared cache file, the activity's own
     * cache file is merged in by mergeAndDelete, and the rows are then reconciled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Both calls run on every connection, before refreshCacheStates reads any entry.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628974_cache.dat");
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // serviceHelper is cleared along with the bound flag.
            serviceHelper = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; BlinkController decides when
     * ticks happen, and resetTimeBlink stops it and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The toggle changes only when the time view exists, so ticks before the view is
                // found do not change the phase.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; background callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time, then reposts itself through the seek bar every 1000
     * ms while the service is playing. It stops when playback stops or when the seek bar is null,
     * which onStop arranges by clearing the field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update seek position and time indicators
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00,
                    // and the seek bar clamps the -1 to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Repeat if playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Binds both services and registers the three local receivers; each step is guarded, so an
     * onStart that arrives while already bound or registered does nothing more.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is refreshed every time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to AudioService
        if (!serviceBound && !bindPending) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindPending = true;
            // The intent names AudioService explicitly and passes player type 0. BIND_AUTO_CREATE
            // creates the service if it is not running, but only the startService calls elsewhere
            // keep it running after onStop unbinds.
            Intent playbackIntent = new Intent("com.mivorio.dev872461.app1074912.audio.action.START", null, this,
                    AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own START action and has no pending flag, so only
        // cacheBound guards it.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for state changes
        if (audioReceiver == null) {
            // Matches all five AudioService broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1074912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1074912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1074912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1074912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1074912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register receiver for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app1074912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register receiver for playlist broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On the first start audioService is usually still null here, so the controls show the
        // no-track state until onServiceConnected refreshes them.
        updatePlayerControls();
    }

    /**
     * Runs only when coming back from the stopped state, and only for an expandable playlist. The
     * manager's saved status decides the path: EXPANDED expands again from resources, SAVED
     * reloads the file if it is at most a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio628974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache pass, unbinds both services,
     * unregisters the receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist information, but only if the manager is not saving or expanding it
        if (playlistExpandable && !Audio628974_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so this save does not
            // overlap its work.
            savePlaylist();
        }

        // The pass is cancelled because cacheService is about to be cleared, and doInBackground
        // reads it from the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is reset with serviceBound so the next onStart binds again. A bind still
        // pending at this point is undone too.
        if (serviceBound || bindPending) {
            // unbindService is also called when only bindPending is set, which undoes a bind whose
            // connection has not arrived yet.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        // cacheService is cleared with the bind, so download menu items use startService intents
        // until the next connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clear view references
        titleView = null;
        // setTrackTitle and updatePlayerControls look both views up again on next use.
        seekBar = null;
        
        // Hide refresh action
        hideRefreshAction();
    }

    /**
     * The fetch is cancelled before the activity goes away so its callback does not open a dialog
     * on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Clean up pending task if it exists
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Cleared before super.onDestroy, so a late callback checking audioService finds null.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The flag is set and the superclass's value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending item is written only when set; onCreate reads a missing key as null.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the current scroll position of the track info dialog, if it's visible
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is written only while the dialog is showing; otherwise onCreate
            // reads the default 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the manager an empty playlist carrying this screen's name and modes, then asks it to
     * expand from the four resource arrays. SAVE_AFTER_EXPANDING makes it write the result to the
     * playlist file, and it answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The intent uses the application context, not the activity.
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628974_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio628974/playlist_2";
        expander.sourceMode = Playlist.SourceMode.AUTOMATIC;
        expander.playlistMode = getPlaylistModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        // The manager reads this playlist through its static current-playlist slot, so it must be
        // set before startService.
        Audio628974_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628974_track_files);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628974_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628974_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628974_track_types);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME", "Audio628974_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Progress is shown in the refresh action, or deferred through startProgressWhenReady
        // until the menu exists.
        startService(intent);
        
        // Show refresh action
        showRefreshAction();
    }

    // Show the playlist in the list and start any pending playback
    private void refreshList() {
        // Returns when the list view is not there yet; onCreate assigns it before calling here.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with the row layout; later calls only point it at the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628974));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position and reconciles cache states for the playlist just shown.
        restoreListPosition();
        refreshCacheStates();

        // If we were waiting to play a track and are ready, do that now
        if (playlist != null && audioService != null) {
            // A pending track plays only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback. For example, with the service playing
            // another playlist, isStopped and isPaused are both false, nothing plays, and
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (!playFirstPending)
                return;
            else {
                // The first-track request follows the same rule as autoPlayTrack but always uses
                // track 0.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            }
            // Cleared in both branches so the request is acted on at most once.
            playFirstPending = false;
        }
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play the listed track
        playTrack(position);
    }

    /**
     * Makes position the playlist's current track and, when the service is available, hands it the
     * playlist and starts playback through startService. Without a service only the index changes.
     * The item is fetched through the adapter, which must exist.
     */
    private void playTrack(int position) {
        // Set the playlist's current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the audio item at the given position
        AudioItem item = null;
        // The adapter must already be set on recyclerView.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStartPending(false);

                // Start the service so that it keeps running, and set the track index
                Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // startService keeps the service running after onStop unbinds, and the extra tells
                // it which track to play.
                playbackIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", position);
                startService(playbackIntent);

                // Reset the title display
                titleView = null;

                // When not bound, the same intent is used to bind; bindPending stops onStart from
                // binding a second time.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    //region Playlist Mode / Repeat Mode handling

    private SharedPreferences getPrefs() {
        // The modes live in this named preferences file; the list position goes to the activity's
        // own preferences from getPreferences.
        return getSharedPreferences("com.mivorio.dev872461.app1074912.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the saved preferences, in that
     * order, then shows the toast if one is given. commit writes synchronously on the calling
     * thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit blocks until the preference is written, so a getSavedRepeatMode call
                // right after reads the new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Sets the mode on the activity's playlist and, when different, on the service's playlist,
     * updates the icon, saves the choice and shows the toast if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Choosing SHUFFLE reorders the activity's playlist at once.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            // The service's playlist is shuffled only when its order differs from the activity's
            // playlist, or when the activity has none, so the same order is not shuffled a second
            // time.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
                audioServicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The saved preference wins. getSavedRepeatMode yields OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as for the repeat mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistMode getPlaylistModeOrDefault() {
        Playlist.PlaylistMode mode = getSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant;
     * setRepeatMode stores mode.name(), so values it wrote read back as the same mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return null;
    }

    //endregion

    //region State storage and retrieval
    private void restoreListPosition()
    {
        // Scrolls to the row saved by saveListPosition, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible or the list is empty, is saved
            // as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // The player state name and current track index are saved next to the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: the share action is pinned to the bar or removed, and the
        // refresh item is kept only when the playlist can be refreshed.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with its own icon.
        if (shareActionEnabled) {
            MenuItem target = menu.findItem(R.id.share);
            if (target != null)
                target.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (target != null) {
                target.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                target.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share action if it's disabled
            menu.removeItem(R.id.share);
        }
        
        // Check if refresh action should be shown
        if (needRefreshAction) {
            // The kept refresh item is remembered so showRefreshAction can expand it; a request
            // made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            // Without a refresh action the item is removed and the field cleared, so
            // showRefreshAction only records the request.
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the superclass overload with this inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio items that match the current modes each time the menu opens. For
        // example, ONE_TRACK checks repeat_mode_single, while OFF or any other value checks
        // repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode currentMode = getPlaylistModeOrDefault();
                int resId = currentMode == Playlist.PlaylistMode.SEQUENTIAL ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on);
                MenuItem target = submenu.findItem(resId);
                if (target != null)
                    target.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatModeOrDefault();
                int resId = (R.id.repeat_mode_off);
                switch (currentMode) {
                    case ONE_TRACK: {
                        resId = (R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = (R.id.repeat_mode_all);
                        break;
                    }
                    default:
                        break;
                }
                MenuItem target = submenu.findItem(resId);
                if (target != null)
                    target.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave handled false are also passed to super.onOptionsItemSelected, so the
        // two shuffle items reach the superclass as well.
        boolean handled = false;
        AudioItem audioItem = null;

        switch (item.getItemId()) {
            // This item always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding so refreshList can restore it after
                // PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items act only when a playlist exists; otherwise the item goes to the
            // superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // Share text comes from the first source that yields something: the service's
            // now-playing text plus a web source, then the description of the playlist's current
            // item, then the app name.
            case R.id.share: {
                String shareText = "";
                // With a track loaded, the text is the listening_to format of the now-playing text
                // followed by a space and the current item's source when that source is a web one.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a track.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebSource()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With nothing loaded in the service, the playlist's current item is described
                    // when there is one.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // The app's display name is the last fallback, so the shared text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getDisplayName(this, appNameResId));
                }

                // Create share message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // The share intent is started directly, without a chooser.
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stop is sent through startService with the service's stop action; nothing is sent
            // when the service is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when the service exists and holds a playlist that isSameAs the activity's; the
     * controls and AudioServiceReceiver use this to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each added item carries the action as its group id and the row index as its item id;
     * onContextItemSelected reads both back. An invalid row index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set header title to track title
                menu.setHeaderTitle(item.title);
                // Track info is added only when the item exists; the playback and download items
                // come from TrackContextMenu, which gets both services and may see either as null.
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                TrackContextMenu.addPlaybackAndDownloadItems(menu, playlist, item, index, audioService, cacheService);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone item is offered only on a device with phone capability.
            if (ringtoneEnabled && isCellularPhone())
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids of the basic context actions.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Extended context menu groups
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = TrackContextMenu.DOWNLOAD_AND_PLAY;
    /**
     * These come from TrackContextMenu and are handled by the nested switch in
     * onContextItemSelected, so one equal to 1, 2, 3, 4 or 6 would be taken by the outer cases
     * instead.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = TrackContextMenu.DOWNLOAD;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = TrackContextMenu.CANCEL_DOWNLOAD;
    private static final int CONTEXT_MENU_PLAY = TrackContextMenu.PLAY;
    private static final int CONTEXT_MENU_RESUME = TrackContextMenu.RESUME;
    private static final int CONTEXT_MENU_PAUSE = TrackContextMenu.PAUSE;
    private static final int CONTEXT_MENU_STOP = TrackContextMenu.STOP;
    private static final int CONTEXT_MENU_RESET_TO_BEGINNING = TrackContextMenu.RESET_TO_BEGINNING;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = TrackContextMenu.DELETE_DOWNLOAD;

    /**
     * Used both as the ringtone request type and as the permission request code, so
     * onRequestPermissionsResult can map a code straight back to a ringtone type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * The request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reads back the row index and action group that onCreateTrackContextMenu attached to the
     * item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no row, so it is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Stores the item and shows the wait dialog; onPrepareDialog then starts the fetch for
        // pendingItem.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            // Get the track item by index, then show the wait dialog
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT);
                }
            }
            // Reported as handled even when no playlist or item exists.
            return true;
        }

        switch (groupId)
        {
            // Each sound type first needs permission to write system settings, then storage
            // permission, and only then is the sound set.
            case CONTEXT_MENU_RINGTONE:         // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettings(REQUEST_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                }
                break;
            case CONTEXT_MENU_ALARM:            // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_ALARM_SOUND, index);
                }
                break;
            // Shares one row's description, or the app name when the description is empty.
            case CONTEXT_MENU_SHARE: {          // Share
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        String message = "";
                        if (audioItem != null) {
                            // Get description of audio item
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeResolver.getDisplayName(this, appNameResId));
                            }

                            // Create share message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The remaining groups come from TrackContextMenu.
            default:
                switch (groupId)
                {
                    case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                // Build the pending play intent to run once the download is ready
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev872461.app1074912.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio628974_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TITLE", title);
                                }

                                // The load intent lets the playback side reload this playlist from
                                // its file; it gets its own fresh request code.
                                Intent loadIntent = Audio628974_PlaylistManager.createLoadIntent(this, "Audio628974_playlist.json");
                                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                // Every PendingIntent here gets a fresh request code from
                                // IdGenerator. Android treats PendingIntents with equal intents
                                // and equal request codes as the same one, ignoring extras, so a
                                // second download would otherwise reuse the first one's track
                                // index and title.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the request goes straight to
                                    // it; otherwise a DOWNLOAD intent carries the same source,
                                    // autoplay flag and PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.source, false, true, pendingIntent);
                                    } else {
                                        Intent dlIntent = new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", audioItem.source);
                                        dlIntent.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(dlIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download without autoplay; live streams and items that cannot be
                    // cached are ignored.
                    case CONTEXT_MENU_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.source);
                                } else {
                                    Intent dl = new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    dl.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", audioItem.source);
                                    dl.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", false);
                                    startService(dl);
                                }
                            }
                        }
                        break;
                    }
                    // Cancel needs the bound cache service; there is no intent fallback.
                    case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) cacheService.cancelDownload(audioItem.source);
                        }
                        break;
                    }
                    // Play and resume both go through playTrack, which restarts playback at that
                    // row through the service.
                    case CONTEXT_MENU_PLAY: {
                        playTrack(index);
                        break;
                    }
                    case CONTEXT_MENU_RESUME: {
                        playTrack(index);
                        break;
                    }
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; for any other row they do nothing.
                    case CONTEXT_MENU_PAUSE: {
                        if (audioService != null && playlist != null) {
                            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                            boolean isCurrent = isSame && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.retryCount = 0;
                                audioService.setStartPending(false);
                                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pause);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_STOP: {
                        if (audioService != null && playlist != null) {
                            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                            boolean isCurrent = isSame && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.retryCount = 0;
                                audioService.setStartPending(false);
                                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stop);
                            }
                        }
                        break;
                    }
                    // For the row currently playing in this playlist, playback seeks to 0 and the
                    // cached item size is set to 0. For any other row only the size is reset,
                    // which counts as a change only when the cache service is bound. A change
                    // redraws the list.
                    case CONTEXT_MENU_RESET_TO_BEGINNING: {
                        if (audioService == null || playlist == null) break;
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = isSame && playlist.isCurrentIndex(index);
                        if (changed) {
                            audioService.retryCount = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getSource(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getSource(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case CONTEXT_MENU_DELETE_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.source);
                                } else {
                                    Intent del = new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    del.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", audioItem.source);
                                    startService(del);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups go to the superclass, and its answer is returned.
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        // Every group handled above is reported as consumed.
        return true;
    }

    // Setting a ringtone needs external storage access; ask for it if not yet granted
    private void setRingtoneWithPermission(int requestType, final int rowIndex) {
        // The request type and row are kept in fields because the permission and dialog callbacks
        // receive only a request code.
        permissionRequest = requestType;
        permissionTarget = rowIndex;

        // Without storage permission, either a rationale dialog is shown first or the permission
        // is requested directly; the sound is then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request type as the request code, so the
                                        // result maps back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio628974.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling forgets the request.
                                        permissionRequest = -1;
                                        permissionTarget = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTarget = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            return;
        }

        // Permission has already been granted
        switch (requestType) {
            case REQUEST_RINGTONE:
                setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // After setting the sound directly, the pending request is cleared.
        permissionRequest = -1;
        permissionTarget = -1;
    }

    /**
     * The same click handler serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Maps the request code back to a sound type and sets it for the stored row. For example,
     * choosing notification sound on row 5 stores 2 and 5, and a grant then calls setRingtone(5,
     * TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared whatever the outcome, including codes passed to the
        // superclass.
        permissionRequest = -1;
        permissionTarget = -1;
    }

    /**
     * -1 in both means no request is waiting for a permission answer.
     */
    private int permissionRequest = -1;
    private int permissionTarget = -1;

    // Ask the user to allow this app to modify system settings
    private void requestWriteSettings(int requestType, int rowIndex) {
        // Stores the request, then asks the user before opening the system write-settings screen
        // for this package; onActivityResult continues the request.
        permissionRequest = requestType;
        permissionTarget = rowIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opened with startActivityForResult so the return arrives in
                                // onActivityResult with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app1074912"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTarget = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTarget = -1;
                    }
                });
    }

    /**
     * Before Android M apps cannot be refused this, so true is returned; from M on the system
     * setting is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * Displays the track info dialog with the given item and stream status.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem status) {
        // Clearing the pending fields first means cancelling the wait dialog no longer cancels a
        // task.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Callers may be on a background thread, so all dialog and field work is posted to the
            // UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    // Only a real status, compared by reference with LoadedItem.empty(), adds the
                    // song title and listener statistics.
                    if (status != null && status != LoadedItem.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the title becomes the item title, two line separators
                        // and the song title; otherwise just the item title.
                        if (status.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline from streamStatus, then current and unique
                        // listeners, peak, maximum and bitrate.
                        trackShoutcast = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog; the description comes from the item itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.source);
                }
            });
        }
    }

    /** The fetch is over: cancelling the wait dialog no longer cancels anything. */
    void hideProgress() {
        // Leaves the wait dialog itself to the caller.
        pendingTask = null;
        pendingItem = null;
    }

    /** New track info is shown from its top. */
    void updateTrackDisplay() {
        // Makes the next prepared dialog scroll to the top.
        trackInfoScrollY = 0;
    }

    /**
     * The play and pause buttons follow the service's playing state, and show play when there is
     * no service.
     */
    void updateButtons() {
        updatePlayButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * Null never counts as new. Any source other than lastBadStatusUrl does.
     */
    private boolean hasNewStatus(String source) {
        // Null is never new; any other source counts as new unless it equals lastBadStatusUrl.
        if (source == null)
            return false;
        return !source.equals(lastBadStatusUrl);
    }

    /**
     * The Activity creates each managed dialog once and reuses it until removeDialog;
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and a cancel clear showingTrackInfo, so a later save does not
                // reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT:
                // An indeterminate progress dialog shown while track info is fetched.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending task and clear its references
                        if (pendingTask != null) {
                            // Only a running fetch is cancelled and the dialog removed; with no
                            // pending task the cancel just dismisses the dialog.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the fields, or starts the fetch for the wait dialog.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while the dialog is meant to show and its view exists; an
                // empty title shows the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the title
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackTitle != null && trackTitle.length() > 0)
                            text.setText(trackTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream status and description each show heading, line
                    // and text together, or hide all three.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
                        if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {headingView.setVisibility(View.GONE);}
                        if (lineView != null) {lineView.setVisibility(View.GONE);}
                        if (text != null) {text.setVisibility(View.GONE);}
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
                        if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {headingView.setVisibility(View.GONE);}
                        if (lineView != null) {lineView.setVisibility(View.GONE);}
                        if (text != null) {text.setVisibility(View.GONE);}
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
                        if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {headingView.setVisibility(View.GONE);}
                        if (lineView != null) {lineView.setVisibility(View.GONE);}
                        if (text != null) {text.setVisibility(View.GONE);}
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
                        if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {headingView.setVisibility(View.GONE);}
                        if (lineView != null) {lineView.setVisibility(View.GONE);}
                        if (text != null) {text.setVisibility(View.GONE);}
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
                        if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore vertical scroll position after dialog is fully laid out
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position is posted so it runs after the dialog is laid
                            // out, using trackInfoScrollY at that moment.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {headingView.setVisibility(View.GONE);}
                        if (lineView != null) {lineView.setVisibility(View.GONE);}
                        if (text != null) {text.setVisibility(View.GONE);}
                    }
                }
                break;
            case DIALOG_WAIT:
                // Without a pending item there is nothing to fetch, and the dialog is removed
                // below.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    BaseAsyncTask.Callback callback;
                    // For live streams, metadata is fetched only when hasNewStatus reports the
                    // source as differing from lastBadStatusUrl. Otherwise the dialog opens at once
                    // with the item's own title and description.
                    if (item.trackType.isLiveStream()) {
                        // A fresh status is fetched by MetadataTask for the stream source; on
                        // failure the listener records the error, the wait ends and an error
                        // runnable is posted.
                        if (hasNewStatus(item.source)) {
                            pendingItem = item;
                            final TrackInfoItemListener listener = new TrackInfoItemListener(this, item);
                            callback = new BaseAsyncTask.Callback() {
                                @Override
                                public void onComplete(BaseAsyncTask task, Object result) {
                                    // A completion from a task that is no longer pendingTask is
                                    // ignored.
                                    if (pendingTask != task) return;
                                    // A status page that can't be had is remembered, so it is
                                    // not asked again, and ends the wait with an error toast.
                                    if (result instanceof LoadedItem) {
                                        listener.onItemLoaded((LoadedItem) result);
                                    } else {
                                        listener.onItemError(item.source, ((MetadataTask) task).getError());
                                        hideProgress();
                                        handler.post(new TrackInfoError(Audio628974.this));
                                    }
                                }
                            };
                            // pendingTask is set before execute so the callback's comparison can
                            // match.
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.source});
                            return;
                        }
                        // An already-failed source opens the dialog with an empty status, giving
                        // just the title and description.
                        showTrackInfo(item, LoadedItem.empty());
                        return;
                    }

                    // Files that are not live streams are read by AssetInfoTask for bundled assets
                    // or by LocalInfoTask otherwise; both share this callback.
                    pendingItem = item;
                    // A TrackInfo result goes to TrackInfoLoader; anything else posts
                    // TrackInfoFallback.
                    callback = new BaseAsyncTask.Callback() {
                        @Override
                        public void onComplete(BaseAsyncTask task, Object result) {
                            // if another task replaced this one, ignore this completion
                            if (pendingTask != task) return;
                            // The tags read from the track fill the dialog; without any it shows
                            // the item's own title and description.
                            if (result instanceof TrackInfo) {
                                new TrackInfoLoader(Audio628974.this, item).onTrackInfo((TrackInfo) result);
                            } else {
                                handler.post(new TrackInfoFallback(Audio628974.this, item));
                            }
                        }
                    };
                    // Choose task based on item type (asset vs other)
                    if (item.isAsset()) {
                        // pendingTask is set before the asset is opened, so a failure below leaves
                        // it for hideProgress to clear.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            // The source is relative to the playlist's asset folder when one is
                            // set. For example, folder audio and source a.mp3 open audio/a.mp3.
                            String path = item.source;
                            // A rotation can restore the wait dialog before the playlist comes
                            // back; the manager still holds the one that was shown.
                            Playlist shown = playlist != null ? playlist : Audio628974_PlaylistManager.getCurrentPlaylist();
                            String folder = shown != null ? shown.assetFolder : null;
                            // A null or empty folder leaves the source unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed, which leads to the error path.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // The wait ends and an error runnable is posted to the UI thread.
                            e.printStackTrace();
                            hideProgress();
                            if (handler != null) {
                                handler.post(new TrackInfoError(this));
                            }
                            return;
                        }
                    }
                    // Items that are neither assets nor live streams are read from their source
                    // path.
                    LocalInfoTask localTask = new LocalInfoTask(callback);
                    pendingTask = localTask;
                    localTask.execute(new String[]{item.source});
                    return;
                }

                // No pending item; dismiss the wait dialog on the UI thread
                if (handler != null) {
                    // Posted, so the wait dialog is removed after this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the return from the system write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The user allowed modifying system settings
                if (permissionRequest != -1 && permissionTarget != -1) {
                    // When both fields are still set, the stored request continues to the storage
                    // permission step; if not allowed, the request is forgotten.
                    setRingtoneWithPermission(permissionRequest, permissionTarget);
                }
            } else {
                permissionRequest = -1;
                permissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks storage, playlist, row and track type, then asks SetRingtoneService to set the sound
     * in the background; each failure shows a toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Check for external storage
        if (isStorageMounted()) {
            // The row must be valid for the current playlist, or the could-not-get-item toast
            // appears.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds; the toast names the sound type being set.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs a phone; notification and alarm sounds are still
                        // allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the ringtone in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's asset folder and the
                        // RingtoneManager type.
                        intent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type in messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used above have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the cache refresh task's background thread. A null or empty name, or no bound
     * cache service, counts as no file; otherwise the name is resolved inside the service's cache
     * directory.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Builds the share text for one item. With a title, any album, artist and year follow in
     * parentheses in that order; a web source is appended after a space. Without a title only the
     * source is used. Example: title T, album A, no artist, year 1999 gives T (A, 1999).
     */
    private String describeItem(AudioItem audioItem) {
        String what = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // <TITLE> or
                // <TITLE> (<ALBUM>, <ARTIST>)  or
                // <TITLE> (<ALBUM>, <YEAR>) or
                // <TITLE> (<ARTIST>, <YEAR>) or
                // <TITLE> (<YEAR>) or
                // <TITLE> (<ALBUM>, <ARTIST>, <YEAR>)
                String sep = "";
                // Each part counts as present only when non-null and non-empty.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three, the text is just the title, with no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    what += title;
                    sep = " (";
                    if (hasAlbum) {
                        what += sep;
                        what += album;
                        sep = ", ";
                        if (hasArtist) {
                            what += sep;
                            what += artist;
                            // All three present gives title (album, artist, year).
                            if (hasYear) {
                                what += ", ";
                                what += year;
                            }
                        } else if (hasYear) {
                            what += sep;
                            what += year;
                        }
                    } else if (hasArtist) {
                        what += sep;
                        what += artist;
                        if (hasYear) {
                            what += ", ";
                            what += year;
                        }
                    } else if (hasYear) {
                        what += sep;
                        what += year;
                    }
                    what += ")";
                } else {
                    what += title;
                }
                // Only web sources are appended; other source paths are left out.
                if (audioItem.hasWebSource()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += audioItem.source;
                }
            } else {
                // Without a title the source stands alone. With neither, the text is empty.
                String source = audioItem.source;
                // With neither title nor source the text stays empty and "" is returned.
                if (source != null && source.length() > 0) {
                    what = audioItem.source;
                }
            }
        }
        // A description is wrapped in the listening_to format.
        return what.length() > 0 ? getString(R.string.listening_to, what) : "";
    }

    /**
     * Handles the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play restarts the playlist's current track, or track 0 without a playlist, after
                // handing the playlist to the service.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Player type 0 is passed, as in the other play intents.
                        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                // Pause and stop are only forwarded to the service; with no service they do
                // nothing.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // While this playlist is playing, previous and next are sent to the service;
                // otherwise only the playlist's current index moves and the list is redrawn to
                // show it.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // No track is played when the selection moves this way.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // The advance is marked MANUAL, telling the playlist it came from the
                        // user.
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.PlaylistMode currentMode = getPlaylistModeOrDefault();
                    if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                    switch (currentRepeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    //region UI Transition Functions

    private void showRefreshAction() {
        // With the menu item present its action view is expanded to show progress; otherwise the
        // request waits in startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //endregion

    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below; not cleared in onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Brings the controls in line with the service. With no service, or one playing another
     * playlist, everything resets to the no-track state. Otherwise the seek bar and times show the
     * loaded track, progress updates start while playing, and a new seek listener is attached.
     */
    private void updatePlayerControls()
    {
        // Looked up again on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTime("0:00");

            setTotalTime("0:00");

            // There is no playback in progress
            setTrackTitle(getString(R.string.no_track));
            
            // stop the blinker
            resetTimeBlink();
            // The list is redrawn so row icons lose any playing mark.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);

            // The duration becomes the seek bar's maximum, so seek positions and progress share
            // one unit.
            if (audioService.isTrackLoaded()) {
                // Set the seek bar maximum and current value
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the title view is not cached, no status is
                // known, or the status is the no-track text, so a title set from a broadcast is
                // kept.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update time position indicators
                int progress = audioService.getCurrentPosition();
                // -1 means no position, shown as 0:00; the total time uses the same rule.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Start updating progress if already playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces any earlier one each time this branch runs.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is playing; the time
                    // label follows the drag whenever the service is bound.
                    if (fromUser) {
                        // User-initiated; send to AudioService
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update current time view
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set Play/Pause button visibility
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the playlist file if it is not older than maxAgeMillis; it answers
     * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.action.LOAD", null,
                this, Audio628974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME", "Audio628974_playlist.json");
        // onCreate passes a day, or 0 while track info is shown or pending; onRestart passes a
        // day.
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.action.SAVE", null,
                this, Audio628974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME", "Audio628974_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the save intent
        // is sent.
        Audio628974_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while this playlist is playing and the play button shows
     * otherwise, so exactly one of them is visible when both views exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A playing service only counts when it plays the activity's playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Set play button visibility
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set pause button visibility
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and uses the primary color; every other mode resets the
     * shuffle image with the secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain repeat image, both in the
     * primary color; OFF and any other mode show the plain image in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text and filled by setText before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their view up on first use and do nothing while it is missing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Keeps the text in statusText even when the view is missing, so onSaveInstanceState and later
     * checks still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;    // Cache even if we can't set it now
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * Stops the blink and leaves the time visible; it runs only when both the blinker and the time
     * view exist.
     */
    private void resetTimeBlink()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hand the loaded playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist does not match the activity's but is the same
                // playlist as the new one, the playing position is carried over; if it is not the
                // same playlist either, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is still the current item;
                    // otherwise the current item is searched in the new playlist, first as an item
                    // and then by source, and -1 means it was not found.
                    int playingPosition = servicePlaylist.getCurrentIndex();
                    if (playingPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingPosition), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingPosition = newPlaylist.indexOf(playingItem);
                            if (playingPosition == -1) {
                                playingPosition = newPlaylist.indexOfSource(playingItem.source);
                            }
                        } else {
                            playingPosition = -1;
                        }
                    }
                    // An index not valid in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(playingPosition)) {
                        newPlaylist.setCurrentIndex(playingPosition);
                    }
                }
                // The new playlist takes the service's player state before being handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // AudioService broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback broadcasts, but only while the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is different playlist; not interested
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev872461.app1074912.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.STATE");

                // Enum.valueOf throws for a null or unknown state name, so senders must always
                // include a valid STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                // Playing falls through into Paused: a playing state first refreshes all controls,
                // then both states set the buttons, with Paused starting the time blink and
                // Playing stopping it.
                switch (state) {
                    case Playing:
                        updatePlayerControls();
                    case Paused:
                        updatePlayButtons(!(state == AudioService.PlayerState.Paused));

                        // Blink the current time while paused
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        } else {
                            resetTimeBlink();
                        }
                        break;

                    // Preparing shows the new now-playing text, the pause button and a time of
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows the play button and stops the
                    // blink.
                    case Stopped:
                        // Reset the seek bar, if available
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        
                        // Clear the track title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the list playing icons to reflect new AudioService state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev872461.app1074912.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position has changed; update indicators to reflect this
                if (seekBar != null) {
                    // Position updates are applied only when the seek bar has been looked up.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev872461.app1074912.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev872461.app1074912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track placeholder.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title is showing, a new text clears the
                // title instead of naming the last track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Player is stopped; don't show what was previously playing
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev872461.app1074912.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Cache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Playlist Manager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's load, expand and error results.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the activity's after its modes are forced to the user's,
            // is synced with the service, shown, saved back through the manager, and the controls
            // and blink are refreshed.
            if ("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSameAs the old one.
                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    isPlayingThis = playingPlaylist == null ? true : playingPlaylist.isSameAs(playlist);
                }

                // The modes are read before replacing the playlist, so the user's choice is kept
                // over whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();

                Playlist loadedPlaylist = Audio628974_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the modes the user has chosen
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Syncing happens before refreshList so a pending play sees the service's new
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update icons to match service state
                    updateShuffleIcon(getPlaylistModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // The loaded playlist goes back to the manager's slot and is saved again.
                    savePlaylist();

                    // When isPlayingThis is true, audioService was non-null when it was computed.
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            // Reconnecting to a paused track; blink the time element
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file leads to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the expand intent already asked the manager to save,
                // and the refresh progress is hidden.
                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    isPlayingThis = playingPlaylist == null ? true : playingPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();

                Playlist loadedPlaylist = Audio628974_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the modes the user has chosen
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update icons to match service state
                    updateShuffleIcon(getPlaylistModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hide refresh action
                hideRefreshAction();
            } else if (!"com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this block; PLAYLIST_SAVED needs no action.
                String statusString = intent.getStringExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING hides the refresh progress; save and load errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING: {
                            // Hide refresh action
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tells the superclass that this activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Ringtone broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
         * SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev872461.app1074912.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
