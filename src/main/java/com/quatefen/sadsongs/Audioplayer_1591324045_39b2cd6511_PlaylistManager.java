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
 * IntentService that runs one LOAD, EXPAND or SAVE intent at a time on its worker thread. The
 * status is mirrored into shared preferences so other components can read it through getStatus
 * without binding to the service.
 */
public class Audioplayer_1591324045_39b2cd6511_PlaylistManager extends IntentService {
	/**
	 * The manager for broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String BASE_PACKAGE = "com.quatefen.sadsongs.Audioplayer_1591324045_39b2cd6511";
	
	public static String getKeyPrefix() {
		return BASE_PACKAGE + ".PlaylistManager.";
	}
	
	/**
	 * The name of the shared preferences holding the status.
	 */
	private static final String PREFERENCES_NAME = BASE_PACKAGE + ".PlaylistManager";
	
	/**
	 * The status key.
	 */
	private static final String K_STATUS = "STATUS";
	
	/**
	 * Action indicating that the <code>PlaylistManager</code> should load a
	 * playlist.
	 */
	private static final String C_LOAD_ACTION =
		BASE_PACKAGE + ".PlaylistManager.action.LOAD";
	
	/**
	 * Action indicating that the <code>PlaylistManager</code> should expand a
	 * playlist.
	 */
	private static final String C_EXPAND_ACTION =
		BASE_PACKAGE + ".PlaylistManager.action.EXPAND";
	
	/**
	 * Action indicating that the <code>PlaylistManager</code> should save a
	 * playlist.
	 */
	private static final String C_SAVE_ACTION =
		BASE_PACKAGE + ".PlaylistManager.action.SAVE";
	
	/**
	 * Action indicating that the <code>PlaylistManager</code> should cancel
	 * the current operation.
	 */
	private static final String C_CANCEL_ACTION =
		BASE_PACKAGE + ".PlaylistManager.action.CANCEL";
	
	/**
	 * The status of the <code>PlaylistManager</code> <code>Service</code>.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicates whether the current operation should be cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The file loader being used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	
	/**
	 * The expander being used to expand the contents of the playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Extra holding the filename of the playlist.
	 */
	private static final String C_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	
	/**
	 * Indicates the maximum age in milliseconds before a playlist should
	 * be considered stale.
	 */
	private static final String C_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Broadcasted action indicating that a playlist was saved.
	 */
	private static final String PLAYLIST_SAVED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcasted action indicating that a playlist was loaded.
	 */
	private static final String PLAYLIST_LOADED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcasted action indicating that a playlist was not loaded.
	 */
	private static final String PLAYLIST_NOT_LOADED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The playlist held in memory.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Broadcasted action indicating that an error occurred.
	 */
	private static final String PLAYLIST_ERROR = BASE_PACKAGE + ".PlaylistManager.broadcast.ERROR";
	
	/**
	 * Indicates whether an expanded playlist should be saved to the local filesystem.
	 */
	private static final String C_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String C_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String C_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String C_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String C_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String C_RESOURCE = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String C_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	
	/**
	 * The number of milliseconds in a day.
	 */
	private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Creates an intent to load a playlist.
	 * @return the intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(C_LOAD_ACTION, null, context, Audioplayer_1591324045_39b2cd6511_PlaylistManager.class);
		loadIntent.putExtra(C_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so this intent accepts a cached file of any
		// age. An intent without this extra defaults to one day.
		loadIntent.putExtra(C_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Audioplayer_1591324045_39b2cd6511_PlaylistManager() {
		super("Audioplayer_1591324045_39b2cd6511_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. A queued cancel would only
		// reach onHandleIntent after the current job finished, so the flags are set here. That is
		// also why these fields are volatile.
		if ((intent != null) && (C_CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;
		    if (fileLoader != null) {
		    	fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    }
		    if (expander != null) {
		    	expander.cancelExpanding();
		    }
			stopSelf();
		}
		// The cancel intent still goes to super and is queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (C_LOAD_ACTION.equals(action)) {
				// set the status to loading
				setStatus(PlaylistStatus.LOADING);
				// get the filename
				final String filename = intent.getStringExtra(C_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(C_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				// Both null and empty filenames are rejected before any loader is created.
				if ("".equals(filename) || filename == null) { // if no filename, raise an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after the load returns, so a playlist loaded during a cancel is
					// discarded and currentPlaylist keeps its old value.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist == null) {
							// The status extra gives the reason: NOT_FOUND, STALE or
							// ERROR_LOADING (also used when the file was empty), or still
							// LOADING when its loader was cancelled.
							Intent errorIntent = new Intent();
							errorIntent.setAction(PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(C_STATUS, status.name());
							errorIntent.putExtra(C_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							if (loadedPlaylist != null) {
								final Intent loadIntent = new Intent();
								loadIntent.setAction(PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Static, so the playlist outlives this service instance and is
								// read through getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								loadIntent.putExtra(C_FILENAME, filename);
								loadIntent.putExtra(C_RESOURCE, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadIntent);
							}
						}
					}
				}
			} else if (C_EXPAND_ACTION.equals(action)) {
				// set the status to expanding
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot taken so that a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded partway through.
				final Playlist playlistToExpand = currentPlaylist;
				final String playlistId;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Callers must supply all four array ids. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(C_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(C_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(C_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(C_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(C_FILENAME);
					// A null filename passes the empty-string test, so saving is then attempted
					// and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(C_SAVE_AFTER_EXPANDING, false);
					// expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						// get the resources
						if (playlistToExpand != null) {
							Playlist playlist = playlistToExpand;
							final Resources resourceBundle = getResources();
							if (resourceBundle != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] filenames = resourceBundle.getStringArray(filesResId);
									String[] titles = resourceBundle.getStringArray(titlesResId);
									String[] descriptions = resourceBundle.getStringArray(descriptionsResId);
									String[] trackTypes = resourceBundle.getStringArray(trackTypesResId);
									expander.songlistUrl = playlist.songlistUrl;
									expander.licenseUrl = playlist.licenseUrl;
									expander.licenseAcceptUrl = playlist.licenseAcceptUrl;
									expander.infoUrl = playlist.infoUrl;
									// expand playlist
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// The expander's own cancelled state is set by cancelExpanding from
					// onStartCommand while expand is running.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// resources expanded
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							// currentPlaylist is replaced with the expanded one just below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent loadIntent = new Intent();
								loadIntent.setAction(PLAYLIST_EXPANDED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								loadIntent.putExtra(C_RESOURCE, expandedPlaylist.id);
								broadcastManager.sendBroadcast(loadIntent);
							}
							// Saving happens after the EXPANDED broadcast, so the stored status
							// then moves on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else { // if no playlist, raise an error
					// EXPAND needs a playlist already in memory from an earlier LOAD or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (C_SAVE_ACTION.equals(action)) {
				// set the status to saving
				setStatus(PlaylistStatus.SAVING);
				// save the playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(C_FILENAME));
			} else if (C_CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private static final String PLAYLIST_EXPANDED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Loads a playlist from a file, blocking until the load is complete.
	 * @param filename the name of the playlist file.
	 * @param maxAgeMilliseconds The maximum age in milliseconds for a stale playlist.
	 * @return the loaded playlist or <code>null</code> if the playlist could
	 * not be successfully loaded.  Note, if the cache is stale, no playlist will be returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				final long startTime  = System.currentTimeMillis();
				fileLoader.loadPlaylistFromFile(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isEmpty()) {
					// calculate the timespan
					final long timespan = startTime - fileLoader.lastModified;
					if ((maxAgeMilliseconds <= 0) ||
						((timespan >= 0) && (timespan <= maxAgeMilliseconds))) {
			    		// playlist is fresh enough
						loadedPlaylist = fileLoader.loadPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// stale playlist
				    	setStatus(PlaylistStatus.STALE);
				    }
				} else if (!fileLoader.isCancelled()) {
					// empty playlist file
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fileNotFound) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Saves a playlist to a file, blocking until the save is complete.
	 * @param playlistToSave the playlist to save.
	 * @param filenameToSave the file to which the playlist will be saved.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filenameToSave) {
		boolean saved = false;
		if ((playlistToSave != null) && (filenameToSave != null) && !"".equals(filenameToSave)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy during the save acts on this loader.
			fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (fileLoader != null) {
				try {
					fileLoader.savePlaylistToFile(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filenameToSave);
					saved = true;
				} catch (final IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loading or expanding work is cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null)) {
			if (fileLoader.isLoading() || fileLoader.isExpanding()) {
				fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isExpanding() || expander.isLoading())) {
			expander.cancelExpanding();
		}
		super.onDestroy();
	}
	
	/**
	 * The field is set before the preference is written. commit() is synchronous, so getStatus in
	 * other components sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(K_STATUS, status);
	}
	
	/**
	 * Sends a message to the calling form indicating that the content has been saved.
	 * @param filename the file to which the content was saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent loadIntent = new Intent();
		loadIntent.setAction(PLAYLIST_SAVED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(C_FILENAME, filename);
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	private void broadcastError(final String filename, final String resourceHandle) {
		final Intent loadIntent = new Intent();
		loadIntent.setAction(PLAYLIST_ERROR);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so setStatus must be called before
		// broadcastError.
		loadIntent.putExtra(C_STATUS, status.name());
		if (filename != null) {
			loadIntent.putExtra(C_FILENAME, filename);
		}
		if (resourceHandle != null) {
			loadIntent.putExtra(C_RESOURCE, resourceHandle);
		}
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	/**
	 * Stores the specified <code>newStatus</code> in the shared preferences
	 * of the <code>PlaylistManager</code>.
	 * @param key the preference key under which the status is stored.
	 * @param newStatus the new status of the <code>PlaylistManager</code>.
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(key, newStatus.name());
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Only saveStatus writes this key, always with an enum name(), so valueOf matches. The
		// stored value survives the service being stopped.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(K_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
