/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes the current playlist. A
 * successful LOAD or EXPAND stores its result in the static currentPlaylist, which later EXPAND
 * and SAVE requests work from. CANCEL is acted on in onStartCommand on the main thread, so it
 * reaches a request still running on the worker. Every status change goes through setStatus, which
 * also persists it to shared preferences, where getStatus and the isLoading, isExpanding and
 * isSaving helpers read it from any context.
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

public class Audioplayer_1591323507_f204f8d485_PlaylistManager extends IntentService
{
	/**
	 * Common leading part of the action and broadcast names below; getActionPrefix exposes it so
	 * other components can match them.
	 */
	private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.";
	private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591323507_f204f8d485.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000); used by LOAD only when the intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and not reset afterwards, so any later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1591323507_f204f8d485_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591323507_f204f8d485_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage_millisecs)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A max age of 0 or less skips the check. With the 24-hour default, a file
					// stamped 25 hours ago gives age 90000000 > 86400000, so it is STALE; a
					// timestamp in the future (age < 0) is also STALE.
					if (maxage_millisecs > 0 && (age < 0 || age > maxage_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent stores the result in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return playlist;
				
			} catch (FileNotFoundException e) {
				// NOT_FOUND is set before returning null, so the PLAYLIST_NOT_LOADED broadcast
				// carries it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the playlist through a loader built around it. A null playlist or a null or empty
	 * filename gives ERROR_SAVING and an error broadcast without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is replaced, because onDestroy leaves a loader
		// alone while the status is SAVING, so a write in progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null)
		{
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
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
		// A running load is cancelled by setting the loader's state directly; during a save it is
		// left to finish.
		if (status != PlaylistStatus.SAVING
		&& loader != null && (loader.isStarted() || loader.isInProgress())) {
			// cancel the loader
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isInProgress())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for each start request before the intent is queued, so a CANCEL
		// takes effect even while an earlier request is still being handled.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// cancel any loader, if active
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
					
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here; onHandleIntent ignores it when it gets there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		Playlist playlist = null;
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, max_age_millis);
				
				// The operation was cancelled: report it as an error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// broadcast the successful loading of a playlist to those interested
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load; a failed load keeps the
					// previous playlist for EXPAND and SAVE.
					currentPlaylist = playlist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
				else {
					// broadcast that the playlist could not be loaded (for whatever reason)
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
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
	    	Playlist original = getCurrentPlaylist();
	    	if (original == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	String playlistId = original.id;
	        
	        // A missing resource id arrives as 0, which Resources.getStringArray rejects with
	        // Resources.NotFoundException.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saves only when the flag is true and the filename is not empty. A null filename with
	        // the flag set still gives true, and savePlaylist then reports ERROR_SAVING.
	        boolean save = (""	.equals(filename) ||
	        				!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
	        
			// Checked before any resources are read, so an earlier CANCEL stops the expansion
			// before it starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				playlist = null;
				return;
			}
	        else if (original != null)
	        {
	        	Resources res = getResources();
	        	if (res != null)
	        	{
		        	expander = new Playlist.PlaylistExpander(original.id, original.name);
		            if (expander != null) {
		            	String[] files = res.getStringArray(filesResId);
		            	String[] titles = res.getStringArray(titlesResId);
		            	String[] descs = res.getStringArray(descsResId);
		            	String[] types = res.getStringArray(typesResId);
		            	
		            	// copy the playlist's settings into the expander
		            	expander.host = original.host;
		            	expander.resPrefix = original.resPrefix;
		            	expander.path = original.path;
		            	expander.userAgent = original.userAgent;
		            	
		            	// The four arrays are passed in the order files, titles, descriptions,
		            	// types.
		            	playlist = expander.expand(files, titles, descs, types)
		            			.build();
		            } else {
		            	playlist = null;
		            }
	        	} else {
	        		playlist = null;
	        	}
	        } else {
	        	playlist = null;
	        }
	        
			// The operation was cancelled: report it as an error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
	        // If the expansion was successful, broadcast PLAYLIST_EXPANDED 
	        if (playlist != null)
	        {
	        	// May be overwritten at once by SAVING and then SAVED or ERROR_SAVING if a save
	        	// follows.
	        	setStatus(PlaylistStatus.EXPANDED);
	        	
	        	// Called with the expanded playlist, before currentPlaylist is replaced by it.
	        	AudioService.onPlaylistExpanded(playlist);
	        	
	        	Intent expanded = new Intent();
	        	expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	expanded.addCategory(Intent.CATEGORY_DEFAULT);
	        	currentPlaylist = playlist;
	        	expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	broadcastManager.sendBroadcast(expanded);
	        	
	        	// Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first and
	        	// then PLAYLIST_SAVED or ERROR.
	        	if (save) {
	        		savePlaylist(playlist, filename);
	        	}
	        }
	        else
	        {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);
	        }
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded or expanded yet this is null, and savePlaylist reports
			// ERROR_SAVING.
			playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name, so callers set the status first; the filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		// Updates the field and the stored preference together; commit writes synchronously, so
		// getStatus sees the value once this returns.
		putStatus(PREF_STATUS, (this.status = status));
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void putStatus(String pref, PlaylistStatus pstat) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(pref, pstat.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Both LOADING and EXPANDING count as loading.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Both SAVING and EXPANDING count as saving.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1591323507_f204f8d485_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
