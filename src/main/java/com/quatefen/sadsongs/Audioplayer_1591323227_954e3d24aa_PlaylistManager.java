/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist, expansion builds a new playlist from string-array resources
 * on top of the current one, and saving goes through savePlaylist. Each status change is written
 * both to the status field and to private SharedPreferences, so other components can poll it
 * through readStatus and its helpers. The static currentPlaylist is shared with callers and is
 * replaced after a successful load or expansion. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which sets the volatile flag and cancels the helpers that the worker thread
 * checks.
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

public class Audioplayer_1591323227_954e3d24aa_PlaylistManager extends IntentService
{
	/**
	 * Helper for the latest load or save; savePlaylist replaces it too, so it refers to whichever
	 * ran last. Volatile because onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast goes through it, so intents stay within this app's
	 * process.
	 */
	private LocalBroadcastManager cs;

	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances and is read and written by callers through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;

	private static final String PREFIX = "com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.";

	public static String getKeyPrefix()
	{
		return PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
	 * extra gets a one-day limit instead.
	 */
	static Intent buildLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1591323227_954e3d24aa_PlaylistManager.class);

		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);

		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service; a
	 * missing key gives UNKNOWN. The stored string must be an enum constant name, since valueOf
	 * throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);

		// Busy means a save or an expansion; LOADING alone does not count.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1591323227_954e3d24aa_PlaylistManager()
	{
		super(Audioplayer_1591323227_954e3d24aa_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		cs = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If state saving is still going on, don't interrupt it.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() || playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; a null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

				// Without the extra, a file older than 86,400,000 ms (one day) counts as stale.
				final long maxAge = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancel check wins over a result, so a playlist read just before
					// cancellation is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent i = new Intent();

						i.setAction("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast so receivers can fetch the playlist through
						// getCurrentPlaylist; only its id travels in the intent.
						currentPlaylist = playlist;

						i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						cs.sendBroadcast(i);
					}
					else
					{
						Intent i = new Intent();
						i.setAction("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);

						cs.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the shared playlist, so a load must have succeeded first;
				// otherwise the outer else reports ERROR_EXPANDING with no id.
				final Playlist basePlaylist = getCurrentPlaylist();

				if (basePlaylist != null)
				{
					final String baseId = basePlaylist.id;

					Playlist expandedPlaylist = null;

					// Each ID must name a string-array resource; an absent extra reads as 0.
					final int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);

					final int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					final int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

					// Saving is honoured only for a non-empty filename; a null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) ? intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// A CANCEL that arrived before this intent was taken ends expansion here
					// without building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand can cancel it
							// mid-run.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

							if (playlistExpander != null)
							{
								final String[] fileNames = resources.getStringArray(filesResId);

								final String[] titles = resources.getStringArray(titlesResId);

								final String[] descriptions = resources.getStringArray(descriptionsResId);

								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the base playlist's description,
								// shuffle, position and repeat settings.
								playlistExpander.description = basePlaylist.description;

								playlistExpander.shuffle = basePlaylist.shuffle;

								playlistExpander.position = basePlaylist.position;

								playlistExpander.repeat = basePlaylist.repeat;

								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent i = new Intent();
						i.setAction("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						cs.sendBroadcast(i);

						// Saving comes after the expanded broadcast, so the status then moves on
						// from EXPANDED to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared playlist holds now; a null playlist ends in
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();

				final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
	 * otherwise it returns null with a status saying why. A cancelled loader leaves the status at
	 * LOADING, and onHandleIntent detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so load time does not add to the age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long lastModified = playlistLoader.lastModified;

					final long age = now - lastModified;

					// For example, now 10,000 and lastModified 4,000 give age 6,000: fresh for
					// maxAge 7,000, stale for 5,000. A negative age is stale unless maxAge is 0 or
					// less.
					if (maxAge <= 0L || (age >= 0 && age <= maxAge))
					{
						p = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Writes the playlist through a new loader built around it, then broadcasts PLAYLIST_SAVED.
	 * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					saved = true;

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
	 * work already under way on the worker thread. super still queues the CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Indicate that this IntentService has been cancelled
			cancelled = true;

			// If loading or expanding, stop it.

			if(playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored copy in step; each status change goes through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);

		cs.sendBroadcast(i);
	}

	/**
	 * The status extra comes from the field, so callers set the error status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();

		i.setAction("com.quatefen.sadsongs.Audioplayer_1591323227_954e3d24aa.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		cs.sendBroadcast(i);
	}
}
