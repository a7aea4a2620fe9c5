/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. onHandleIntent sends
 * LOAD, EXPAND and SAVE to loadPlaylist, a Playlist.PlaylistExpander or savePlaylist. The loader
 * and expander sit in volatile fields so that onStartCommand and onDestroy, on the main thread,
 * can cancel them mid-run. The result goes into the static currentPlaylist, which EXPAND and SAVE
 * read, so it must already be set, as a successful LOAD does. Each PlaylistStatus is kept in a
 * field and in SharedPreferences, where readStatus and the is... helpers let other components poll
 * it.
 */
package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628974_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev872461.app1074912.PlaylistManager.";
	/**
	 * Preferences file holding the STATUS key written by setStatus and read back by readStatus.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev872461.app1074912.Audio628974.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

	// Public-facing Intents
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLISTMANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread; savePlaylist also reuses playlistLoader to do the saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and reset nowhere in this class, so it holds for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so a playlist set by one request stays available to later EXPAND or SAVE requests
	 * while the process lives, even after this service is stopped and recreated.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Audio628974_PlaylistManager() {
		super("Audio628974_PlaylistManager");
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader holds the loader that savePlaylist is writing with, so it
		// is left alone and the save is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( playlistLoader != null ) {
				if ( playlistLoader.isPending() || playlistLoader.isRunning() ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			// Handled here on the main thread because the worker runs queued Intents in order, so
			// a cancel reaching onHandleIntent would only run after the load or expand it was
			// meant to stop.
			if ( ACTION_CANCEL.equals(intent.getAction()) ) {
				cancelRequested = true;
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// The super call still queues the Intent, so onHandleIntent later receives ACTION_CANCEL
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Incoming Intents which should be run on the background thread...

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME); 
				// createLoadIntent passes 0, which accepts a saved playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing file name reports ERROR_LOADING without touching the loader.
				if ( (fileName == null) || "".equals(fileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading because onStartCommand can cancel on the main thread
					// while loadPlaylist runs; a cancel takes precedence over any playlist that
					// was returned.
					if ( cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if ( loadedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);	// Set this before broadcasting Intent so it's there as soon as the Activity receives the Intent
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						if ( loadedPlaylist != null ) {
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						}
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE
						// or NOT_FOUND as set in loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);			
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is current, so a LOAD must have set it first.
				Playlist sourcePlaylist = Audio628974_PlaylistManager.getCurrentPlaylist();
				if ( sourcePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;
				// All four array resource ids must be supplied: each defaults to 0 and is passed
				// straight to Resources.getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off here; a missing one passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if ( cancelRequested ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = this.getResources();
					if ( resources != null ) {
						// Assigned to the field before expanding so that a cancel from
						// onStartCommand or onDestroy can reach it during expand().
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) { 
							String[] trackFileNames = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's id, title and
							// descriptive fields, and only its tracks come from the resource
							// arrays.
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.link = sourcePlaylist.link;
							expandedPlaylist = playlistExpander.expand(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expander takes precedence even if expand() still produced a
				// playlist.
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);					
				}
				else if ( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, and currentPlaylist is replaced only
					// after this call.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);	// Set this before broadcasting Intent so it's there as soon as the Activity receives the Intent
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so savePlaylist moves the status on to
					// SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, saveFileName);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current playlist, so SAVE after a successful EXPAND writes the
				// expanded playlist.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads the specified playlist
	 * @param playlistFileName name of the playlist file
	 * @param maxAgeMillis maximum accepted age of the saved playlist; 0 or less accepts any age
	 * @return The loaded playlist, or null if no playlist could be loaded
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) { 
			try {
				// Captured before load() so that the time spent reading the file does not count
				// toward the playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if ( !(playlistLoader.isCancelled() || playlistLoader.isFailed()) ) {
					final long actualAgeMillis = currentTimeMillis - playlistLoader.timestamp; 
					// A non-positive maxAgeMillis accepts any age. Otherwise, with a limit of one
					// day (86,400,000 ms) and a timestamp two hours old, the age is 7,200,000 ms
					// and the playlist is FRESH. A timestamp in the future gives a negative age
					// and counts as STALE.
					if ( maxAgeMillis <= 0 || (actualAgeMillis >= 0 && actualAgeMillis <= maxAgeMillis) ) {
						playlist = playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sets currentPlaylist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					// A failed load sets no status of its own, so the status stays LOADING when
					// the NOT_LOADED broadcast is sent.
					playlist = null;
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		// A null playlist or a null or empty file name skips the save and reports ERROR_SAVING
		// below.
		if ( (playlist != null) && (fileName != null) && !"".equals(fileName) ) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so that onDestroy sees the SAVING status and does not
			// cancel this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					success = true;
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(fileName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Covers both rejected input and an IOException from save().
		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        putStatusPref(STATUS_PREF, status);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ( preferences != null ) { 
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ( preferences != null && preferences.contains(STATUS_PREF) ) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio628974_PlaylistManager.BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio628974_PlaylistManager.EXTRA_FILENAME, fileName); 
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio628974_PlaylistManager.BROADCAST_PLAYLISTMANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio628974_PlaylistManager.EXTRA_STATUS, status.name());
		if ( fileName != null ) {
			broadcastIntent.putExtra(Audio628974_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(Audio628974_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The prefix used for all broadcast Intent action names.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
