/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in the volatile
 * field and in private shared preferences under STATUS, so other components can query progress
 * through readStatus and the is... helpers without binding. Results leave as local broadcasts
 * carrying filename, playlist ID or status. The static currentPlaylist links the actions: LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it, so they need an earlier successful load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, outside the worker queue.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	// Local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Currently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Loader for the current load or save, replaced by each. It is volatile because onDestroy and
	 * onStartCommand read it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	/**
	 * Expander from the latest EXPAND. It is kept after that job ends, so if it was cancelled, a
	 * later LOAD on this instance also reports CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander builder;

	// Cancellation flag.
	private volatile boolean cancelled;

	/**
	 * Last value passed to setStatus; broadcasts copy its name, while other components read the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager()
	{
		// Name given to the IntentService worker thread.
		super("Audioplayer_1591323837_2adf0fdee9_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.LOAD", null, context,
				PlaylistManager.class);
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which runs only when the
		// age limit is above 0; without this extra, onHandleIntent would apply a one-day limit.
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the preferences are missing or hold no STATUS key; otherwise it parses
	 * the enum name that putStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before any
	 * broadcast that follows.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs =
			this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public static String getPrefsName()
	{
		return "com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.";
	}

	/**
	 * The field is updated first, so a broadcastError or status extra sent right after reads the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Sends ERROR with the current status; filename and playlist ID are attached only when
	 * non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null)
		{
			intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so the value is shared by every service instance and caller in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. In the
	 * cancelled case no status is set here, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Stored in the field before open, so a CANCEL that arrives during the read can mark this
		// loader cancelled.
		this.fileHandler = new Playlist.PlaylistLoader();

		if (this.fileHandler != null)
		{
			try
			{
				boolean load = true;
				// The time is taken before open, so reading time is not counted in the age.
				long currentTime = System.currentTimeMillis();

				this.fileHandler.open(this, filename);

				if (this.fileHandler.isCancelled() || this.fileHandler.hasFailed())
				{
					load = false;
					if (this.fileHandler.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

				if (load)
				{
					long age = currentTime - this.fileHandler.timestamp;

					// Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago,
					// age exceeds the limit and the result is STALE; a timestamp in the future
					// (age < 0) is also STALE.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
					{
						// The playlist has expired.
						setStatus(PlaylistStatus.STALE);
						load = false;
					}
				}

				if (load)
				{
					// AudioService is told about the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					playlist = this.fileHandler.load(this);
					setStatus(PlaylistStatus.FRESH);

					// Tell the service about the new playlist.
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast; otherwise writes through a new loader that wraps the playlist and sends
	 * PLAYLIST_SAVED on success.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savedOK = true;

		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			savedOK = false;
		}

		if (savedOK)
		{
			// While status is SAVING, onDestroy leaves the loader stored just below running.
			setStatus(PlaylistStatus.SAVING);

			// Save the loaded playlist.
			fileHandler = new Playlist.PlaylistLoader(playlist);

			if (fileHandler != null)
			{
				try
				{
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					savedOK = false;
					e.printStackTrace();
				}
			}
			else
			{
				savedOK = false;
			}
		}

		if (!savedOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Create a broadcast sender.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is cancelled, by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((this.fileHandler != null) && (this.fileHandler.isPending() || this.fileHandler.isRunning()))
			{
				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the current status is.
		if ((this.builder != null) && (this.builder.isPending() || builder.isRunning()))
		{
			this.builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService runs one intent at a time on its worker thread, so LOAD, EXPAND and SAVE jobs
	 * never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first, so isLoadingOrExpanding reports true for the whole job, including the
				// filename check.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMilliseconds =
					intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				if ((filename == null) || "".equals(filename))
				{
					// The caller did not provide a filename to load. Return error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after loading, so a cancel wins even when loadPlaylist returned a
					// playlist; the cancelled flag is never cleared in this class, so once set it
					// marks every later load on this instance.
					if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((builder != null) && builder.isCancelled()))
					{
						// This job has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING (also after a
						// failed open), or still LOADING after a cancelled open.
						if (playlist == null)
						{
							// An error must have occurred.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
								.setAction("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else
						{
							// Inform the caller that the playlist loaded successfully.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is the one just loaded.
							PlaylistManager.currentPlaylist = playlist;

							loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Without a current playlist, the job ends with ERROR_EXPANDING and an ERROR
				// broadcast carrying neither filename nor ID.
				Playlist workingPlaylist = currentPlaylist;
				String playlistID = null;

				if (workingPlaylist != null)
				{
					playlistID = workingPlaylist.id;
					// Each of these IDs must name a string-array resource, because getStringArray
					// reads them below.
					int filesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savedPlaylistFileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, since "".equals(null) is false; if the
					// flag is then true, savePlaylist rejects the null name with ERROR_SAVING. An
					// empty name keeps saveAfterExpanding false.
					if (!"".equals(savedPlaylistFileName))
					{
						saveAfterExpanding =
							intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Expand the playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						// The early return leaves CANCELLED_EXPANDING as the stored status.
						return;
					}
					else
					{
						if (workingPlaylist != null)
						{
							Resources resources = this.getResources();

							if (resources != null)
							{
								// Assigned before building, so onStartCommand or onDestroy can
								// cancel it mid-expansion.
								builder = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);

								if (builder != null)
								{
									String[] dataURLs = resources.getStringArray(filesResID);
									String[] trackNumbers = resources.getStringArray(titlesResID);
									String[] trackDescriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									// The expanded playlist takes the working playlist's ID, title
									// and metadata; only its tracks come from the four arrays.
									builder.creator = workingPlaylist.creator;
									builder.image = workingPlaylist.image;
									builder.annotation = workingPlaylist.annotation;
									builder.info = workingPlaylist.info;
									expandedPlaylist = builder.addTracks(dataURLs, trackNumbers, trackDescriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion outweighs a built result: the expanded playlist is
					// dropped and currentPlaylist keeps the unexpanded one.
					if ((builder != null) && builder.isCancelled())
					{
						// This job has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// The playlist was expanded successfully.
							setStatus(PlaylistStatus.EXPANDED);

							// Tell the service about the expanded playlist.
							AudioService.playlistExpanded(expandedPlaylist);

							Intent intent2 = new Intent();
							intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is the one just expanded.

							PlaylistManager.currentPlaylist = expandedPlaylist;

							intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(intent2);

							// Saving runs last, after the EXPANDED broadcast, so the status moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, savedPlaylistFileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before savePlaylist sets it again, so onDestroy skips cancelling the loader
				// for the whole job.
				setStatus(PlaylistStatus.SAVING);

				Playlist workingPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(workingPlaylist, filename);
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called on the main thread when an intent arrives, before IntentService queues it, so CANCEL
	 * reaches a job still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.quatefen.sadsongs.Audioplayer_1591323837_2adf0fdee9.PlaylistManager.action.CANCEL".equals(action))
			{
				// Marks the flag and both helpers, so a load, an expansion or a later check in
				// onHandleIntent can each notice the cancel.
				cancelled = true;

				if (fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null)
				{
					builder.cancel();
				}

				// The CANCEL intent is still passed to super below, and onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startID);
	}

}
