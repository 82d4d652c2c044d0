/*
 * Runs as an IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: loading and saving go through a Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander. Every status change
 * passes through setStatus, which also writes the status to shared preferences, so readStatus and
 * the is… helpers can check progress from other components. Cancel requests are handled in
 * onStartCommand on the main thread and set flags that the worker checks. The static current
 * playlist is set by loads and expansions and read by expand and save.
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

public class Audioplayer_1591324499_417552ace0_PlaylistManager extends IntentService
{
    /**
     * Name of the shared-preferences file where setStatus stores the status under the key
     * "STATUS".
     */
    public static final String PREFS_KEY = 
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager";

    
//
// actions on incoming intents
//    
    
    public static final String ACTION_LOAD = 
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = 
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.action.CANCEL";

//
// extras on incoming intents
//

    public static final String EXTRA_FILENAME = 
        "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = 
        "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = 
        "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
        "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = 
        "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    
//
// outgoing broadcasts
//
    
    public static final String BROADCAST_ERROR = 
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =  
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.quatefen.sadsongs.Audioplayer_1591324499_417552ace0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader _loader = null;
    private volatile Playlist.PlaylistExpander _expander = null;
    private volatile boolean _cancelled = false;
    
    /**
     * Static, so it outlives each service instance. EXPAND and SAVE act on it, so a successful
     * load or a setCurrentPlaylist call must come first.
     */
    private static Playlist _currentPlaylist = null;
    
    /**
     * Assigned in onCreate. Every send method uses it, so nothing can broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager _broadcastManager = null;
    
    public Audioplayer_1591324499_417552ace0_PlaylistManager() 
    {
        super("Audioplayer_1591324499_417552ace0_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file counts as
     * fresh; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, 
				Audioplayer_1591324499_417552ace0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }
    
    public static String getPrefsName()
    {
    	return PREFS_KEY + ".";
    }

    @Override public void onCreate()
    {
        super.onCreate();
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy()
    {
		// if we are loading or expanding, then cancel that operation 
		// only for "save" do we keep going.
		if ((_status != PlaylistStatus.SAVING) && 
		    (_loader!= null) && 
		    (_loader.isStarted() || _loader.isRunning()))
		{
			_loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((_expander!= null) && (_expander.isStarted() || _expander.isRunning()))
		{
			_expander.cancel();
		}
		
    	super.onDestroy();
    }
    
    /**
     * Cancel is handled here and not in onHandleIntent because queued intents run one after
     * another, so a queued cancel would only run once the current job had finished. The flag stays
     * set for the rest of this instance's life.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	_cancelled = true;
	    		// cancel any loading, saving or expanding in progress
	    		if (_loader != null)
	    		{
	    			_loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}

	    		if (_expander != null)
	    		{
	    			_expander.cancel();
	    		}
	    		stopSelf();
	        }
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) 
    	{
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) 
	        {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // defaults to one day
	            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	            		86400000L);
	            // A missing or empty filename is reported as ERROR_LOADING without creating a
	            // loader.
	            if ((filename != null) && (!"".equals(filename)))
	            {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
	                
	                // Cancellation is checked before the result, so a load that completed but was
	                // cancelled meanwhile is still reported as CANCELLED_LOADING.
	                if (_cancelled || (_loader != null) && _loader.isCancelled())
	                {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
	                }
	                else
	                if ((_expander != null) && (_expander.isCancelled()))
	                {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
	                }
	                else
	                if (playlist != null)
	                {
	                	sendPlaylistLoaded(playlist, filename);
	                }
	                else
	                {
	                	// The broadcast carries the status left by loadPlaylist, such as STALE,
	                	// NOT_FOUND or ERROR_LOADING, so receivers can tell stale data from a
	                	// missing file.
	                	sendPlaylistNotLoaded(playlist, filename);
	                }
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
	            }
	        }
	        else
	        if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	            Resources res;
	            String[] filenames, titles, descriptions, types;
	            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	            Playlist playlist = null;
	            String filename;
	            // A local snapshot of the static playlist, so a concurrent setCurrentPlaylist
	            // cannot change it halfway through.
	            final Playlist current = _currentPlaylist;

	            if (current != null)
	            {
		            final String playlistId = current.id;
		            
		            boolean save;
		            
		            // All four resource ids are required; each defaults to 0, which is never a
		            // valid resource id.
		            filesResId = 
		            	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            titlesResId =
		            	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId =
		            	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId =
		            	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename =
		            	intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, but savePlaylist then rejects it and
		            // reports ERROR_SAVING.
		            save = !"".equals(filename) && 
		            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            // A cancel that arrives before expansion starts stops here, before any
		            // expander is created.
		            if (_cancelled)
		            {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, current.id);
						playlist = null;
			        	return;
		            }
		            else
		            if (current != null)
		            {
		            	if ((res = this.getResources()) != null)
		            	{
		                    // The expander takes id and name here, and the metadata fields below
		                    // are copied so the expanded playlist keeps the current playlist's
		                    // description, source, author and version.
		                    _expander = new Playlist.PlaylistExpander(
		                            current.id, 
		                            current.name);
		                    
		        			if (_expander != null)
		        			{
		        				filenames = res.getStringArray(filesResId);
		                        titles = res.getStringArray(titlesResId); 
		                        descriptions = res.getStringArray(descriptionsResId);
		                        types = res.getStringArray(trackTypesResId);
		        				
		        				_expander.description = current.description;
		        				_expander.source = current.source;
		        				_expander.author = current.author;
		        				_expander.version = current.version;
		        				
		        				playlist = _expander.addTracks(
		        						filenames, titles, descriptions, types).build();
		        			}
		            	}
		            }
		            
		            // A cancel during the build discards the result even if build returned a
		            // playlist.
		            if ((_expander != null) && (_expander.isCancelled()))
		            {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
		            }
		            else
		            if (playlist != null)
		            {
		            	// Order: status EXPANDED, AudioService notified, broadcast sent (which
		            	// also makes the result current), then the optional save. A save moves the
		            	// stored status on to SAVED or ERROR_SAVING, so EXPANDED does not remain
		            	// the last status.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	sendPlaylistExpanded(playlist);
	
		            	if (save)
		            	{
		            		savePlaylist(playlist, filename);
		            	}
		            }
		            else
		            {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
		            }
	            }
	            else
	            {
	            	// Expansion needs a current playlist; without one it fails with no filename
	            	// and no id in the error.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
	            }
	        }
	        else
	        if (ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves the static current playlist; if there is none, savePlaylist reports
	            // ERROR_SAVING.
	            savePlaylist(_currentPlaylist, filename);
	        }
	        else
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// handled in onStartCommand
	        }
    	}
    }

    /**
     * Returns the playlist only when it is fresh, and null otherwise. Example: with maxAgeMs
     * 86400000 and a timestamp two days before now, ageMs is 172800000, which is above the limit,
     * so the status becomes STALE and the result is null. A timestamp later than now gives a
     * negative age, which also counts as stale, and maxAgeMs ≤ 0 turns the check off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs)
    {
    	Playlist result = null;
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null)
        {
	        try
	        {
	        	// now is taken before load, so the time spent loading does not count towards the
	        	// age.
	        	long now = System.currentTimeMillis();
	        	_loader.load(this, filename);
	            if (!_loader.isCancelled() && !_loader.hasError())
	            {
		        	long ageMs = now - _loader.timestamp;
		        	if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs)))
		        	{
		        		// data is stale!
		            	setStatus(PlaylistStatus.STALE);
		        	}
		        	else
		        	{
		        		// data is fresh, use it!
			            result = _loader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            // AudioService hears only about fresh playlists.
			            AudioService.onPlaylistLoaded(result);
		        	}
	            }
	            else
	            if (_loader.hasError())
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } 
	        catch (FileNotFoundException e)
	        {
            	// FileNotFoundException is a subclass of IOException, so its catch must come first
            	// to get the distinct NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return result; 
    }
    
    /**
     * Replaces _loader with a saving loader, so later cancels act on it, although onDestroy leaves
     * it alone while the status is SAVING. Success returns early; a null playlist, a null or empty
     * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
	    	setStatus(PlaylistStatus.SAVING);
	        _loader = new Playlist.PlaylistLoader(playlist);
	        if (_loader == null)
	        {
	        	return;
	        }
	        try 
	        {
	            _loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            sendPlaylistSaved(filename);
	            return;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
    }

    
    /**
     * Reads the status saved by saveStatus, so any component with a context can check it whether
     * or not the service is running. Returns UNKNOWN if no status was ever stored; stored values
     * are enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusLabel = prefs.getString("STATUS", result.name());
			result = PlaylistStatus.valueOf(statusLabel);
		}
		return result;
    }
    
    
    /**
     * Keeps two copies: the field used in broadcasts and the stored copy read by readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
    	_status = status;
    	saveStatus("STATUS", status);
    }
    
    
    private void sendPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending the loaded broadcast also makes this playlist current.
            _currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            _broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    private void sendPlaylistNotLoaded(final Playlist playlist, final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, _status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(broadcast);
    }
    
    
    private void sendPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            _currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            _broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    
    private void sendPlaylistSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(broadcast);
    }
    
    
    
    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns;
     * blocking here is acceptable because it runs on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	            editor.putString(key, status.name());
	            editor.commit();
	        }
		}
    }
    
    
    /**
     * The status is always included; filename and playlist id are added only when not null.
     */
    private void sendError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(broadcast); 
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return _currentPlaylist;
    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	_currentPlaylist = playlist;
    }

	/**
	 * These helpers go by the stored status. onDestroy does not reset it, so a status left at
	 * LOADING or EXPANDING keeps them returning true until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) ||
    		    (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) ||
    		    (status == PlaylistStatus.EXPANDING));
	}
}
