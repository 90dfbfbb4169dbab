package com.mirono.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mirono.newalbum.Playlist.PlaylistBuilder;
import com.mirono.newalbum.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Progress is stored in shared preferences so other components can read it, and results go
 * out as local broadcasts.
 */
public class Audio548706_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist is shared with callers outside the service and outlives each service
	 * instance.
	 */
	private static Playlist currentPlaylist;
	
	/* Prefs */
	private static final String PREFID = "com.mirono.newalbum.Audio548706.PlaylistManager";
	/**
	 * Shared preferences key under which setStatus stores the status name, read back by getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/* Actions */
	private static final String ACTION_PREFIX = PREFID + '.';
	private static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "CANCEL";
	
	/* Action extras */
	private static final String ACTION_EXTRA_PREFIX = "com.mirono.newalbum.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = ACTION_EXTRA_PREFIX + "FILENAME";
	/**
	 * Sent as 0 by createLoadIntent, which turns off the age check; if the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = ACTION_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = ACTION_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = ACTION_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ACTION_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/* Action Broadcasts */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never cleared, so it covers the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	
	/**
	 * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio548706_PlaylistManager()
	{
		super("Audio548706_PlaylistManager");
	}
	
	
	/**
	 * Create an intent that can be passed to startService to load a playlist.
	 * 
	 * @param context			The application context
	 * @param filename			The name of the file to load the playlist from.
	 * 
	 * @return					The newly created Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio548706_PlaylistManager.class);
		intent.putExtra(Audio548706_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age.
		intent.putExtra(Audio548706_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load and return a playlist.
	 * 
	 * @param filename			The name of the file to load the playlist from.
	 * @param maxAgeMillisecs	The maximum age, in milliseconds, of a playlist.
	 * 
	 * @return					The loaded and reconstituted playlist, or null if cancelled, or the playlist failed to load, or is considered too old
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the age does not include how long the load
				// took.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.state == PlaylistLoader.LoadState.FAILED)) // Not cancelled and not failed
				{
					final long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. A stale
					// playlist returns null without being set as current.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{ // Playlist is too stale/old to use
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.state == PlaylistLoader.LoadState.FAILED) // Failed without throwing
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) // The playlist file was not found
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // There was an error reading the saved playlist
			}
		}
		return playlist;
	}
	
	/**
	 * Get the playlist status.
	 * 
	 * @return					The playlist status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		// Missing preferences or a missing key yield UNKNOWN. valueOf throws on a stored name that
		// matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFID, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	/**
	 * Get the prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to the specified file.
	 * 
	 * @param playlist			The playlist to save
	 * @param filename			The file to save it to
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Null or empty input is reported as a save error, not thrown.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.state = PlaylistLoader.LoadState.WRITING;
			DataOutputStream dataOutputStream = null;
			try
			{
				dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(dataOutputStream);
				loader.state = PlaylistLoader.LoadState.COMPLETED;
			}
			catch (IOException e)
			{
				loader.state = PlaylistLoader.LoadState.FAILED;
				// The exception is rethrown so the outer handler sets the error status and
				// broadcasts it; the finally block still closes the stream first.
				throw e;
			}
			finally
			{
				if (dataOutputStream != null)
				{
					try
					{
						dataOutputStream.flush();
					}
					finally
					{
						dataOutputStream.close();
					}
				}
			}
			
			setStatus(PlaylistStatus.SAVED);
			
			/* Broadcast that the playlist was saved */
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status, storing it in the preferences.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so the worker thread waits until getStatus in other
		// components can see the new status.
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFID, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast a playlist error.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before this call, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	/**
	 * Get the current playlist.
	 * 
	 * @return					The current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Test if the playlist is currently being expanded.
	 * 
	 * @return					Whether the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// Read from preferences instead of the instance field, so it works without a reference to
		// the running service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Test if the playlist is currently being loaded or expanded.
	 * 
	 * @return					Whether the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Test if the playlist is currently being saved or expanded.
	 * 
	 * @return					Whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Loads are marked cancelled on destroy, but a save in progress is left to finish so the
		// file is not left half written.
		if (status != PlaylistStatus.SAVING) // A save in progress is not interrupted
		{
			if (loader != null && (loader.state == PlaylistLoader.LoadState.READING || loader.state == PlaylistLoader.LoadState.WRITING))
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == PlaylistBuilder.ExpandState.PENDING || expander.state == PlaylistBuilder.ExpandState.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handle load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before validation, so any observer sees the request while it
				// is in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrives during the load overrides whatever result came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result without a cancel means stale, missing or unreadable; the
						// extra carries which of these it was.
						if (playlist == null)
						{
							/* Broadcast that no playlist was loaded */
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							/* Broadcast the loaded playlist */
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is updated before the broadcast, so receivers
							// can find the playlist by the id they are sent.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Pass the id rather than the playlist itself
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports it as a save
					// error.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled)
					{ // Cancelled before starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return; // Reported once; nothing was expanded
					}
					else // Not cancelled
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								expander = new PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null)
								{
									// A resource id of 0 (missing extra) makes getStringArray
									// throw Resources.NotFoundException.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.flags = playlist.flags;
									expander.options = playlist.options;
									expander.attributes = playlist.attributes;
									expander.extras = playlist.extras;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during addTracks wins even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{ // Expanding has been cancelled, so post that state
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							/* Broadcast the expanded playlist */
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); // Pass the id rather than the playlist itself
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								// Only runs after a successful expand; the status moves from
								// EXPANDED on to SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
				else
				{ // No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here on the main thread, because onHandleIntent would only see it
		// after earlier queued work had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels a running loader or expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
