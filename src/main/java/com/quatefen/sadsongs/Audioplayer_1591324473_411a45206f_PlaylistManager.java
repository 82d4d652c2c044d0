/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can query
 * progress through the static getStatus helpers without binding to the service. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, expansion builds from
 * it and a plain save writes it. Expand and save therefore depend on an earlier load or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which flags the service,
 * cancels the active loader and expander, and stops the service.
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

public class Audioplayer_1591324473_411a45206f_PlaylistManager extends IntentService {
	
	/**
	 * All action and broadcast names share this prefix, which getActionPrefix exposes; broadcast
	 * names add a "broadcast." segment and actions an "action." segment, so the two sets never
	 * collide.
	 */
	public static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324473_411a45206f.PlaylistManager.";
    
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    // Expanding may also save.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED"; // Expanding may also save.
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
    /**
     * FILENAME is read from requests and echoed in results, while PLAYLIST_ID and STATUS are only
     * put into broadcasts sent by this service.
     */
    public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    /**
     * When a load intent lacks this extra, the limit defaults to MAX_PLAYLIST_AGE_MILLISECS; a
     * value of 0 or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Status is written to this private preferences file under PREFS_STATUS, so getStatus can read
     * it without a reference to the running service.
     */
    public static final String PREFS_FILE = "com.quatefen.sadsongs.Audioplayer_1591324473_411a45206f.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
    
    // No more than 1 day old.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // The currently loaded playlist.
	private static Playlist currentPlaylist = null;
    
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it to report
     * which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	/**
	 * The loader or saver in use, swapped by loadPlaylist and savePlaylist; onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Created once per expand; onStartCommand and onDestroy call cancel on it from the main thread
	 * while the worker may be building.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

    public Audioplayer_1591324473_411a45206f_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audioplayer_1591324473_411a45206f_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Returns an intent that can be used to load a playlist asynchronously.
     * 
     * @param context		The context to which the PlaylistManager is attached.
     * @param filename		The name of the file from which the playlist should be loaded.
     * @return				The intent to be used when calling startService(). 
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324473_411a45206f_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	/**
	 * Returns the current status of the playlist manager.
	 * 
	 * @param contextWrapper	The context wrapper of the application component.
	 * 
	 * @return					The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audioplayer_1591324473_411a45206f_PlaylistManager.PREFS_FILE, MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
    public static String getActionPrefix() {
    	return Audioplayer_1591324473_411a45206f_PlaylistManager.ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
    	
    	// Created before any intent is handled, because every result and error path sends through
    	// it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Don't stop playlist load operation if we're saving.
    	if (status != PlaylistStatus.SAVING && playlistFile != null &&
    			(playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Cancel the playlist builder if it's running.
    	if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
    		playlistBuilder.cancel();
    	}
    	
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread in arrival order, so a SAVE queued behind an EXPAND writes the
     * playlist that expand produced.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				// Null and empty names both fail at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
                Playlist playlist = loadPlaylist(filename, maxAge);
                
				// A cancel that arrives during loading wins even if a playlist came back, and
				// currentPlaylist is then left unchanged.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
                
				if (playlist != null) {
                    // Broadcast a message indicating that the playlist has been loaded.
					if (playlist != null) {
						// Notify interested parties that the playlist has been loaded.
						Intent actionIntent = new Intent();
						actionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before sending, so a receiver that calls getCurrentPlaylist sees the
						// new playlist.
						currentPlaylist = playlist;
						
						actionIntent.putExtra(EXTRA_FILENAME, filename);
						actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	
						broadcastManager.sendBroadcast(actionIntent);
					}
                }
				else {
					Intent actionIntent = new Intent();
					actionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
					// last also when the loader stopped without an exception.
					actionIntent.putExtra(EXTRA_STATUS, status.name());
					actionIntent.putExtra(EXTRA_FILENAME, filename);
	        	
					broadcastManager.sendBroadcast(actionIntent);
				}
                    

                // Expanding may also save.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds on whatever load, expand or setCurrentPlaylist left; with none,
                // the outer else reports ERROR_EXPANDING with no ids.
                Playlist basePlaylist = currentPlaylist;
                String playlistID = basePlaylist != null ? basePlaylist.id : null;
                Playlist playlist = null;
                if (basePlaylist != null) {
	                // Each id defaults to 0 when absent, and getStringArray throws
	                // Resources.NotFoundException for an id that names no string array, so all
	                // four must be supplied.
	                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still passes this test; with the save flag set, savePlaylist
	            	// then reports ERROR_SAVING after the expanded broadcast.
	            	final boolean expandAndSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
				        	// The new playlist keeps the base id and title and copies description,
				        	// genre, category and language; addTracks receives the four parallel
				        	// arrays read from resources.
				        	playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
				        	if (playlistBuilder != null) {
				        		String[] items = resources.getStringArray(filesResID);
				        		String[] titles = resources.getStringArray(titlesResID);
				        		String[] descriptions = resources.getStringArray(descriptionsResID);
				        		String[] trackTypes = resources.getStringArray(trackTypesResID);
				        		playlistBuilder.description = basePlaylist.description;
				        		playlistBuilder.genre = basePlaylist.genre;
				        		playlistBuilder.category = basePlaylist.category;
				        		playlistBuilder.language = basePlaylist.language;
				        		playlist = playlistBuilder.addTracks(items, titles, descriptions, trackTypes).build();
				        	}
						}
					}
					
					// Checked after build because onStartCommand may cancel the builder while it
					// runs on this thread.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
		            if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// Receives the expanded playlist, before currentPlaylist is replaced by
		            	// it.
		            	AudioService.playlistExpanded(playlist);
		            	
		                // Notify interested parties that the playlist has been expanded.
		                if (playlist != null) {
		        	    	Intent actionIntent = new Intent();
		        	    	actionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        	    	actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	
		        			currentPlaylist = playlist;
		        		
		        	    	actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	    	
		        			broadcastManager.sendBroadcast(actionIntent);
		                }
		            	
		            	
		                // Save the file if requested.
		            	if (expandAndSave) {
		            		savePlaylist(playlist, filename);
		            	}
		            }
		            else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
		            }
                }
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current when this intent is processed; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a busy worker at once instead of waiting behind it; the CANCEL intent is still passed on
		// and does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (playlistBuilder != null) {
	    			playlistBuilder.cancel();
	    		}
	    		
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    private void broadcastPlaylistSaved(String filename) {
		Intent actionIntent = new Intent();
		actionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		actionIntent.putExtra(EXTRA_FILENAME, filename);
    	
		broadcastManager.sendBroadcast(actionIntent);
    }
    
	private void broadcastError(String filename, String playlistID) {
		Intent actionIntent = new Intent();
		actionIntent.setAction(BROADCAST_ERROR);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status names the failed step, for example CANCELLED_LOADING versus ERROR_LOADING, so
		// one receiver can tell every error kind apart.
		actionIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			actionIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(actionIntent);
	}
	
    private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Time is read before load, so the load's own duration does not add to the age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long playlistAge = currentTime - playlistFile.timestamp;
					
					// With maxAge 86,400,000 and a timestamp 2 h old, age 7,200,000 gives FRESH;
					// 25 h old gives 90,000,000, STALE and a null return. A future timestamp makes
					// age negative, which counts as stale unless maxAge is 0 or less.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent checks for
						// cancellation or sets currentPlaylist.
						AudioService.playlistLoaded(playlist);
					}
					else {
						// Playlist has been loaded, but is stale.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
    private void savePlaylist(Playlist basePlaylist, String filename) {
		if (basePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistFile lets cancel and onDestroy reach this save; onDestroy leaves it
		// running while status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(basePlaylist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			
			// SAVED is set only if save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Every status change goes to both the field and preferences, keeping this service and
     * getStatus callers in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	persistStatus(PREFS_STATUS, newStatus);
	}
 
    private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
    }
}
