/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, all on the IntentService worker thread; it keeps the result in the static
 * currentPlaylist and announces each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query it through readStatus and the isX helpers. CANCEL intents are acted on in
 * onStartCommand on the main thread, where they set a flag and cancel the active loader or
 * expander; onHandleIntent checks both after its work returns. EXPAND and SAVE work on whatever
 * currentPlaylist holds, so a successful LOAD or a setCurrentPlaylist call must come first.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1591323758_c685693f18_PlaylistManager extends IntentService {
    
    /**
     * BASE prefixes the action and broadcast names and also names the shared preferences file,
     * while EXTRA_BASE is a different prefix used only for extras, so receivers must build each
     * key from the matching prefix.
     */
    private static final String BASE = "com.quatefen.sadsongs.Audioplayer_1591323758_c685693f18.PlaylistManager";	
    private static final String EXTRA_BASE = "com.quatefen.sadsongs.PlaylistManager";

    private static final String ACTION_LOAD = BASE + ".action.LOAD";
    private static final String ACTION_SAVE = BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = BASE + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BASE + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread; loader is replaced both when loading and
     * when saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this once it is set, so every later LOAD or EXPAND handled by the same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String SHARED_PREFS_FILENAME = BASE;
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist survives after the IntentService stops itself and is still there for
     * a later EXPAND or SAVE and for getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1591323758_c685693f18_PlaylistManager() {
        super("Audioplayer_1591323758_c685693f18_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it reaches receivers in this app's process
        // only.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loading is left alone while the status is SAVING, because savePlaylist also stores its saver
     * in loader and cancelling it would abandon the write; an expander is cancelled whenever it is
     * still running or pending.
     */
    @Override
    public void onDestroy() {
        /*
         * Cancel loading and expanding
         */
        if ( this.status != PlaylistStatus.SAVING
        		&& loader != null && ( loader.isRunning() || loader.isPending() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Builds an intent that makes this service load the playlist stored in
     * the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context
    		, String filename
    		) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323758_c685693f18_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set before loading so the status is recorded even if
            	// loadPlaylist() throws
            	this.setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default (24 × 60 × 60 × 1000, one day) applies only when the
                // extra is absent.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once; with a null name the error broadcast
                // carries no filename extra.
                if ( filename == null || "".equals(filename) ) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                	return;
                }

                Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);

		// cancel takes priority over any behavior
                // afterwards.
    	       	if ( cancelRequested
    	       			|| ( loader != null && loader.isCancelled() )
    	       			|| ( expander != null && expander.isCancelled() ) ) {
    	       		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    	       		Audioplayer_1591323758_c685693f18_PlaylistManager.this.broadcastError(filename, null);
    	       		return;
    	       	}

                // The not-loaded reply carries the reason status set inside loadPlaylist, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                if ( playlist == null ) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_STATUS, this.status.name());
                    reply.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(reply);
                }
                else {
                	Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist object itself is not put in the broadcast; receivers get it
                    // through getCurrentPlaylist using the id sent here.
                    Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist = playlist;
                    reply.putExtra(EXTRA_FILENAME, filename);
                    reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(reply);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist current = Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist;
                if ( current == null ) {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                	return;
                }

                Playlist playlist;
                final String expandedPlaylistId = current.id;
                
                // A missing id extra reads as 0, which is not a valid resource id, so
                // Resources.getStringArray throws; all four ids must be supplied.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trck_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                boolean saveAfterExpand = false;
                
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
                    saveAfterExpand = true;
                }

        		// cancel takes priority over any behavior
        		// afterwards.
        		if ( cancelRequested ) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			Audioplayer_1591323758_c685693f18_PlaylistManager.this.broadcastError(null, current.id);
        			playlist = null;
        			return;
        		}
        		else {
        			final Resources resources = this.getResources();
        			// Since new never yields null, only a null Resources reaches the null-playlist
        			// branch; the assignment also publishes the expander so onStartCommand and
        			// onDestroy can cancel it.
        			if ( resources == null
        				|| (expander = new Playlist.PlaylistExpander(current.id
        						, current.name)
        					) == null
        				) {
        				playlist = null;
        			}
        			else  {
        				final String[] files = resources.getStringArray(files_res_id);
        				final String[] titles = resources.getStringArray(titles_res_id);
        				final String[] descriptions = resources.getStringArray(descriptions_res_id);
        				final String[] trck_types = resources.getStringArray(trck_types_res_id);

        				// The source, category, settings and extras of the current playlist are
        				// carried onto the expander so that the expanded playlist keeps them.
        				final Playlist.PlaylistExpander playlistExpander = expander;
        				playlistExpander.source = current.source;
        				playlistExpander.category = current.category;
        				playlistExpander.settings = current.settings;
        				playlistExpander.extras = current.extras;
        				playlist = playlistExpander.expand(files, titles, descriptions, trck_types).build();
        			}
        		}

        		// A cancel from the main thread during expand() discards the result, even if
        		// build() produced one.
        		if ( (expander != null) && expander.isCancelled() ) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			Audioplayer_1591323758_c685693f18_PlaylistManager.this.broadcastError(null, expandedPlaylistId);
	    			return;
	    		}

        		// AudioService is told first, and only afterwards are currentPlaylist replaced and
        		// the EXPANDED broadcast sent.
        		if ( playlist != null ) {
        			this.setStatus(PlaylistStatus.EXPANDED);
        			// This receives the expanded playlist.
        			AudioService.playlistExpanded(playlist);
        		}
        		else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			Audioplayer_1591323758_c685693f18_PlaylistManager.this.broadcastError(null, expandedPlaylistId);
	            	return;
        		}

	    		// This always holds here, because a null playlist has already returned above.
	    		if ( playlist != null ) {
	            	Intent reply = new Intent();
	                reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                reply.addCategory(Intent.CATEGORY_DEFAULT);
	                Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist = playlist;

	                reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                this.broadcastManager.sendBroadcast(reply);
	            }

                // The save runs in the same worker call, so its SAVED or error broadcast always
                // comes after the EXPANDED one.
                if ( saveAfterExpand ) {
            		this.savePlaylist(playlist, filename);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist here makes savePlaylist report ERROR_SAVING.
                Playlist playlist = Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filename);
            } else if ( ACTION_CANCEL.equals(action) ) {
            	// cancel is dealt with in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a running job at
     * once instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if ( intent != null ) {
	    	final String action = intent.getAction();
	
	    	if ( ACTION_CANCEL.equals(action) ) {
	    		this.cancelRequested = true;
	    		
	    		if ( this.loader != null ) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if ( this.expander != null ) {
	    			this.expander.cancel();
	    		}
	
	    		this.stopSelf();
	    	}
    	}
    	
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
    	// it arrives.
    	return super.onStartCommand(intent, flags, startId);
    }
 
    /**
     * Writes the playlist through a fresh loader stored in the shared field; the SAVING status
     * keeps onDestroy from cancelling it. Success sets SAVED and broadcasts the filename, while
     * bad arguments or an IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ( playlist != null && filename != null && !"".equals(filename) ) {
    		this.setStatus(PlaylistStatus.SAVING);

    		loader = new Playlist.PlaylistLoader(playlist);

    		// A constructor never returns null, so this early return is never taken.
    		if ( loader == null )
    			return;
    		try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
        		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * says why, except for a cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	
    	if ( loader != null ) {
    		try {
    			// The clock is read before open(), which supplies loader.timestampMillis, the
    			// stored time used for the age.
    			long current_time_millisecs = System.currentTimeMillis();
    			loader.open(this, filename);
    			if ( ! ( loader.isCancelled() || loader.hasFailed() ) ) {
            		final long age_millisecs = current_time_millisecs - loader.timestampMillis;
    				// a negative age means the clock went back in time
            		if ( max_age_millisecs > 0 && ( age_millisecs < 0 || age_millisecs > max_age_millisecs ) ) {
            			this.setStatus(PlaylistStatus.STALE);
            			return playlist;
            		}
            		playlist = loader.load(this);
            		this.setStatus(PlaylistStatus.FRESH);
            		// AudioService receives the playlist before onHandleIntent runs its cancel
            		// check and sends its broadcast.
            		AudioService.playlistLoaded(playlist);
    			} else if (loader.hasFailed()) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    /**
     * Every error broadcast carries the current status name, which receivers use to tell the
     * cause; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if ( filename != null ) {
	        broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field serves this instance, and the preference lets other components read the status
     * through readStatus without holding a reference to the service.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	this.persistStatus(SHARED_PREFS_KEY_STATUS, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
    	final SharedPreferences shared_prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    	if ( shared_prefs != null ) {
    		final SharedPreferences.Editor editor = shared_prefs.edit();
    		if ( editor != null ) {
    			editor.putString(key, status.name());
    			// commit() writes synchronously on the calling thread, so the stored status is
    			// current before the next step broadcasts.
    			editor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() {
    	return Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1591323758_c685693f18_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name, so renaming a constant breaks values
     * persisted under the old name.
     */
    static PlaylistStatus readStatus(ContextWrapper cntxt) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	final SharedPreferences shared_prefs = cntxt.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    	if ( shared_prefs != null && shared_prefs.contains(SHARED_PREFS_KEY_STATUS) ) {
    		status = PlaylistStatus.valueOf(
    				shared_prefs.getString(SHARED_PREFS_KEY_STATUS, status.name())
    				);
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper cntxt) {
    	return readStatus(cntxt) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving below also counts it as saving.
     */
    static boolean isLoading(ContextWrapper cntxt) {
    	final PlaylistStatus status = readStatus(cntxt);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cntxt) {
    	final PlaylistStatus status = readStatus(cntxt);
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every action and broadcast name starts with this prefix, but the extras do not, since they
     * use EXTRA_BASE.
     */
    public static String getActionPrefix() {
		return BASE + ".";
	}
}
