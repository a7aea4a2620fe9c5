/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intent at a time, and reports each outcome as a local broadcast.
 * The playlist most recently loaded or expanded is kept in a static field that other code reads
 * and writes through the package-private accessors. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and its helpers. A cancel request is handled in onStartCommand on the main thread,
 * where it flags the loader or expander that the worker thread may be running.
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

public class Audio628977_PlaylistManager extends IntentService
{
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_CANCEL = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.action.EXPAND";
	
	public static final String BC_PLAYLIST_LOADED = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_SAVED = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BC_ERROR = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.broadcast.ERROR";
	
	public static final String SHARED_PREF_NAME = "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Both fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work. loader holds either a loading or a
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives each service instance and stays readable between intents.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never cleared on this instance, so any ACTION_EXPAND handled
	 * later by the same instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	public Audio628977_PlaylistManager()
	{
		super("Audio628977_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio628977_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, loader holds the saver made in savePlaylist, so it is left running. Any
		// other pending or running load is marked cancelled, and the expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here rather than in onHandleIntent, because the worker handles intents in
			// order and would see a cancel only after the running load or expansion had finished.
			// The intent is still passed to super and queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loading, because a cancel may have arrived on the main thread
					// while loadPlaylist was running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BC_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before sendBroadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								Audio628977_PlaylistManager.currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS gives the reason set by loadPlaylist: STALE, NOT_FOUND
							// or ERROR_LOADING. It stays LOADING when the loader reports failure,
							// because that path sets no status.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);

							return;
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so that a later setCurrentPlaylist cannot swap the playlist
				// during expansion.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Each id falls back to 0 when its extra is missing, so callers must supply
					// all four string-array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If the flag is set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					
					if (!cancelled)
					{
						if (playlist != null)
						{
							final Resources res = getResources();
							
							if (res != null)
							{
								// Kept in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs. The source playlist's artist,
								// album, image and genre are copied onto it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if (expander != null)
								{
									final String[] fileNames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									expander.artist = playlist.artist;
									expander.album = playlist.album;
									expander.imageUrl = playlist.imageUrl;
									expander.genre = playlist.genre;
									
									expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// A cancel during expand takes priority, even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before currentPlaylist is replaced and before
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio628977_PlaylistManager.currentPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (save)
							{
								// Saving after the broadcast means the final stored status is
								// SAVED or ERROR_SAVING, not EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored even when savePlaylist is about to reject a null playlist or
				// filename and switch to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or reported failed, with
	 * the status set accordingly except in the failed case. Replacing the loader field lets a
	 * cancel reach this load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load, so time spent reading the file does not add to its age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled())
				{
					if (!loader.isFailed())
					{
						final long fileAgeMillis = now - loader.timestamp;
						
						// With maxAgeMillis = 86,400,000 and a timestamp two days old, the age is
						// 172,800,000, which exceeds the limit, so the result is STALE and null. A
						// timestamp in the future gives a negative age, which is also stale. A
						// maxAgeMillis of 0 or less skips the check.
						if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);

							// Runs on the worker thread before the caller stores or broadcasts the
							// playlist.
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field as a saver, replacing any earlier loader. onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					
					// Returning here keeps the error path below for failures only.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace( );
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				result = PlaylistStatus.valueOf( prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) );
			}
		}
		
		return result;
	}
	
	/**
	 * Each helper reads the persisted status, so it can be called from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a file that exists loads no matter how old
	 * it is.
	 */
	static Intent createLoadIntent(final Context context, final String startFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628977_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, startFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS carries the status current when the broadcast is sent. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
	
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Matches the start of every ACTION_ and BC_ constant, but not the EXTRA_ constants, which
	 * omit the Audio628977 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev872461.app1074912.Audio628977.PlaylistManager.";
	}
}
