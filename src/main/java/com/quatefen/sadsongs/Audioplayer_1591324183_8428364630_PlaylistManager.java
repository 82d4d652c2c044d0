/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action: LOAD reads a
 * file through Playlist.Loader, EXPAND rebuilds the static loadedPlaylist from string-array
 * resources through Playlist.Expander and may then save it, and SAVE writes loadedPlaylist to a
 * file. Each status change goes to a volatile field and to SharedPreferences, so the static status
 * helpers work without a service instance. CANCEL is handled in onStartCommand on the main thread,
 * so it can reach a job that is already running.
 */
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

public class Audioplayer_1591324183_8428364630_PlaylistManager
		extends IntentService
{
	/**
	 * Shared by the action names and the broadcast names; the extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX =
			"com.quatefen.sadsongs.Audioplayer_1591324183_8428364630.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered inside this app's process get them.
	 */
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PREFIX =
			"com.quatefen.sadsongs.PlaylistManager.extra.";

	/**
	 * EXTRA_FILENAME is read by LOAD, SAVE and EXPAND (as the save target) and is echoed back in
	 * broadcasts; EXTRA_STATUS carries a PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The SharedPreferences file where setStatus persists the status under PREF_STATUS, as the
	 * enum constant's name.
	 */
	public static final String PREFS = "com.quatefen.sadsongs.Audioplayer_1591324183_8428364630.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	/**
	 * Broadcasts read this field, so each path calls setStatus before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance: LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist loadedPlaylist;

	/** Optional service that loads and save a file-based playlist in the
	 * background. Use static method createLoadIntent to create
	 * a suitable intent to send to this service. Or just start
	 * the service and send all your intents from that point (since
	 * this is running as an intent service, it can queue loads and
	 * will not try to load two playlists at once). */
	public Audioplayer_1591324183_8428364630_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1591324183_8428364630_PlaylistManager.class.getSimpleName());
	}

	/** Creates an intent to send to Audioplayer_1591324183_8428364630_PlaylistManager.
	@param context Your context
	@return An intent that will start the playlist manager service and
	make it load the playlist with the given filename. */
	static Intent createLoadIntent(
			Context context, String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591324183_8428364630_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so intents from this helper load
		// the file whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/** Loads the playlist from the given file using a Loader.
	@return The loaded playlist or null if the playlist could not be loaded
	or its age is outside maxAge. */
	private Playlist loadPlaylist(
			String filename, long maxAge)
	{
		Playlist playlist = null;
		// Kept in the field so a cancel from onStartCommand or onDestroy can mark this loader
		// CANCELLED while it reads.
		loader = new Playlist.Loader();

		if (loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of the job.
				final long timeStarted = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel this returns null without changing the status; the caller checks the
				// cancel flags. On failure the status becomes ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{	/* cancelled or failed, nothing to return */
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					/* skip the playlist if its age is outside maxAge */
					boolean expand = true;
					// Example: timeStarted 10000 and loader.timestamp 4000 give age 6000; with
					// maxAge 5000 the file is STALE and never read. A timestamp later than
					// timeStarted gives a negative age, which is STALE too.
					if (maxAge > 0L)
					{
						final long age = timeStarted - loader.timestamp;
						if (age < 0L ||
								age > maxAge)
						{	expand = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (expand)
					{
						// Only a read that gets this far sets FRESH, and AudioService gets the
						// playlist before the caller broadcasts it.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Every path but a successful read returns null; the status set above tells the caller
		// why.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored text that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				playlistStatus = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING; an IOException falls through to the same tail, while a successful write
	 * returns before it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;	// came back normally, we're done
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
	 * commit writes the preference synchronously, so the static status helpers see the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pref, PlaylistStatus newStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pref, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers get null for the ones
	 * left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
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

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * status written even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in a save is left alone, so a running write is not marked CANCELLED when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// load a file-based playlist

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age applies only when the extra is absent; createLoadIntent
				// sends 0 to turn the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive through the service flag, the loader or the expander;
					// any of them reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells receivers whether the file was STALE, NOT_FOUND
						// or failed with ERROR_LOADING.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets the new playlist.
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
				else
				{	// no filename given
					// An empty filename is passed on as an extra; a null one is left out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// expand the loaded playlist with the tracks from the given resource arrays

				Playlist playlist = null;
				String filename = null;
				String playlistId = null;

				// Taken into a local, so a later change to the static field cannot swap the
				// playlist in the middle of expanding.
				Playlist orgPlaylist = loadedPlaylist;

				if (orgPlaylist != null)
				{
					playlistId = orgPlaylist.id;

					// A missing resource-id extra comes back as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this check, so save can be true; savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that came before this point stops the job before any resource is
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orgPlaylist.id);
						return;
					}
					else if (orgPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the original's id and name, and the lines
							// below copy its description, author, category and artwork.
							expander = new Playlist.Expander(orgPlaylist.id, orgPlaylist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = orgPlaylist.description;
								expander.author = orgPlaylist.author;
								expander.category = orgPlaylist.category;
								expander.artwork = orgPlaylist.artwork;

								// The four arrays go to addTracks as parallel lists, and build
								// returns a new playlist rather than changing orgPlaylist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during the build wins over a built playlist, which is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null)
					{
						// Status becomes EXPANDED before AudioService is told, and the broadcast
						// follows.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and receivers of the broadcast both get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}

						// playlist was successfully expanded...if the user wants us to,
						// save the playlist to a file
						if (save)
						{
							// The save runs after the expanded broadcast and sends its own SAVED
							// or ERROR broadcast.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null or the build produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{	// playlist has not been loaded
					// With nothing loaded, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no playlist loaded, savePlaylist sends ERROR_SAVING along with the
				// requested filename.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, not after earlier intents in the
			// worker's queue.
			if (ACTION_CANCEL.equals(action))
			{
				// set the cancelled flag and cancel the current load or expander op
				// whichever one is taking place right now, then kill self
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// The superclass still queues every intent, CANCEL included; onHandleIntent does nothing
		// with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
