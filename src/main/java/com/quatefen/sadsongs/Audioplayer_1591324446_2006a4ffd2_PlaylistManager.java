/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome with a local broadcast. onStartCommand reacts to cancel requests at once on the main
 * thread by marking the active loader or expander. onHandleIntent handles the other actions one at
 * a time, in the order they arrive. Every step goes through setStatus, which stores the status in
 * a field and also writes it to private SharedPreferences, so static helpers such as readStatus
 * can check progress without a service instance. The playlist from the last successful load or
 * expansion is kept in a static field, and later expand and save requests work on it.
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

public class Audioplayer_1591324446_2006a4ffd2_PlaylistManager extends IntentService
{
	/**
	 * Action strings choose the branch in onHandleIntent; ACTION_CANCEL does its work in
	 * onStartCommand instead, before the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.action.CANCEL";
	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 h × 3600 s × 1000 ms = 86,400,000 ms; used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
	/**
	 * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFERENCES_NAME = "com.quatefen.sadsongs.Audioplayer_1591324446_2006a4ffd2.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and outlives a single service run
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public Audioplayer_1591324446_2006a4ffd2_PlaylistManager()
	{
		super("Audioplayer_1591324446_2006a4ffd2_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324446_2006a4ffd2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns a playlist only when the load finished without failure and the data is not stale.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status
	 * left unchanged when the load was cancelled. The new loader is stored in the field so that
	 * cancel requests can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTimeMillis - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file saved 25 h ago, age = 90,000,000
					// > maxAge, so the result is STALE. A timestamp in the future gives a negative
					// age, which also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.playlistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status, not the field, so any context can call it. If nothing has been
	 * written it returns UNKNOWN; Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Returns the preferences name with a trailing dot added.
	 */
	public static String getPrefsName()
	{
		return PREFERENCES_NAME.concat(".");
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast. An IOException falls through to that same error path, and the early
	 * return on success keeps it from being reached.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first and the value is then stored; commit() writes synchronously, so
		// readStatus sees the new value once this returns.
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The current status goes in the extras so receivers can tell which kind of failure happened;
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks use the persisted status, so they reflect the last value written even from
		// another component.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager is created here; every broadcast helper depends on onCreate having
		// run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left to finish; only a loader that is loading
		// gets marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the single worker thread, so requests never overlap; a later request waits until the
	 * current one returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24 h default, whereas createLoadIntent sends 0
				// to turn the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any of the three sources wins over a playlist that did
					// load, and it is reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) ||(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						broadcastLoaded(playlist, filename);
					}
				}
			}		
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept from an earlier load or expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlist_id = playlist.id;
					Playlist expanded_playlist = null;
					// All four array ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a filename that is not empty and the flag
					// set to true.
					boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before the work started is checked here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								// The expander copies metadata from the source playlist, then
								// builds from the four parallel arrays.
								expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Cancellation during expansion takes priority over a built result, so that
					// result is dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expanded_playlist);
						broadcastExpanded(expanded_playlist);
						// The save runs only after the expanded broadcast, so listeners get
						// EXPANDED first and then SAVED or an error.
						if (save_after_expanding)
						{
							savePlaylist(expanded_playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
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
				// Status becomes SAVING here and is set again inside savePlaylist once its
				// arguments pass the checks.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{	
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	/**
	 * On success this is where a loaded playlist becomes currentPlaylist. A null playlist produces
	 * NOT_LOADED carrying the status, for example STALE or NOT_FOUND.
	 */
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * Replaces currentPlaylist with the expanded one, so a later ACTION_SAVE writes the expanded
	 * tracks.
	 */
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * Runs on the main thread when the intent is delivered, so a cancel takes effect at once
	 * instead of waiting in the queue behind the work it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{	
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander that is
				// still active.
				stopSelf();
				// cannot return here, since the intent still has to be queued for onHandleIntent()
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
