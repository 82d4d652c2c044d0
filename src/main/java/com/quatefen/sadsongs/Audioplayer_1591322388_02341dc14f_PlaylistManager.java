package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists that can be expanded and/or loaded from and saved to a file.
 */
public class Audioplayer_1591322388_02341dc14f_PlaylistManager extends IntentService
{
	// ----------------------------------------------------------------------------------------------------------
	// Constants, etc.
	// ----------------------------------------------------------------------------------------------------------
	
	// Prefix for action to create this object.
	private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322388_02341dc14f.PlaylistManager.";
	
	// Prefix for broadcast actions.
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	// Prefix for intent extras.
	private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
	
	// Name of SharedPreferences file used to persist status.
	private static final String PREFERENCES_FILE_TAG = "com.quatefen.sadsongs.Audioplayer_1591322388_02341dc14f.PlaylistManager";
	
	// Tag in SharedPreferences file for status persistence.
	private static final String PREFERENCES_STATUS_TAG = "STATUS";
	
	/**
	 * Static so the playlist outlives a single service instance; the next LOAD, EXPAND or SAVE
	 * intent, or any caller of getCurrentPlaylist, reads it from here.
	 */
	private static Playlist currentPlaylist; // The last loaded, expanded or set playlist

	// ----------------------------------------------------------------------------------------------------------
	// Actions, extras and categories
	// ----------------------------------------------------------------------------------------------------------
	
	/**
	 * Package access for action to create intent to load Playlist.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Package access for action to create intent to expand Playlist.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Package access for action to create intent to save Playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Package access for action to create intent to cancel last opertaion.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Action to broadcast when a Playlist has been loaded.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Action to broadcast when a Playlist has been expanded.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Action to broadcast when a Playlist has been saved.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Action to broadcast when a Playlist has not been successfully loaded.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Action to broadcast when an error has occurred.
	 */
	static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Category to broadcast.
	 */
	static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * Extra to indicate action status.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Extra to specify filename of Playlist file to load from or save to.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Extra to specify max age of the file being requested to load.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Extra to specify ID of Playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Extra to indicate Playlist file needs to be saved after expansion.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra to specify ID of resource containing array of filenames to expand.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * Extra to specify ID of resource containing array of titles for each filename to expand.
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * Extra to specify ID of resource containing array of descriptions for each filename to expand.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra to specify ID of resource containing array of track types for each filename to expand.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// ----------------------------------------------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------------------------------------------
	
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// ----------------------------------------------------------------------------------------------------------
	// Static methods
	// ----------------------------------------------------------------------------------------------------------
	
	static Intent createLoadIntent(final Context packageContext, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1591322388_02341dc14f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent never uses
		// the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		PlaylistStatus errorStatus = null;

		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the file is opened, so the age counts from the start of
				// the request.
				final long currentSystemTime = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				// When the loader is cancelled or failed, the result stays null and the status is
				// left as the caller set it.
				if ( ! playlistFile.isCancelled() && ! playlistFile.isFailed())
				{
					final long ageMillisecs = currentSystemTime - playlistFile.timestamp;
					
					// The age check runs only when maxAgeMillisecs is positive. A timestamp in the
					// future gives a negative age, which also counts as stale.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) 
					{
						playlist = null;
						
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Exceptions only record a status, applied here once. A missing file gives NOT_FOUND;
			// any other IOException gives ERROR_LOADING.
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}

	/**
	 * Static and read from SharedPreferences so callers without the service instance can query
	 * progress. Returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper packageContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = packageContext.getSharedPreferences(PREFERENCES_FILE_TAG, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			// The stored string must be a PlaylistStatus constant name, as persistStatus writes
			// it; valueOf throws on anything else.
			if (preferences.contains(PREFERENCES_STATUS_TAG))
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		 currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null)
			{
				return;
			}
			
			try
			{
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returns early so the error status below is set only on failure.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);		
	}

	/**
	 * Every change is persisted as well, so readStatus and the isLoading/isSaving helpers see the
	 * same value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		persistStatus(PREFERENCES_STATUS_TAG, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

		broadcastIntent.addCategory(BROADCAST_CATEGORY);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(final String tag, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_TAG, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(tag, String.valueOf(status.name()));

				// commit writes synchronously, so the status is on disk before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		
		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return ((readStatus(contextWrapper) == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	// ----------------------------------------------------------------------------------------------------------
	// Event methods and non-static methods
	// ----------------------------------------------------------------------------------------------------------
	
	public Audioplayer_1591322388_02341dc14f_PlaylistManager()
	{
		super("Audioplayer_1591322388_02341dc14f_PlaylistManager");
	}

	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// An active save is not cancelled on destroy. Only loads, or saves started while the
		// status is not SAVING, are marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isExpanding()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default max age is one day.
				
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if ((filename != null) && !("".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							
							broadcastIntent.addCategory(BROADCAST_CATEGORY);

							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						
						broadcastIntent.addCategory(BROADCAST_CATEGORY);
						
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, the last also if the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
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
				
				// Expansion always starts from the current playlist. With none, the error
				// broadcast has neither filename nor playlist ID.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;

					final String playlistID = sourcePlaylist.id;
					
					// All four resource IDs are required. The default 0 is not a valid resource
					// ID, so getStringArray would throw for a missing extra.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check. With the flag set, the save then rejects
					// it and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (playlistExpander != null)
							{
								final String[] filenames = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								playlistExpander.title = sourcePlaylist.title;

								playlistExpander.genre = sourcePlaylist.genre;

								playlistExpander.description = sourcePlaylist.description;
								
								playlistExpander.artwork = sourcePlaylist.artwork;
								
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notifies with the expanded playlist, which the broadcast below sends by
						// ID.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							
							broadcastIntent.addCategory(BROADCAST_CATEGORY);

							// Replaces the source playlist before the broadcast and before any
							// save, so the save writes the expanded playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistID);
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
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	// Called when a new intent is delivered.
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// IntentService handles intents one at a time on a worker thread, so a queued CANCEL would
		// run only after current work ends. Acting here, on the main thread, stops work in
		// progress. The intent is still passed on to super and ignored in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel any active work before stopping the service.
			
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
