/*
 * A background queue service loads, expands and saves one shared playlist, with the work carried
 * by intents. The main thread starts jobs through intent actions, and onHandleIntent then runs
 * them on the worker thread one at a time. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can report progress from any context. Results
 * reach receivers as local broadcasts that carry the filename, the playlist id and the status. The
 * static currentPlaylist is the playlist that expand and save act on; a successful load or expand
 * replaces it.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1591324128_fca1ee3f5b_PlaylistManager extends IntentService {
	
	// Prefix of action and broadcast names.
	private static final String ACTION_PREFIX_ = "com.quatefen.sadsongs.Audioplayer_1591324128_fca1ee3f5b.PlaylistManager.";
	
	/**
	 * Lets receivers build the same action and broadcast names, since every one of them is this
	 * prefix plus a suffix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX_;
	}
	
	// Actions.
	private static final String ACTION_LOAD_ = ACTION_PREFIX_ + "action.LOAD";
	private static final String ACTION_EXPAND_ = ACTION_PREFIX_ + "action.EXPAND";
	private static final String ACTION_SAVE_ = ACTION_PREFIX_ + "action.SAVE";
	/**
	 * This action is acted on in onStartCommand on the main thread; onHandleIntent ignores it.
	 */
	private static final String ACTION_CANCEL_ = ACTION_PREFIX_ + "action.CANCEL";
	
	// Broadcasts.
	private static final String BROADCAST_LOADED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ = ACTION_PREFIX_ + "broadcast.ERROR";

	// Set when a cancel request arrives.
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and by outside callers through the getter and setter.
	 * broadcastLoaded and broadcastExpanded replace it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * This in-memory copy supplies EXTRA_STATUS in broadcastNotLoaded and broadcastError, so it
	 * must be set before either is called. The persisted copy serves the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The preferences file holds only the STATUS_KEY entry.
	 */
	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591324128_fca1ee3f5b.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread creates these while the main thread cancels them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1591324128_fca1ee3f5b_PlaylistManager() {
		super("Audioplayer_1591324128_fca1ee3f5b_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(
				ACTION_LOAD_, 
				null, 
				context, 
				Audioplayer_1591324128_fca1ee3f5b_PlaylistManager.class);
				
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;		
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591324128_fca1ee3f5b_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted copy, so it works without the service instance. It returns UNKNOWN when
	 * nothing is stored. The stored text must be a PlaylistStatus name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_NAME, 
				android.content.Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Keeps the field and the preference in step. Branches that assign status and then call
	 * saveStatus do the same thing.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME, 
				android.content.Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			
			if (edit != null) {				
				edit.putString(key, status.name());
				
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				edit.commit();
			}
		}
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// When the extra is absent the limit is 24 hours, 86,400,000 ms; createLoadIntent
				// always supplies 0 instead.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS));
				
				// No filename to load from.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);	
				
				// If loading was cancelled.
				if (cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
					
					// Cancellation is checked after loadPlaylist returns and wins over its result,
					// so no loaded broadcast goes out even if a playlist was read.
					status = PlaylistStatus.CANCELLED_LOADING;
					
					saveStatus(STATUS_KEY, status);
					
					broadcastError(filename, null);
				}
				// If no errors occurred during loading.
				else if (playlist != null) {				
					// The status is FRESH here. broadcastLoaded also makes this playlist
					// currentPlaylist.
					broadcastLoaded(playlist, filename);
				}
				// If errors occurred during loading.
				else {
					// The broadcast carries whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, the last also when the loader reported an error.
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND_.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Get current playlist.
				final Playlist currentPlaylist = Audioplayer_1591324128_fca1ee3f5b_PlaylistManager.currentPlaylist;
				
				// Nothing to expand.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				
				// The id is taken early so the error broadcasts below can name the playlist.
				final String playlistId = currentPlaylist.id;
				
				// Get the resource ID for files, titles, descriptions, and track types to expand.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				
				final int descrResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
						
				// Get filename to save currently loaded playlist with, if provided.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get save after expanding boolean; if true, then the current playlist will 
				// be saved with the given filename after expanding it.
				final boolean savePlaylist = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
				// Cancel expanding playlist.
				if (cancelled) {
					// A cancel that arrived before this point returns before any expander is
					// created.
					status = PlaylistStatus.CANCELLED_EXPANDING;
					
					saveStatus(STATUS_KEY, status);
					
					broadcastError(null, currentPlaylist.id);
					return;
				}
				// Expand the playlist with the new resource IDs.
				else if (currentPlaylist != null) {
					
					final Resources res = this.getResources();
					
					if (res != null) {
						// Expand the playlist.
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						
						if (this.expander != null) {
							// Each ID must name a string-array resource, or getStringArray throws
							// Resources.NotFoundException, as it does for the default 0. The four
							// arrays go to expand in this order.
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descrResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);			
					
							Playlist.PlaylistExpander expander = this.expander;
							// These fields are copied so the expanded playlist keeps the current
							// playlist's metadata.
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
					
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If expanding was cancelled.
				if (this.expander != null && this.expander.isCancelled()) {
					// A cancel during expand wins even when build returned a playlist.
					status = PlaylistStatus.CANCELLED_EXPANDING;
					
					saveStatus(STATUS_KEY, status);
					
					broadcastError(null, playlistId);
				}
				// If no errors occurred during expanding.
				else if (playlist != null) {
					// EXPANDED is saved before the broadcasts, so receivers that query getStatus
					// see it.
					status = PlaylistStatus.EXPANDED;
					
					saveStatus(STATUS_KEY, status);
					
					// This receives the expanded playlist. broadcastExpanded then makes it
					// currentPlaylist.
					AudioService.playlistExpanded(playlist);
					
					broadcastExpanded(playlist);
					
					// Save the playlist if desired.
					if (savePlaylist) {
						// The status then moves on to SAVING and then SAVED or ERROR_SAVING. With
						// a null filename and the flag true, savePlaylist rejects the filename and
						// broadcasts ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				// If errors occurred during expanding:
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					
					saveStatus(STATUS_KEY, status);
					
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_.equals(action)) {
				// SAVING is set before any checks. A null currentPlaylist or an empty filename
				// ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audioplayer_1591324128_fca1ee3f5b_PlaylistManager.currentPlaylist;
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL_.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager. onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop unfinished work unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the job that is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {		
			final String action = intent.getAction();
			
			if (ACTION_CANCEL_.equals(action)) {
				// Nothing shown here clears the flag; it starts false only in a new instance.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander that is still running or pending.
				stopSelf();
			}
		}
		
		// A cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Returns the playlist only when it was read. Otherwise it returns null and leaves STALE,
	 * NOT_FOUND or ERROR_LOADING in status, the last also when the loader reported an error, or
	 * leaves LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so that onStartCommand and onDestroy can cancel it while open or read
		// runs.
		this.loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (this.loader != null) {
			try {
				// Taken before open, so the time open takes does not count toward the file's age.
				final long curTimestamp = System.currentTimeMillis();
				
				this.loader.open(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.hasError()) {				
					final long timeDiff = curTimestamp - this.loader.timestamp;
				
					// Example: with the 24-hour default, a file stamped 25 hours ago gives
					// timeDiff 90,000,000, which exceeds 86,400,000, so the status is STALE. A
					// timestamp in the future gives a negative timeDiff and is also STALE.
					if (maxAge <= 0 || (timeDiff >= 0 && timeDiff <= maxAge)) {
						playlist = this.loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller sends the loaded broadcast.
						AudioService.playlistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist sends nothing and leaves currentPlaylist unchanged.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {		
		if (playlist != null) {
			// Send local broadcast.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED_);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(final String filename) {
		// Send local broadcast that the playlist could not be loaded.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED_);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			// Send local broadcast.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED_);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are not null, so receivers must
	 * allow for either one to be missing.
	 */
	private void broadcastError(final String filename, final String errorPlaylistId) {
		// Send local broadcast reporting the error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (errorPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(final String filename) {
		// Send local broadcast.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED_);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves only when there is a playlist and a filename that is neither null nor empty. Every
	 * other path ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {	
			setStatus(PlaylistStatus.SAVING);
			
			// Convert the current playlist into a loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			
			try {
				// The field now holds this save loader, so a cancel in onStartCommand targets it;
				// onDestroy leaves it alone while the status is SAVING.
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the user/UI process that the playlist was saved.
				broadcastSaved(filename);
				
				// Returning here skips the error status and the error broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Notify the user/UI process that the playlist was not saved.
		broadcastError(filename, null);
	}
}
