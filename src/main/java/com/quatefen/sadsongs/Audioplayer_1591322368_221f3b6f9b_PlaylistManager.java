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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it reaches work that is already running. The latest
 * status is persisted to shared preferences so the static is* methods can read it from any
 * context.
 */
public class Audioplayer_1591322368_221f3b6f9b_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives each service instance. LOAD and EXPAND replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;

	private static final String PACKAGE_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322368_221f3b6f9b.";
	private static final String SOURCE_NAME = "PlaylistManager";
	private static final String BROADCAST_EVENT_PREFIX = PACKAGE_PREFIX + SOURCE_NAME + ".broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_EVENT_PREFIX = PACKAGE_PREFIX + SOURCE_NAME + ".action.";
	private static final String ACTION_LOAD = ACTION_EVENT_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_EVENT_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_EVENT_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_EVENT_PREFIX + "SAVE";
	/**
	 * Unlike action and broadcast names, extra keys leave out the class segment of PACKAGE_PREFIX,
	 * so senders and receivers must use these constants.
	 */
	static final String EXTRA_EVENT_PREFIX = "com.quatefen.sadsongs." + SOURCE_NAME + ".extra.";
	public static final String EXTRA_STATUS = EXTRA_EVENT_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_EVENT_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_EVENT_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_EVENT_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_EVENT_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_EVENT_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_EVENT_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_EVENT_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_EVENT_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	
	public Audioplayer_1591322368_221f3b6f9b_PlaylistManager() {
		super("Audioplayer_1591322368_221f3b6f9b_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * @param context the context that starts the service
	 * @param filename The Playlist filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322368_221f3b6f9b_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. A LOAD intent without this extra gets the
		// 24-hour default instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Loads the playlist at the given Playlist filename.
	 * @param filename <code>String</code> name of the file to load
	 * @param maxAgeMillisecs <code>long</code> the maximum age of the file to load. Older files are ignored.
	 * @return the Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
		
		// Replaced on every load so that onDestroy and CANCEL act on the store now in use.
		playlistStore = new Playlist.Store();
		if (playlistStore != null) {
    		try {
    			// Taken before loading, so the time spent reading the file does not add to the
    			// age.
    			long now = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			// On cancel no status is set here and the status stays LOADING; on a store error it
    			// becomes ERROR_LOADING. Null is returned in both cases.
    			if (!(playlistStore.isCancelled() || playlistStore.hasError())) {
        			long age = now - playlistStore.timestamp;
        			// Accepted when the check is off or when 0 <= age <= maxAge. A timestamp in
        			// the future gives a negative age and counts as stale. Example: with maxAge
        			// 86400000 and a file written 90000000 ms ago, the result is STALE.
        			if (maxAgeMillisecs <= 0l || !(age < 0 || age > maxAgeMillisecs)) {
		    	        result = playlistStore.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
    			} else if (playlistStore.hasError()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
    			}
                
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return result;
	}
	
	/**
	 * Gets the status of the latest operation.
	 * @param context the specific <code>ContextWrapper</code> in which the
	 * running service was started.
	 * @return the Playlist Manager's latest status as <code>PlaylistStatus</code> value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final String KEY_STATUS = "STATUS";
		String status;
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This is the same file writeStatus uses. getPrefsName adds a trailing dot, so it names a
		// different file.
		SharedPreferences sp = context.getSharedPreferences(Audioplayer_1591322368_221f3b6f9b_PlaylistManager.PACKAGE_PREFIX + SOURCE_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws for a name that is not a PlaylistStatus constant. writeStatus only
			// ever stores name() values.
			result = PlaylistStatus.valueOf(status);
		}
    	return result;
    }

	/**
	 * Gets the name prefix of the playlist manager.
	 */
	public static String getPrefsName() {
		return Audioplayer_1591322368_221f3b6f9b_PlaylistManager.PACKAGE_PREFIX + SOURCE_NAME + ".";
	}

	/**
	 * Sets the current playlist that this service is operating on.
	 * @param playlist the current playlist in use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 * @param playlist the <code>Playlist</code> to save
	 * @param filename the name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.Store(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Kept in memory for the EXTRA_STATUS of broadcasts and persisted for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts that a playlist was saved.
	 * @param filename the name of the saved file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Writes a status value under the given key to shared preferences.
	 * @param key the preference key
	 * @param status the specific <code>PlaylistStatus</code> to write
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_PREFIX + SOURCE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// broadcast that follows sees the new value.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now, so callers set it before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Gets the current playlist used by this service.
	 * @return the current Playlist in use as a <code>Playlist</code> object.
	 * or <null> if none already exists
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Gets whether the service is currently in the "expanding" state.
	 * @param context the specific <code>ContextWrapper</code> in which the
	 * running service was started.
	 * @return <code>true if expanding, otherwise< code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Gets whether the service is currently in a "load" state.
	 * @param context the specific <code>ContextWrapper</code> in which the
	 * running service was started.
	 * @return <code>true if loading or expanding, otherwise< code>false</code>
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Gets whether the service is currently in a "save" or "expanding" state.
	 * @param context the specific <code>ContextWrapper</code> in which the
	 * running service was started.
	 * @return <code>true if saving or expanding, otherwise< code>false</code>
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a running store operation unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.Store.State.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, files older than 86400000 ms (24 hours) are treated as stale.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (filename != null && !"".equals(filename)) {
    		        Playlist p = loadPlaylist(filename, maxAgeMillisecs);
    				// the result is only reported if nothing was cancelled
    		        if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
    		        		(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {	
    			        if (p != null) {
    			            if (p != null) {
    		    				Intent broadcastIntent = new Intent();
    		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    				// The static playlist changes only after a successful load that
    		    				// was not cancelled.
    		    				Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist = p;
    		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    		    				broadcaster.sendBroadcast(broadcastIntent);
    			            }
    			        }
    			        else {
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Tells receivers why nothing loaded: STALE, NOT_FOUND or
    						// ERROR_LOADING, the last also after a store error.
    						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						broadcaster.sendBroadcast(broadcastIntent);
    			        }
    		        }
    		        else {
    		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    		        }
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			}
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot. The expansion and the playlistId in error broadcasts use this
                // playlist even if the static field changes meanwhile.
                Playlist currentPlaylist = Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
	                String playlistId = currentPlaylist.id;
                	// Each of the four ids must name a string array. The default 0 makes
                	// getStringArray throw Resources.NotFoundException.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	// An empty filename means the playlist is not saved after expanding.
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding = false;
                	// A missing filename still reads the flag. savePlaylist then rejects the null
                	// name with ERROR_SAVING.
                	if (!"".equals(filename)) {
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                	Playlist p = null; 
                	
                	if (cancelled) {
        		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		        broadcastError(null, playlistId);
        		        return;
                	}
                	else if (currentPlaylist != null) {
    		            Resources r = getResources();
    	                if (r != null) {
                			this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
        		            if (this.playlistExpander != null) {
        	                	String[] files = r.getStringArray(filesResId);
        	                	String[] titles = r.getStringArray(titlesResId);
        	                	String[] descriptions = r.getStringArray(descriptionResId);
        	                	String[] trackTypes = r.getStringArray(trackTypeResId);
            	                this.playlistExpander.description = currentPlaylist.description;
            	                this.playlistExpander.coverImage = currentPlaylist.coverImage;
            	                this.playlistExpander.category = currentPlaylist.category;
            	                this.playlistExpander.language = currentPlaylist.language;
            					p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        		            }
    	                }
                	}
	                // Cancellation is checked before success, so a playlist built while a cancel
	                // arrived is dropped.
	                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	                else if (p != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// Receives the expanded playlist. The static field is replaced with p
	    				// just below.
	    				AudioService.onPlaylistExpanded(p);
	    		        if (p != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist = p;
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    					broadcaster.sendBroadcast(broadcastIntent);
	    		        }
	    				// Runs after the EXPANDED broadcast, so the status goes EXPANDED, then
	    				// SAVING, then SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					savePlaylist(p, filename);
	    				}
	                }
	                else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	                }
                }
              	else {
					// There is no playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current. If there is none, the result is
    			// ERROR_SAVING.
    			savePlaylist(Audioplayer_1591322368_221f3b6f9b_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
    			// Set here rather than in onHandleIntent, which would only see CANCEL after the
    			// running intent had finished.
    			this.cancelled = true;
            	if (playlistStore != null) {
            		playlistStore.state = Playlist.Store.State.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Stops the service whatever intents are still queued.
            	stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
}
