/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The playlist being worked on lives in a
 * static field shared through the two accessors: load and expand replace it, and save writes
 * whatever it holds. Each step records a status both in a volatile field and in private shared
 * preferences, so other components can query it through the static helpers. Cancel intents are
 * acted on in onStartCommand on the main thread, so they reach a loader or expander that is busy
 * on the worker. Expand needs a playlist to be loaded or set first, and it can chain a save
 * afterwards.
 */
package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628970_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by every action and broadcast string below, so all of them are
     * namespaced under this component.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev872461.app1074912.Audio628970.PlaylistManager.";
    }

    /**
     * These actions are dispatched in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners; the error broadcast carries the status name
     * so receivers can tell which step failed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys used both in incoming request intents and in outgoing broadcasts; FILENAME and
     * PLAYLIST_ID travel in both directions.
     */
    private static final String PLAYLIST_STATUS = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_FILENAME = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus persists the status name, read back by
     * loadStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev872461.app1074912.Audio628970.PlaylistManager";

    /**
     * Shared across threads without locking; load and expand replace it on the worker thread.
     */
    private static Playlist currentPlaylist;
    
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

    public Audio628970_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio628970_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is marked cancelled on shutdown, unless the recorded status is SAVING,
        // in which case it is left alone.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander that is still pending or running is cancelled, so onHandleIntent reports
        // CANCELLED_EXPANDING if it checks afterwards.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	    // expander that is busy on the worker; onHandleIntent later ignores the cancel intent.
	    if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
		        if (playlistLoader != null) {
			        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        if (playlistExpander != null) {
			        playlistExpander.cancel();
		        }
				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
		    }
	    }
	    // Super queues the intent for onHandleIntent on the worker thread and supplies the return
	    // code.
	    return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation is checked first and wins over any result. A null result sends
            // NOT_LOADED with the status loadPlaylist left, such as STALE or NOT_FOUND. A loaded
            // playlist becomes currentPlaylist before LOADED is sent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // A value of 0 or less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING
                // without a filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Looks at the service flag, the loader's own state and any expander left from
                    // an earlier expand.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
					                || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The playlist is non-null here, since both null outcomes returned above.
                if (playlist != null) {
                    // broadcast result from loadPlaylist
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(PLAYLIST_FILENAME, filename);
                    loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the shared reference, so a concurrent
                // setCurrentPlaylist cannot swap the source mid-expand.
                final Playlist playlist = currentPlaylist;
                Playlist result = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string array resource; getStringArray throws
                    // Resources.NotFoundException for an id that names none, such as the 0
                    // default.
                    int filesId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                    // Saving needs the flag set and a filename other than "". A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
                    // Checked only once, before expanding; a cancel that arrives later is seen
                    // through the expander's own state below.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null){
                        Resources res = getResources();
                        if (res != null) {
	                        // A new expander per request, stored in the field so that
	                        // onStartCommand and onDestroy can cancel it while expand runs. It
	                        // copies artist, image, album and genre from the source playlist and
	                        // consumes the four parallel arrays before build produces the result.
	                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						    if (playlistExpander != null) {
	                            String[] files = res.getStringArray(filesId);
	                            String[] titles = res.getStringArray(titlesId);
	                            String[] descriptions = res.getStringArray(descriptionsId);
	                            String[] trackTypes = res.getStringArray(trackTypesId);
	                            playlistExpander.artist = playlist.artist;
	                            playlistExpander.imageUrl = playlist.imageUrl;
	                            playlistExpander.album = playlist.album;
	                            playlistExpander.genre = playlist.genre;
							    result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                        }
                        }
                    }
					// A cancel during expand takes precedence over any result already built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
						return;
					}
					// On success the status becomes EXPANDED, currentPlaylist is replaced, and an
					// EXPANDED broadcast carrying only the id is sent. An optional save follows,
					// which sets its own status and sends its own broadcast.
					if (result != null){
	                    setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the result before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(result);
	                    // broadcast the expanded playlist
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = result;
	                    broadcastIntent.putExtra(PLAYLIST_ID, result.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
                        if (save) {
	                        savePlaylist(result, filename);
                        }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING when it is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
	            // cancelling is handled in onStartCommand
	        }
        }
    }

	/**
	 * Loads through a fresh PlaylistLoader, kept in the field so it can be cancelled. A playlist
	 * is returned only when the load neither fails nor is cancelled and passes the age check.
	 * Otherwise null is returned, with the status recording why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example with maxAgeMillis 86400000: an age of 90000000 is STALE, while
					// 3600000 is FRESH. A timestamp in the future gives a negative age, which is
					// also treated as STALE.
					long age = now - playlistLoader.timestamp;
		            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
			            // playlist is too old
	                    setStatus(PlaylistStatus.STALE);
		            } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
			            // AudioService receives the playlist before onHandleIntent stores it in
			            // currentPlaylist and broadcasts it.
			            AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
	            // The FileNotFoundException catch must come first because it is a subclass of
	            // IOException; other I/O failures map to ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success sets SAVED and
     * broadcasts the filename. A null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now targets the save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
	        try {
	            playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastSaved(filename);
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it, so loadStatus in other components sees the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                                                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reflects the last persisted status, which survives process restarts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request aimed at this service; a max age of 0 turns off the staleness check,
     * so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628970_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * The saved broadcast carries only the filename.
	 */
	private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Always includes the current status name; filename and id are added only when non-null, so
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
