/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, while the cancel action is caught earlier in onStartCommand on the main thread. A
 * load reads a file into the static currentPlaylist, an expand rebuilds that playlist with tracks
 * from four string-array resources, and a save writes currentPlaylist to a file, so expand and
 * save act on whatever the last load, expand or setCurrentPlaylist left there. Each status change
 * goes both to a volatile field and to private SharedPreferences, which lets other components
 * query it through getStatus and the is helpers. Outcomes go out as local broadcasts carrying
 * filename, playlist id and status extras, and AudioService is told of each successful load and
 * expansion.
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

public class Audioplayer_1591323587_cca74327db_PlaylistManager extends IntentService
{
	/*package*/ static final String PACKAGE_NAME = "com.quatefen.sadsongs.Audioplayer_1591323587_cca74327db";
	/*package*/ static final String CLASS_NAME = PACKAGE_NAME + ".PlaylistManager";
	/*package*/ static final String BROADCAST_PACKAGE_NAME = CLASS_NAME + ".broadcast";
	/*package*/ static final String EXTRA_PACKAGE_NAME = "com.quatefen.sadsongs.PlaylistManager.extra";
	/*package*/ static final String ACTION_PACKAGE_NAME = CLASS_NAME + ".action";
	/*package*/ static final String ACTION_LOAD = ACTION_PACKAGE_NAME + ".LOAD";
	/*package*/ static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_NAME + ".PLAYLIST_LOADED";
	/*package*/ static final String ACTION_EXPAND = ACTION_PACKAGE_NAME + ".EXPAND";
	/*package*/ static final String ACTION_SAVE = ACTION_PACKAGE_NAME + ".SAVE";
	/*package*/ static final String ACTION_CANCEL = ACTION_PACKAGE_NAME + ".CANCEL";
	/*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_NAME+".PLAYLIST_EXPANDED";
	/*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_NAME + ".PLAYLIST_NOT_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_NAME + ".PLAYLIST_SAVED";
	/*package*/ static final String BROADCAST_ERROR = BROADCAST_PACKAGE_NAME + ".ERROR";
	
	/*package*/ static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PLAYLIST_ID";
	/*package*/ static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".STATUS";
	/*package*/ static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".FILENAME";
	/*package*/ static final String EXTRA_MAX_AGE = EXTRA_PACKAGE_NAME + ".MAX_AGE_MILLISECS";
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus stores the status name under this key in the preferences file named by
	 * PLAYLIST_MANAGER_PREFS, and getStatus reads it back from there.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	/*package*/ static final String PLAYLIST_MANAGER_PREFS = Audioplayer_1591323587_cca74327db_PlaylistManager.CLASS_NAME;
	
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads this and the task fields on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent and not reset in this class, so once set, any later load with a
	 * filename ends in CANCELLED_LOADING and any later expand with a current playlist stops early.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1591323587_cca74327db_PlaylistManager()
	{
		super("Audioplayer_1591323587_cca74327db_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. When
	 * the loader is cancelled, the status is left as it was; when it failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist newPlaylist = null;
		PlaylistStatus status;
		
		// A new loader per call is stored in the field so onStartCommand and onDestroy can cancel
		// the one in progress.
		this.fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// The clock is read before loading, so age counts from the start of the load; for
				// example now 10000 and a file timestamp of 4000 give an age of 6000, accepted
				// when maxAge is 86400000, while a timestamp later than now gives a negative age
				// and STALE unless maxAge is zero or less.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				
				if (!fileTask.isCancelled() && !fileTask.isFailed())
				{
					long age = now - fileTask.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						newPlaylist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here on the worker thread, before onHandleIntent
						// stores the result in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (fileTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass; a missing file gives NOT_FOUND without a stack trace.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return newPlaylist;
	}

	/*package*/ static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		// A null or empty filename is still passed to broadcastError, which leaves the filename
		// extra out when it is null.
		if ((aPlaylist==null) || (filename==null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);//generate an Intent to broadcast an Error with filename
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileTask while status is SAVING, which onDestroy checks so that it leaves a
			// running save alone.
			this.fileTask = new Playlist.PlaylistLoader(aPlaylist);
			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, filename);
					// SAVED is set only when save returns without throwing IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);//generate an Intent to broadcast the file has been saved with the given filename
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);//generate an Intent to broadcast an Error with filename
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first and then written through putStatus, whose commit is synchronous,
		// so a getStatus call after setStatus returns sees the new value.
		this.status = newStatus;
		putStatus(PREF_KEY_STATUS, newStatus);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers send through this, so they rely on onCreate having run, which the
		// service lifecycle does before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistSaved);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (pref!=null)
		{
		    SharedPreferences.Editor prefEdit = pref.edit();
		    if (prefEdit!=null)
		    {
		    	// The enum name is stored so getStatus can rebuild the value with valueOf.
		    	prefEdit.putString(key, value.name());
		    	prefEdit.commit();
		    }
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra is taken from the field, so each caller here runs setStatus first to
		// put the matching error status in it.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// Reads the stored value, not the field, so any component with a ContextWrapper can ask
		// even when no service instance runs; with no stored key the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (pref!=null)
		{
		    if (pref.contains(PREF_KEY_STATUS)) status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) { return getStatus(cw) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both the action and the broadcast names begin with this prefix, since they are built on
	 * CLASS_NAME; the extra keys do not.
	 */
	public static String getActionPrefix() { return CLASS_NAME+"."; }

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323587_cca74327db_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero here means any file age is accepted, unlike the one-day default onHandleIntent uses
		// when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE, (long)0);//maxage none
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Handled on the worker thread one intent at a time in the order they were started, so a
		// load, expand and save queued together run one after another.
		if (intent!=null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used when the sender gives no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// loads the playlist from the given file
				if ((filename==null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);//generate an Intent to broadcast an Error with filename
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAge);//can return null
					// Success needs a non-null result and no cancellation through the flag, the
					// loader or an earlier expander; status stays FRESH as loadPlaylist set it.
					if ((result != null) && !this.cancelled && ((this.fileTask==null) || !this.fileTask.isCancelled()) && ((this.expandTask==null) || !this.expandTask.isCancelled()))
					{
						if (result!=null)
						{
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = result;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
					}
					else if ((this.cancelled) || ((this.fileTask!=null) && this.fileTask.isCancelled()) || ((this.expandTask!=null) && this.expandTask.isCancelled()))
					{
						// A result loaded before a cancel arrived is dropped here as well, and the
						// error broadcast carries CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);//generate an Intent to broadcast an Error with filename
					}
					else
					{
						// broadcasts that the playlist could not be loaded
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
						// when the loader reported cancellation itself.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken into a local so the expansion works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist playlist = currentPlaylist;
				
				if (playlist!=null)
				{
					String playlistId = playlist.id;
					// Each id defaults to 0 when missing, and all four are passed to
					// getStringArray, so the sender has to supply every one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING; only an empty filename turns the save off.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// Checked before any resources are read, so a cancel that came in before this
					// intent was handled ends it at once with CANCELLED_EXPANDING.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist!=null)
					{
						Resources r = getResources();
						if (r!=null)
						{
							// The expander takes id and title from the current playlist, and the
							// next lines copy artist, album, artwork and genre, so the rebuilt
							// playlist keeps that metadata.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expandTask!=null)
							{
								String [] files = r.getStringArray(filesResId);
								String [] titles = r.getStringArray(titlesResId);
								String [] descriptions = r.getStringArray(descriptionsResId);
								String [] trackTypeNames = r.getStringArray(trackTypesResId);
								
								expandTask.artist = playlist.artist;
								expandTask.album = playlist.album;
								expandTask.artwork = playlist.artwork;
								expandTask.genre = playlist.genre;
								expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}

					// Checked after building, so even a finished expansion is thrown away with
					// CANCELLED_EXPANDING if cancel() came in while it ran.
					if ((this.expandTask!=null) && this.expandTask.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and this happens before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist!=null)
						{
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}
						// Saving moves status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING, and sends its own saved or error broadcast after the
						// expanded one.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist to expand, the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; with no current playlist or an empty
				// filename it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public void onDestroy()
	{
		// stops a pending or running file task unless a save is in progress
		if ((status!=PlaylistStatus.SAVING) && (fileTask!=null) && (fileTask.isPending() || fileTask.isRunning()))
		{
			// The loader is stopped by setting its state to CANCELLED, the same way onStartCommand
			// does it.
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask!=null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, before it is queued, so cancel
		// reaches a load or expand already running in onHandleIntent.
		if ((intent!=null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (fileTask!=null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask!=null) expandTask.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super and so into the queue, where onHandleIntent takes
		// no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
