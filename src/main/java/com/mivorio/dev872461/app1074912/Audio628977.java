/*
 * Sends playback commands to AudioService as startService intents built from the service's own
 * action getters, and mirrors the service's state back from local broadcasts into the seek bar,
 * time labels, title and play/pause buttons, gated on the service running this screen's playlist.
 * Playlists pass between the activity and Audio628977_PlaylistManager through that manager's
 * static current playlist: the activity sets it before a SAVE or EXPAND request and reads it back
 * when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Shuffle and repeat modes persist in a named
 * preferences file and are reapplied to playlists the manager delivers. A CacheSyncTask, restarted
 * on each list refresh and each cache-service connect, reconciles row cache states with files on
 * disk and with the player. Context-menu tone actions may pass through a write-settings step and a
 * storage-permission step, and the info action starts a fetch from the wait dialog's
 * onPrepareDialog that ends in info dialog 2.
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
import android.graphics.Color;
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
 * Screen that lists one audio playlist and drives playback through the bound AudioService. The
 * playlist is either built directly from the Audio628977 resource arrays or, when
 * Playlist.isExpandable reports so, loaded or expanded by Audio628977_PlaylistManager, with
 * results arriving as local broadcasts. The receivers and the service binding are live only
 * between onStart and onStop.
 */
public class Audio628977 extends MivorioActivity implements
		View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackLongClickListener {

    /**
     * Delegates to the static parentChecker shared by every instance of this activity, with the
     * fixed key "material"; what counts as reachable is decided inside ActivityChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628977_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so changing which screens
		// count as parents is a resource edit rather than a code edit.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onCreate(Bundle savedState) {
        // broadcastManager is assigned first because onStart registers the three receivers through
        // it and onStop unregisters them through it; onStart runs after onCreate, so it is set in
        // time.
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628977_activity_title);

        // The player controls are pulled in through a ViewStub; once inflated, the stub is
        // replaced in the hierarchy by the music_controls layout, and the buttons looked up below
        // live in that layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it
            // instead of taking an id from the stub; onToolbarSwatchReady later looks the controls
            // up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because setPlayPauseVisibility toggles
        // them on every state change; if the lookup fails here, that method retries the lookup
        // itself.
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

        // Previous, next, shuffle and repeat are looked up once just to attach this activity as
        // their click listener; onClick tells them apart by view id, so no field is kept for them.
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

		// recyclerView is dereferenced without a null check, so audio_main must contain
		// R.id.recycler; refreshPlaylistView, playTrack, onClick and both receivers read its
		// adapter later.
		recyclerView = findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter content changes don't alter its own
		// dimensions, so the frequent notifyDataSetChanged calls from the receivers and the cache
		// sync don't relayout the parent.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as unresolved; it is resolved from the theme here and
		// used by both share actions as the fallback text when there is nothing about a track to
		// share.
		if (appNameResId == -1) {
			appNameResId = ThemeResolver.getAppNameResId(this);
		}

		// Set when a track-info fetch was in flight at save time; it forces a playlist load with
		// max age 0 below, the same as when the info dialog itself was showing.
		boolean restoringDialog = false;

		// Each key read here is written under the same name in onSaveInstanceState; renaming one
		// side alone silently drops that value across a rotation.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

			// Restoring the last failed status source keeps isNewInfoSource from fetching again,
			// in the new instance, a live source that already failed before the rotation.
			lastBadStatusUrl = savedState.getString("LastBad7Html");

			// A non-null pendingItem means the GET_METADATA wait dialog was up; the Activity
			// restores managed dialogs after recreation, and onPrepareDialog then starts the fetch
			// again for this item.
			pendingItem = savedState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringDialog = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState
					.getString("TrackInfoDescription");
			// Defaults to 0, opening the info text at its top; the saved value is written only
			// while the info dialog is showing with its view inflated.
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle is called before the service connects so the title line shows the text
			// it had before the rotation instead of a blank until the first broadcast.
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Both refresh flags come back so onCreateOptionsMenu can decide whether to keep the
			// refresh item and whether to start its animation once the menu exists.
			startRefreshWhenReady = savedState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState
					.getBoolean("NeedRefreshAction");

			// The restored flag may be overwritten just below when no manager work is running; it
			// stands unchanged when loading or expanding is in progress on a recreated activity.
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. It is consumed by refreshPlaylistView or
			// onServiceConnected.
			// Read on a fresh start only, so a rotation does not play it again.
			pendingAutoPlayIndex = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }

        // Cleared on every creation; wherever it is read, the explicit index in
        // pendingAutoPlayIndex is checked first and takes precedence over this track-0 fallback.
        autoPlayPending = false;

        // While the manager is already loading or expanding, for example after a rotation during a
        // refresh, no second request is sent; the result arrives later through the
        // PlaylistManagerReceiver registered in onStart.
        if (!Audio628977_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio628977_track_types,
					R.array.Audio628977_track_files);

			// Expandable playlists get a refresh menu action and are fetched from the manager's
			// saved JSON file by a LOAD request; if the manager answers PLAYLIST_NOT_LOADED, the
			// receiver falls back to expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// A max age of 0 is passed instead
				// when the track-info dialog is showing or being restored.
				if (showingTrackInfo || restoringDialog) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // MAX_AGE_MILLISECS carries the limit in milliseconds: 86,400,000 for one day, or
                // 0 when the info dialog is involved.
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays and shown
                // at once; no broadcast is involved, and since the service has not bound yet, a
                // pending auto-play is left for onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same name is given to the template in expandPlaylist; keep the two in step.
                builder.name = "Audio628977/playlist_3";
                builder = builder.fromResources(this, R.array.Audio628977_track_files,
                        R.array.Audio628977_track_titles,
                        R.array.Audio628977_track_descriptions,
                        R.array.Audio628977_track_types);

                builder.sourceMode = Playlist.SourceMode.AUTOMATIC;
                // Seeding the builder with the saved shuffle and repeat preferences makes the new
                // playlist open in the mode last chosen with the indicator buttons or the menu.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                // refreshPlaylistView is safe to call here only because recyclerView was assigned
                // above; it creates the adapter on this first call.
                this.playlist = builder.build();
                refreshPlaylistView();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after a rotation the restored
			// flag and refresh state are kept as they were.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio628977_track_types,
						R.array.Audio628977_track_files);
				needRefreshAction = playlistExpandable;
			}

			// refreshMenuItem does not exist yet in onCreate, so startRefreshAnimation only sets
			// startRefreshWhenReady, and onCreateOptionsMenu starts the animation when it runs.
			if (Audio628977_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Routes the hardware volume keys to the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.show(this, findViewById(R.id.contentAdLayout));

        // The rotation is read once per creation from the default display; it stays -1 if the
        // display is missing.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is the sentinel that makes applyToolbarColors take the accent from the
        // toolbar theme instead of using the value passed.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Sets accentColor for play, pause, prev, next and the title and time texts, and tintColor, a
     * contrast colour from the toolbar theme, for the shuffle and repeat indicators in their off
     * state. A colour of exactly Color.WHITE is treated as not given and replaced by the theme's
     * text colour; if the theme attribute resolves to 0, the previous accentColor is kept,
     * 0xdfffffff at first.
     */
    private void applyToolbarColors(int color) {
        // If color is computed (not explicitly set), derive it from toolbar theme
        if (color == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeResId));
            }
        } else {
            accentColor = color;
        }
        // Compute tint color from toolbar theme
        tintColor = accentColor;
        // tintColor starts equal to the accent and is replaced by the theme's contrast colour for
        // that accent only when the toolbar theme attribute resolves; otherwise the indicators
        // share the accent.
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getContrastColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeResId), accentColor);
        }
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
        }
    }

    /**
     * Receives the toolbar colours once they are known; a white swatch colour is ignored for the
     * controls background, matching the white sentinel in applyToolbarColors, while the text
     * colour is passed on in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // toolbarAccentColor keeps its previous value, 0 at first, when the swatch is white.
        if (color != Color.WHITE) {
            this.toolbarAccentColor = color;
            
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarAccentColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
    private static boolean autoplayEnabled = true;

    @Override
    public void onStart() {
		super.onStart();

        // Read on every start, so a player type changed elsewhere in preferences takes effect when
        // the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bindService while the first connection callback is
		// still pending; onServiceConnected sets serviceBound, and onStop clears both flags after
		// unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev872461.app1074912.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value sent by the play button and by the download-and-play
            // intent.
            bindIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service is bound alongside the player; cacheConnection then points it at the
        // shared cache file and starts a row-state sync.
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields double as registered flags: onStop unregisters and nulls them, so
        // each onStart registers fresh receivers and no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev872461.app1074912.broadcast.STATE_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.broadcast.POSITION_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.broadcast.TRACK_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, updateIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_SET");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.SetRingtoneService.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, updateIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateIntentFilter.addAction("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, updateIntentFilter);
            }
        }

        // Runs before the new binding connects, so it reflects whatever audioService reference is
        // still held from an earlier connection, or the idle look if there is none;
        // onServiceConnected runs it again.
        updatePlayerUi();
	}

    /**
     * Coming back from stopped, an expandable playlist is re-requested according to the manager's
     * persisted status: EXPANDED re-expands, SAVED reloads with a one-day max age, and other
     * statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio628977_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * The list position is saved in onPause so it is stored before the activity can be stopped or
     * destroyed; restoreListScrollPosition reads it on the next refresh.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist through the manager unless a save or expand is already running,
     * then tears down in reverse of onStart: cache sync task, service bindings, receivers and
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio628977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache binding is dropped, because the task reads audioCacheService
        // on each item and that field is nulled just below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);

            this.cacheSyncTask = null;
        }

        // unbindService is called also while only binding, since bindService has already
        // registered the connection; clearing both flags lets the next onStart bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // With audioCacheService null, the context-menu download, delete and download-and-play
        // actions fall back to startService intents until the cache service reconnects.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        // Broadcasts sent while the screen is stopped are missed; onStart resyncs the controls
        // through updatePlayerUi and the new connection instead.
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);

            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);

            this.playlistManagerReceiver = null;
        }

        // Clearing these makes setTrackTitle and updatePlayerUi look the views up again, and
        // updatePlayerUi treats a null trackTitleView as a reason to rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startRefreshWhenReady, so a refresh still running when the screen stops does
        // not restart the animation from onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    /**
     * Cancels the info fetch and drops pendingItem; onSaveInstanceState has already run by now, so
     * a fetch in flight at rotation is stored and restarted by the new instance.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * retainingInstance is set here when a configuration change retains state and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a fetch is in flight, so its absence on restore tells
     * onCreate that no wait dialog is coming back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo",
                    pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadStatusUrl);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing with an inflated
		// view; otherwise the previous trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady",
				startRefreshWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays. A template
	 * playlist carrying the name, source mode, saved modes and owner class goes through the static
	 * setCurrentPlaylist, and the track arrays, JSON file name and save flag go as extras. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.EXPAND", null, this
                .getApplicationContext(), Audio628977_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio628977/playlist_3";
        builder.sourceMode = Playlist.SourceMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Unlike onCreate, fromResources is not called on this builder; the track data travels as
        // resource ids in the intent extras instead.
        Playlist templatePlaylist = builder.build();

        Audio628977_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio628977_track_files);
		intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio628977_track_titles);
		intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio628977_track_descriptions);
		intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio628977_track_types);
		intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME",
					"Audio628977_playlist.json");
		// With this flag the manager writes the expanded list to the same file loadPlaylist reads,
		// so the next LOAD can skip expanding.
		intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
		// receiver, or the screen stops.
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call and swapping
	 * its playlist afterwards, then restores the saved scroll row and restarts the cache-state
	 * sync. A pending auto-play runs only once both a playlist and a bound service exist;
	 * otherwise the request stays for a later call or for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio628977));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();
		syncCacheStates();

		// Example: launched with AutoPlayTrack 3 while the service is paused on another playlist,
		// newPlaylist is true and track 3 plays; if the service is playing anything, nothing
		// starts, yet the index is still reset to -1 and not retried.
		if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean newPlaylist = !playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && newPlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean newPlaylist = !playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method ends here without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
	}

    /**
     * Negative indices, such as a NO_POSITION reported for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Moves the local playlist to index, hands that playlist to the service, resets the retry
     * count and pending-start flag, and sends the play action with TRACK_INDEX. The track is
     * resolved through the adapter, so with no adapter, no item at that index or no bound service
     * nothing is sent, although the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter is null before the first refreshPlaylistView, for example while an
        // expandable playlist is still loading.
        TrackListAdapter adapter = (TrackListAdapter)(this.recyclerView.getAdapter());

        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setStartPending(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulling the title view forces updatePlayerUi to write the new track's now-playing
            // text instead of keeping the previous title.
            this.trackTitleView = null;
            // Binding with the play intent reuses serviceConnection, so onServiceConnected
            // performs the usual playlist reconciliation and UI refresh once connected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Play-mode preferences live in this named private file; the list position and player state go
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev872461.app1074912.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE as a PlaylistMode constant name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores the enum
     * name. commit writes synchronously, so a getRepeatMode right after reads the new value. A
     * null or empty toast text shows nothing, which is how the menu choices call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist on every call; the service's playlist is reshuffled
     * separately unless hasSameOrder reports it already matches the local one, so a list whose
     * order already matches is not shuffled a second time. The chosen mode is then shown and
     * stored.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are the fallbacks when
     * the preference loader returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF. Enum valueOf throws IllegalArgumentException for a stored string
     * that is not a RepeatMode constant name, so renaming a constant breaks reading values stored
     * under the old name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL; as with the repeat mode, valueOf throws for a stored name
     * that is not a PlaylistMode constant.
     */
    private Playlist.PlaylistMode loadShuffleModePref() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the "listIndex" written by saveListState from the activity's own preferences; with
     * nothing saved it scrolls to row 0, the top.
     */
    private void restoreListScrollPosition() {
        final String PREF_LIST_INDEX = "listIndex";

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists. It runs from onPause and before a refresh, so the list reopens at
     * the same row after recreation or re-expansion.
     */
    private void saveListState() {
        final String PREF_LIST_INDEX = "listIndex";
        final String PREF_PLAYER_STATE = "playerState";
        final String PREF_CURRENT_TRACK = "currentTrack";

        if (this.layoutManager == null) {
            return;
        }
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is fully visible, for example with
        // an empty list or a row taller than the list; it is stored as 0.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(PREF_LIST_INDEX, index);

                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Builds the options menu from the flags: share becomes a toolbar action or is removed, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            //set Share as action bar item if present
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of in the overflow,
                // with its own share icon.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is captured only when the refresh action is wanted; a start
            // requested before the menu existed is carried here by startRefreshWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Nulling refreshMenuItem makes later startRefreshAnimation calls only set
            // startRefreshWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Use the custom overflow button without hiding other menu items
        final boolean overflowAsButton = false;
        return super.onCreateOptionsMenu(inflater, menu, overflowAsButton);
    }

    /**
     * Runs each time the menu opens, so the submenu checks follow changes made with the indicator
     * buttons. Any shuffle mode other than SEQUENTIAL checks the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null) {
                final MenuItem modeItem = shuffleSub.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuItemID = R.id.repeat_mode_off;
                // OFF and unknown modes share the default branch and check the off item.
                switch (mode) {
                case OFF:
                default:
                    menuItemID = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuItemID = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemID = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatItem = repeatSub.findItem(menuItemID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so after setShuffleMode the item also reaches the
     * superclass; repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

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

        // Saving the list row first lets the re-expanded playlist reopen at the same position when
        // refreshPlaylistView restores it.
        case R.id.refresh: {
            saveListState();
            expandPlaylist();

            handled = true;
            break;
        }

        // The stop action works on whatever the bound service is playing, without checking that it
        // is this screen's playlist.
        case R.id.stop: {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        // With a loaded track in the service, the text is the listening_to wording around its
        // now-playing text, skipped when that text is the no_track placeholder, followed by the
        // source when it is a web source. Otherwise the playlist's current track is described by
        // getNowPlayingText. With nothing to say, the app's display name is shared instead.
        case R.id.share: {
            String nowPlaying = "";

            if (this.audioService != null && this.audioService.isTrackLoaded()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasWebSource()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.source;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem track = this.playlist.getCurrentItem();
                nowPlaying = getNowPlayingText(track);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ThemeResolver.getDisplayName(this, this.appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
            break;
        }

        default:
            break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Most UI updates, the seek listener and both broadcast receivers are gated on this, so
     * playback of another playlist does not drive this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Group ids encode the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share, plus the TrackContextMenu constants for playback and download items. The item id
     * carries the track index, which onContextItemSelected reads back with getItemId.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem track = this.playlist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            TrackContextMenu.addPlaybackAndDownloadItems(menu, this.playlist, track, index, this.audioService, this.audioCacheService);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio, as reported by
        // isCellularPhone.
        if (this.ringtoneEnabled && isCellularPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The track index lives in the item id, so an item id of -1 can't be one of these entries
        // and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Tone actions first need WRITE_SETTINGS: without it the settings page is offered, and
        // onActivityResult resumes with requestRingtonePermission, which checks storage permission
        // before applySetTone runs. The menu type 1, 2 or 3 is carried through as the permission
        // request code.
        switch (item.getGroupId()) {
        case 1:
            if (this.ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (this.notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (this.alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        // Shares the long-pressed track's description, not the playing one's; a missing playlist
        // or item shows an error toast and no share sheet.
        case 4:
            if (this.shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        String nowPlaying = getNowPlayingText(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, ThemeResolver.getDisplayName(this, this.appNameResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    // The chosen track is kept in pendingItem. The GET_METADATA dialog's
                    // onPrepareDialog starts the fetch.
                    this.pendingItem = track;
                    showDialog(GET_METADATA);
                }
            }
            break;

        // Sets up a deferred play for the cache service to fire once the download finishes: a
        // PendingIntent for AudioService's PLAY action carrying the track index, player type,
        // playlist id, manager action prefix, title, and a nested PendingIntent for a LOAD of
        // Audio628977_playlist.json.
        case TrackContextMenu.DOWNLOAD_AND_PLAY:
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                // Live streams and tracks that are not cacheable can't be downloaded, so the
                // choice does nothing for them.
                if (track == null || !track.isCacheable() || track.trackType.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code from IdGenerator.next(); getService
                // with an equal request code and an intent that differs only in extras returns the
                // existing PendingIntent, so distinct codes keep one track's auto-play from
                // replacing another's.
                int pendingAutoPlayId = IdGenerator.next();

                Playlist currentAudioPlaylist = this.playlist;
                String title = track.title;

                Intent playIntent = new Intent("com.mivorio.dev872461.app1074912.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
                if (currentAudioPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_ID",
                            currentAudioPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio628977_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TITLE", title);
                }

                Intent loadIntent = Audio628977_PlaylistManager.createLoadIntent(this,
                        "Audio628977_playlist.json");
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                // FLAG_IMMUTABLE stops the component that fires the intent from changing its
                // extras.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingAutoPlayId,
                        playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (autoPlayIntent != null) {
                    // Without a bound cache service, the same request goes as a DOWNLOAD intent
                    // with FROM_URI, AUTOPLAY true and the deferred play intent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(track.source, false, true,
                                autoPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev872461.app1074912.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.mivorio.dev872461.app1074912.extra.FROM_URI", track.source);
                        downloadIntent.putExtra(
                                "com.mivorio.dev872461.app1074912.extra.AUTOPLAY", true);
                        downloadIntent.putExtra(
                                "com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                        startService(downloadIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

        // The same cacheable, not-live filter as download-and-play, but the download is started
        // without any playback afterwards.
        case TrackContextMenu.DOWNLOAD:
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(track.source);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", track.source);
                        downloadIntent.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback, so without it the
        // choice does nothing.
        case TrackContextMenu.CANCEL_DOWNLOAD:
            if (this.playlist != null && audioCacheService != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.audioCacheService.cancelDownload(track.source);
                }
            }
            break;

        // Play and resume both go through playTrack and so send the same play action with the
        // row's index.
        case TrackContextMenu.PLAY: {
            playTrack(itemId);
            break;
        }

        case TrackContextMenu.RESUME: {
            playTrack(itemId);
            break;
        }

        // Pause and stop act only when the row is the current track of the playlist the service is
        // running; otherwise the choice does nothing.
        case TrackContextMenu.PAUSE:
            if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSameAs(this.audioService.getPlaylist())) {
                if (this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setStartPending(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case TrackContextMenu.STOP:
            if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSameAs(this.audioService.getPlaylist())) {
                if (this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setStartPending(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // For the track loaded in the service, playback seeks to 0 and, with the cache service
        // bound, the cache entry's item size is set to 0. For any other track only the size is
        // set, which needs the cache service. The list is redrawn only when one of these happened.
        case TrackContextMenu.RESET_TO_BEGINNING:
            if (this.audioService != null && this.playlist != null) {
                boolean handled = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setStartPending(false);
                    this.audioService.seekTo(0);
                    handled = true;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getSource(itemId), 0);
                    }
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemSize(this.playlist.getSource(itemId), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletion goes through the bound cache service when present, otherwise through a DELETE
        // intent carrying the track's source in FROM_URI.
        case TrackContextMenu.DELETE_DOWNLOAD:
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track == null) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(track.source);
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev872461.app1074912.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", track.source);
                    startService(deleteIntent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every case that breaks out of the switch counts as handled, even when its guards let
        // nothing happen.
        return true;
    }

    /**
     * type is 1, 2 or 3 and doubles as the permission request code. pendingTrackIndex holds the
     * track index. Both pending fields return to -1 on every path
     * that ends the request.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // The storage permission is checked on each call; when already granted, the tone is
        // applied at once and the pending fields are cleared here rather than in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports a rationale is due, typically after an earlier refusal, an
            // explanation dialog comes first; OK then requests the permission using
            // pendingPermissionType as read at click time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio628977.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with the tone type as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
            case 1:
                applySetTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                applySetTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                applySetTone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; dismissing the
     * dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(final String summary,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(summary)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the tone types set by requestRingtonePermission, and
     * pendingTrackIndex supplies the track. An empty grantResults array, as for an interrupted
     * request, counts as a refusal. The pending fields are cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySetTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySetTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySetTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Identifies the return from the system write-settings page in onActivityResult; activity
     * result codes are separate from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the tone type and track, then offers to open the system page where this app can be
     * allowed to modify system settings; whether access was granted is checked in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the page for this app directly instead of the
                            // list of all apps.
                            manageIntent.setData(Uri.parse("package:com.mivorio.dev872461.app1074912"));
                            startActivityForResult(manageIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so those versions report
     * true without asking.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Dialog id of the indeterminate wait dialog; the info dialog uses the literal id 2. These ids
     * are separate from the tone and permission codes.
     */
    static final int GET_METADATA = 3;

    /**
     * Clears the task and pending item on the calling thread, then on the UI handler removes the
     * wait dialog, fills the trackInfo fields from the status and the item, and shows dialog 2.
     * onPrepareDialog calls it directly with LoadedItem.empty() for a source that isNewInfoSource
     * rejects.
     */
    void onTrackInfoFetched(final AudioItem item,
            final LoadedItem loadedItem) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_METADATA);
                    // The test against LoadedItem.empty() is by reference, so only that exact
                    // instance counts as no status.
                    if (loadedItem != null &&
                            loadedItem != LoadedItem.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // Example: item title "Radio One" with song title "Song" gives "Radio
                        // One", a blank line, then "Song", because two line separators are
                        // appended.
                        if (loadedItem.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    loadedItem.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any nonzero streamStatus reads as online.
                        sb.append(getString(loadedItem.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(newline);
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, each on its own line, and becomes the
                        // dialog's stream section.
                        sb.append(getString(R.string.metadata_current_listeners,
                                loadedItem.currentListeners, loadedItem.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                loadedItem.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners,
                                loadedItem.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, loadedItem.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a fetched stream status.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields must be set before showDialog, since onPrepareDialog for id 2
                    // reads them to fill the dialog.
                    showDialog(2);

                    isNewInfoSource(item.source);
                }
            });
        }
    }

    /** The fetch is over: cancelling the wait dialog no longer cancels anything. */
    void hideTrackInfoLoading() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /** New track info is shown from its top. */
    void applyTrackInfoToViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Syncs the play and pause buttons with the service; pause shows only when it is playing this
     * screen's playlist, as setPlayPauseVisibility decides.
     */
    void refreshTrackInfoPanel() {
        setPlayPauseVisibility(audioService != null && audioService.isPlaying());
    }

    /**
     * A null url is never new. Example: with lastBadStatusUrl "a", url "a" returns false and "b"
     * returns true; with lastBadStatusUrl null, any non-null url is new.
     */
    private boolean isNewInfoSource(final String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Managed dialogs are created once per id and then reused. For id 2 the inflated view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its text and scroll
     * views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing showingTrackInfo on OK or cancel stops later saves from
                            // recording the dialog as open and lets onPrepareDialog skip refilling
                            // it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case GET_METADATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlg) {
                    // Backing out cancels the running fetch and clears pendingItem; removeDialog
                    // discards the managed dialog so it is not restored after a rotation. Without
                    // a running task the dialog is just dismissed.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(GET_METADATA);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog and on managed-dialog restore. For id 2 it copies the trackInfo
     * fields into the dialog, hiding a section's heading, divider and text when its string is null
     * or empty. For GET_METADATA it starts the fetch for pendingItem: a status page for live
     * streams, tag reading from an asset descriptor for assets, or a LocalInfoTask on the source
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // If showingTrackInfo is false, the dialog keeps the contents it showed last.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View broadcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View broadcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView broadcastInfoTextView =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (broadcastHeading != null) {
                        broadcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (broadcastLine != null) {
                        broadcastLine.setVisibility(View.VISIBLE);
                    }

                    if (broadcastInfoTextView != null) {
                        broadcastInfoTextView.setText(this.trackInfoShoutcast);
                        broadcastInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (broadcastHeading != null) {
                        broadcastHeading.setVisibility(View.GONE);
                    }

                    if (broadcastLine != null) {
                        broadcastLine.setVisibility(View.GONE);
                    }

                    if (broadcastInfoTextView != null) {
                        broadcastInfoTextView.setVisibility(View.GONE);
                    }
                }

                View notesHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View notesLine = trackInfoView.findViewById(R.id.description_line);
                TextView notesTextView =
                        trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (notesHeading != null) {
                        notesHeading.setVisibility(View.VISIBLE);
                    }

                    if (notesLine != null) {
                        notesLine.setVisibility(View.VISIBLE);
                    }

                    if (notesTextView != null) {
                        notesTextView.setText(this.trackInfoDescription);
                        notesTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (notesHeading != null) {
                        notesHeading.setVisibility(View.GONE);
                    }

                    if (notesLine != null) {
                        notesLine.setVisibility(View.GONE);
                    }

                    if (notesTextView != null) {
                        notesTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case GET_METADATA:
            // Without a pending item, as after a restore where none was saved, there is nothing to
            // fetch, so the wait dialog is removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live sources are fetched again only when their url differs from lastBadStatusUrl.
                // A repeat opens the dialog with empty stream info.
                if (item.trackType.isLiveStream()) {
                    if (isNewInfoSource(item.source)) {
                        this.pendingItem = item;
                        final TrackItemListener listener = new TrackItemListener(this, item);
                        BaseAsyncTask.Callback audioInfoListener = new BaseAsyncTask.Callback() {
                            public void onComplete(BaseAsyncTask task, Object result) {
                                // A status page that can't be had is remembered, so it is not
                                // asked again, and ends the wait with an error toast.
                                if (result instanceof LoadedItem) {
                                    // A loaded status is passed on to the TrackItemListener built
                                    // for this item.
                                    listener.onItemLoaded((LoadedItem) result);
                                } else {
                                    listener.onItemError(item.source, ((MetadataTask) task).getError());
                                    hideTrackInfoLoading();
                                    handler.post(new ShowTrackInfoErrorTask(Audio628977.this));
                                }
                            }
                        };
                        // Keeping the task in metadataTask lets the wait dialog's cancel listener
                        // and onDestroy stop it.
                        this.metadataTask = new MetadataTask(audioInfoListener);
                        this.metadataTask.execute(item.source);
                    } else {
                        onTrackInfoFetched(item, LoadedItem.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // The tags read from the track fill the dialog; without any it shows the
                    // item's own title and description.
                    BaseAsyncTask.Callback audioInfoListener = new BaseAsyncTask.Callback() {
                        public void onComplete(BaseAsyncTask task, Object result) {
                            if (result instanceof TrackInfo) {
                                new TrackInfoLoadedCallback(Audio628977.this, item).onTrackInfo((TrackInfo) result);
                            } else {
                                handler.post(new ShowTrackInfoTask(Audio628977.this, item));
                            }
                        }
                    };
                    // Assets are read through an AssetFileDescriptor, other sources by passing the
                    // source string to LocalInfoTask.
                    if (item.isAsset()) {
                        this.metadataTask =
                                new AssetInfoTask(audioInfoListener);
                        try {
                            String url = item.source;
                            // A rotation can restore the wait dialog before the playlist comes
                            // back; the manager still holds the one that was shown.
                            Playlist shown = this.playlist != null ? this.playlist : Audio628977_PlaylistManager.getCurrentPlaylist();
                            String folder = shown != null ? shown.assetFolder : null;
                            // Assets are opened relative to the playlist folder: folder "audio"
                            // with url "a.mp3" opens "audio/a.mp3", and a null or empty folder
                            // uses the url alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                            this.metadataTask.execute(afd);
                        } catch (IOException exc) {
                            exc.printStackTrace();

                            hideTrackInfoLoading();
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        this.metadataTask =
                                new LocalInfoTask(audioInfoListener);
                        this.metadataTask.execute(item.source);
                    }
                }
            } else {
                // Posted rather than removed inline, so the removal runs after the current
                // showDialog call has finished.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_METADATA);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * resultCode is not used; whether access was granted is read back from canWriteSettings. On a
     * grant with both pending values set, the flow resumes at the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (!canWriteSettings()) {
                // Permission was denied or request was cancelled
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            } else {
                // Permission was granted
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; only
        // PHONE_TYPE_NONE, a device without a radio, returns false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast, and most name the tone kind.
     * The work is handed to SetRingtoneService with the item, the playlist's asset folder and the
     * RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
     */
    private void applySetTone(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getToneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getToneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need a phone radio; notification and alarm sounds are set on any
                // device.
                if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent setToneIntent = new Intent(this, SetRingtoneService.class);
                setToneIntent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.AUDIO_ITEM", item);
                setToneIntent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                setToneIntent.putExtra("com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setToneIntent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is a RingtoneManager TYPE_ constant, not the menu type: menu type 3 maps to TYPE_ALARM,
     * whose value is 4, so the two numberings must not be mixed. Any other value throws. The
     * default sits before the TYPE_ALARM case, which is legal because a switch matches by value,
     * not by order.
     */
    private String getToneLabel(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)"; with
     * only album "LP" it is "Song (LP)"; a web source appends a space and the url. Without a
     * title, the source url alone is used. The text is wrapped in listening_to, or "" when nothing
     * was found.
     */
    private String getNowPlayingText(final AudioItem track) {
        StringBuilder sb = new StringBuilder();
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(title + " (");

                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", " + album);
                        }
                        if (hasYear) {
                            sb.append(", " + year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", " + year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }

                if (track.hasWebSource()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(track.source);
                }
            } else {
                String url = track.source;
                if (url != null && url.length() > 0) {
                    sb.append(url);
                }
            }
        }
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * Routes the control buttons by view id; play, pause and stop go to the bound service, while
     * prev and next fall back to moving the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and sends its current index, or 0 with no
            // playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TRACK_INDEX", this.playlist != null ?
                        this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service; otherwise
            // the local playlist's current index moves and the list is redrawn, so the next play
            // starts from there.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                                        this, this.audioService.getClass());
                startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; before the menu is built,
     * the request is recorded in startRefreshWhenReady for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.startRefreshWhenReady = false;
        } else {
            this.startRefreshWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any start still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startRefreshWhenReady = false;
    }

    /**
     * Mirrors the service into the controls. With no service, or another playlist playing, it
     * shows the idle look: disabled seek bar, 0:00 times, play button and the no_track title.
     * Otherwise the seek bar's maximum is the duration, progress and labels come from the
     * position, and a progressUpdater tick is scheduled while playing. The seek listener is
     * replaced on each call.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view was just cleared, nothing was
                    // shown yet, or the no_track placeholder is showing, so texts set by
                    // broadcasts are not overwritten.
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    final int currentPosition = this.audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = this.audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Posting on the seek bar runs the tick on the UI thread; progressUpdater
                        // then reschedules itself every 1000 ms while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar,
                                    final int progress, final boolean fromUser) {
                                // fromUser separates drags from the setProgress calls this class
                                // makes; without it every programmatic update would seek. The time
                                // label follows the drag even when the service is on another
                                // playlist, but the seek is sent only for this one.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    final SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    final SeekBar seekBar) {
                            }
                        });

                setPlayPauseVisibility(this.audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        final Intent intent =
                new Intent("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.LOAD", null,
                this, Audio628977_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME", "Audio628977_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.SAVE", null,
                this, Audio628977_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME", "Audio628977_playlist.json");
        Audio628977_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void onPlaylistAttached(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches neither the activity's previous one nor the
                // new one, the method returns without changing the service. If it isSameAs the new
                // one, the service's current index is carried over, or, when that index is -1 or
                // holds a different item than the one loaded, the loaded item is searched in the
                // new list by identity and then by source.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service reports index -1 but has loaded an item with source s
                    // found at index 2 of the new list; the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when the service's list matches the
                // old playlist, so the new list's rows show the current state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Reached unless the early return fired, including when the service had no playlist at
            // all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One of play and pause is visible at a time: pause when playing is true and the service runs
     * this screen's playlist, play otherwise.
     */
    private void setPlayPauseVisibility(boolean playing) {
        final boolean pauseVisible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible, making the time label blink
     * while paused; stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinker =
            new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Off is drawn in tintColor, on in accentColor; the off and default branches also reset the
     * shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and the accent colour; OFF and ALL_TRACKS both use
     * the plain repeat icon and are told apart by colour, tint for off and accent for all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing.
     */
    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, since the progress tick updates them once a
     * second.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * currentTimeView is also the view the blinker toggles, so stopBlinking acts only after this
     * lookup has run.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * several checks compare it with the no_track placeholder.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Leaves the label visible, so stopping mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run pushes the service position to the seek bar and time label and reschedules itself
     * 1000 ms later while playing; the chain ends when playback stops, the service reference is
     * null or seekBar has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connect it refreshes the controls, starts blinking if paused on this playlist, reconciles
     * playlists and then runs a pending auto-play. An empty service gets the activity's list; a
     * service already running an equal list gives its instance to the activity, so both share one
     * object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStartPending(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Adopting the service's instance keeps the current index and play state the
                    // service already holds, and the adapter switches to it so rows reflect that
                    // state.
                    playlist = audioPlaylist;
                    audioService.retryCount = 0;
                    audioService.setStartPending(false);

                    TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the track-0 fallback, and both are
                // consumed here so a later refresh does not start playback again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored preferences, not from the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared audio_cache.dat, mergeAndDelete is
     * called with this screen's own cache file name, and the row cache states are resynced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628977_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            playlistLoader = null;
        }
    };

    /**
     * Every broadcast is dropped unless the service plays this screen's playlist. STATE_CHANGED
     * drives the controls by state: Stopped resets them, Preparing shows the new title with pause,
     * Playing refreshes the whole panel, Paused shows play and starts blinking; the list is then
     * redrawn so row icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev872461.app1074912.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.STATE");
                // valueOf throws on a null or unknown state name, so the STATE extra must always
                // be a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayPauseVisibility(false);
                    stopBlinking();

                    // On stop the title is blanked, unless it already shows the no_track
                    // placeholder, which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    setPlayPauseVisibility(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing: {
                    updatePlayerUi();

                    setPlayPauseVisibility(true);
                    stopBlinking();
                }
                    break;

                case Paused:
                    setPlayPauseVisibility(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app1074912.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev872461.app1074912.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev872461.app1074912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. Non-empty text arriving while the
                // service is stopped is blanked, unless the current title is null or the
                // placeholder, in which case the new text is shown.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev872461.app1074912.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reported through STATE_CHANGED.
            } else if ("com.mivorio.dev872461.app1074912.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves the title as
                // it was.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's static current playlist, give it the stored
     * modes, sync it with the service through onPlaylistAttached, and refresh the list and
     * indicators. LOADED also saves it back and refreshes the player controls; EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean onCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // onCurrentPlaylist is true when the service had no playlist or was running
                    // the activity's previous one; it stays false without a service, which keeps
                    // the setPlaylist call below from running on a null service.
                    onCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Get the saved play modes before any new playlists are set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the playlist field changes, because getShuffleMode and getRepeatMode
                // fall back to the current playlist's modes.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio628977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the saved modes on the UI Playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    onPlaylistAttached(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is sent back to the manager for saving with the modes and
                    // current index just applied.
                    savePlaylist();

                    if (onCurrentPlaylist) {
                        // Hand the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without saving again, since the expand request already
                // asked the manager to save afterwards.
                boolean onCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    onCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Get the saved play modes before any new playlists are set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio628977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the saved modes on the UI Playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    onPlaylistAttached(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (onCurrentPlaylist) {
                        // Hand the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev872461.app1074912.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws for a status name that is not a PlaylistStatus constant;
                    // of the handled statuses, ERROR_EXPANDING is the one with an effect, stopping
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if ("com.mivorio.dev872461.app1074912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev872461.app1074912.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each row's cache entry with the file
     * system and the player: flagged entries whose file is missing lose the flag, DOWNLOADED
     * entries gain the flag or drop to NONE, QUEUED ones download when auto-download is on, and
     * PLAYING or STREAMING marks on other rows become STOPPED. The current row then gets
     * STREAMING, PLAYING or PAUSED. The returned flag tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio628977 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Object... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist
                            .isSameAs(this.activity.audioService.getPlaylist());
                    // With another playlist playing, the current item is AudioItem.empty(); the
                    // current-row step below also requires currentPlaylist, so no row is marked as
                    // playing.
                    AudioItem currentItem = currentPlaylist ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    boolean isPlaying;
                    boolean isPaused;
                    int n = this.activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from
                    // syncCacheStates or onStop stops the walk at the next item.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.source;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // With caching disabled, fileExists stays false. Every flagged item is then
                                // unflagged, and every DOWNLOADED item drops to NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && this.activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        final String path = this.activity.audioCacheService
                                                .getItemPath(url);
                                        final File cacheFile = new File(path);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && this.activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        final String path = this.activity.audioCacheService
                                                .getItemPath(url);
                                        final File cacheFile = new File(path);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is
                                // enabled and the track is cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.source);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Example: row 4 marked PLAYING while the service now plays
                                    // row 7 of this playlist; row 4 is set to STOPPED and the list
                                    // is marked changed.
                                    if (!currentPlaylist || !isCurrentItem) {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's status follows the service even when it has no
                            // cache entry yet.
                            if (currentPlaylist && isCurrentItem) {
                                isPlaying = this.activity.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = this.activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    isPaused = this.activity.audioService.isPaused();
                                    if (isPaused) {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; downloads and playing marks
                    // are left alone.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.source;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && this.activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        final String path = this.activity.audioCacheService
                                                .getItemPath(url);
                                        final File cacheFile = new File(path);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && this.activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        final String path = this.activity.audioCacheService
                                                .getItemPath(url);
                                        final File cacheFile = new File(path);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                    continue;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // The isCancelled check guards a task cancelled after its result was computed; the
            // list is redrawn only when something changed and the view still exists.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override, so the superclass's handling of the user-leave hint does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Package-private; -1 until onCreate resolves it from the theme.
     */
    int appNameResId = -1;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /** Brings the rows' cache states into line with the files and the player, off the UI thread. */
    private void syncCacheStates() {
        // Cancelling the previous walk first makes the older task stop at its next item check, so
        // two walks don't keep updating states side by side.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track whose info is being fetched: set before showDialog(GET_METADATA) and cleared when the
     * fetch ends, is cancelled, or the activity is destroyed; it is saved across rotation.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, kept so it can be cancelled from the wait dialog or in onDestroy.
     */
    BaseAsyncTask metadataTask;
    /**
     * Source compared by isNewInfoSource to decide whether a live status is fetched; saved under
     * "LastBad7Html" across rotation.
     */
    volatile String lastBadStatusUrl;

    /**
     * Set when the track arrays call for the manager; it decides the playlist save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is built, and whenever the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu acts on it.
     */
    private boolean startRefreshWhenReady;
    private boolean needRefreshAction;

    /**
     * The info dialog's contents live in these fields so onSaveInstanceState can carry them across
     * a rotation and onPrepareDialog can refill the dialog from them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private PlaylistLoader playlistLoader;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no tone request is pending; the type is 1, 2 or 3 and the index is the track the
     * tone comes from.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Default until onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * ARGB value: 0xdf alpha over white; used until the theme or toolbar swatch provides a colour.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarAccentColor;

    /**
     * Track-0 auto-play fallback, cleared in onCreate and whenever an auto-play is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1; consumed by
     * refreshPlaylistView or onServiceConnected.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * serviceBound is set by the connection callback, serviceBinding while a bind is outstanding;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and toolbar share action; they start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The blinker's current phase: true shows the time label on the next tick, false hides it.
     */
    private boolean blinkState = false;

    /**
     * Last text passed to setTrackTitle, saved across rotation and compared with the no_track
     * placeholder.
     */
    private String statusText;
    /**
     * The no-argument Handler binds to the thread that creates the activity, the main thread, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
}
