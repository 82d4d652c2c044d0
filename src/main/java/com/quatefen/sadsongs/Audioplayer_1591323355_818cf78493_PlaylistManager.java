/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records its progress in the volatile status field
 * and in private shared preferences under "STATUS", which the static readStatus and is… helpers
 * read from anywhere without a service instance. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A successful load or expansion stores the playlist
 * in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must
 * come first. Cancel requests are caught in onStartCommand, before queuing, by setting flags that
 * the worker checks after each step.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quatefen.sadsongs.Playlist.PlaylistExpander;
import com.quatefen.sadsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist
 * in a background thread.
 */
public class Audioplayer_1591323355_818cf78493_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; only ACTION_LOAD has a factory method in this
     * class, createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent through the LocalBroadcastManager, so only receivers registered
	 * within this app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by request intents and reply broadcasts; they lack the segment that the
	 * action names and getPrefix() carry. The four resource-id extras name string-array resources
	 * read during expansion.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or negative disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Holds the loader for a load and also the writer for a save; volatile because onStartCommand
     * and onDestroy change its state from outside the worker thread.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    
    /**
     * Mirrors the value persisted by saveStatus; sendError and the not-loaded broadcast read it to
     * report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    
    /**
     * Static so it outlives individual service instances, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;  // the currently loaded playlist, if any
    
    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1591323355_818cf78493_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check, overriding the 24-hour default that onHandleIntent
        // applies when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or hit an I/O error. Status
     * is set for stale, missing, failed and I/O error, and stays LOADING when the loader is
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
    	Playlist newPlaylist = null;
    	// Kept in the field, not a local, so that ACTION_CANCEL and onDestroy can mark this loader
    	// cancelled while open or read runs.
    	playlistFile = new PlaylistLoader();
    	
    	if (playlistFile != null) {
    		try {
                // Taken before open, so time spent opening the file does not add to the computed
                // age.
                long currentTimeMillis = System.currentTimeMillis();
    			playlistFile.open(Audioplayer_1591323355_818cf78493_PlaylistManager.this, filename);
    			if (!playlistFile.isCancelled()) {
    				if (!playlistFile.isFailed()) {
                        // Example: now 100,000,000 and a stored timestamp of 90,000,000 give an
                        // age of 10,000,000 ms, under a 24-hour limit of 86,400,000, so the file
                        // is read.
                        long age = currentTimeMillis - playlistFile.timestamp;
                        // A negative age means the stored timestamp lies in the future and is also
                        // treated as stale; with maxAgeMilliSecs 0, neither test applies.
                        if (maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            newPlaylist = playlistFile.read(Audioplayer_1591323355_818cf78493_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist before onHandleIntent stores it in
                            // currentPlaylist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(newPlaylist);
                        }
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    		}
    		catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return newPlaylist;
    }

    /**
     * Returns the prefix shared by the action and broadcast names, but not by the extra keys.
     */
    static public String getPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist setPlaylist)
    {
        currentPlaylist = setPlaylist;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so callers see the worker's
     * last recorded step; returns UNKNOWN when none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref =
                context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
        {
            // Enum valueOf throws IllegalArgumentException if the stored string is not one of the
            // PlaylistStatus constant names.
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Like the helpers beside it, reads preferences on every call instead of the instance's status
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Audioplayer_1591323355_818cf78493_PlaylistManager() {
        super("Audioplayer_1591323355_818cf78493_PlaylistManager");
    }
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Every broadcast goes through this instance, which is set before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While status is SAVING, playlistFile holds the writer from savePlaylist and is left alone;
     * otherwise a started or running loader or expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
    	// Abort any active loading operation when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning()) )
    		playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
    	
    	// Abort any active expansion operation when the service is destroyed.
    	if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()) )
    		playlistExpander.cancel();
    	
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Recorded before the filename is checked, so even an empty filename briefly shows
            	// as LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, applied only when the intent carries no max-age
                // extra.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  // default 24 hours
                if (filename != null && !"".equals(filename))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The expander test can match an expander left over from an earlier expand
                    // request in this same service instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        if (newPlaylist != null) {
                        	Intent localIntent = new Intent();
                    		localIntent.setAction(Audioplayer_1591323355_818cf78493_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Stored before broadcasting, so receivers that call
                    		// getCurrentPlaylist see the new playlist.
                    		currentPlaylist = newPlaylist;
                    		localIntent.putExtra(Audioplayer_1591323355_818cf78493_PlaylistManager.EXTRA_FILENAME, filename);
                    		localIntent.putExtra(Audioplayer_1591323355_818cf78493_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                    		broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else
                	{
                    	Intent localIntent = new Intent();
                		localIntent.setAction(Audioplayer_1591323355_818cf78493_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, the
                		// last also when the loader reported failure.
                		localIntent.putExtra(Audioplayer_1591323355_818cf78493_PlaylistManager.EXTRA_STATUS, status.name());
                		localIntent.putExtra(Audioplayer_1591323355_818cf78493_PlaylistManager.EXTRA_FILENAME, filename);
                		broadcaster.sendBroadcast(localIntent);
                	}
                }
                else
                {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename, because sendError skips null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	Playlist newPlaylist = null;
            	// EXPANDING is recorded even when no playlist is loaded, then replaced by
            	// ERROR_EXPANDING in the branch below.
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local, so a setCurrentPlaylist call during expansion does not
            	// change the source.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	// The ids default to 0, which is not a valid resource id, so getStringArray
                	// throws Resources.NotFoundException unless all four are supplied.
                	int fileListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int trackTitleListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int trackDescListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypeListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it, giving ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    }
                    else if (playlist != null)
                	{
                		Resources res = getResources();
                		if (res != null) {
		                    // Stored in the field so that ACTION_CANCEL and onDestroy can cancel
		                    // it mid-expansion.
		                    playlistExpander = new PlaylistExpander(playlist.id,playlist.name);
		                	if (playlistExpander != null) {
			                	String[] fileList = res.getStringArray(fileListResourceId);
			                	String[] trackTitleList = res.getStringArray(trackTitleListResourceId);
			                	String[] trackDescList = res.getStringArray(trackDescListResourceId);
			                	String[] trackTypeList = res.getStringArray(trackTypeListResourceId);
		                		// The source playlist's defaults are copied onto the expander
		                		// before expand runs.
		                		playlistExpander.defaultArtist = playlist.defaultArtist;
		                		playlistExpander.defaultGenre = playlist.defaultGenre;
		                		playlistExpander.defaultAlbum = playlist.defaultAlbum;
		                		playlistExpander.defaultArtwork = playlist.defaultArtwork;
		                        newPlaylist = playlistExpander.expand(fileList,trackTitleList,trackDescList,trackTypeList).build();
		                	}
                		}
                	}
                    
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported by the check above.
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // The expander reported cancellation during expand, which the cancelled
                        // flag check above could not see.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is persisted before AudioService and the broadcast receivers
                        // are notified.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, before currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                        	Intent localIntent = new Intent();
                    		localIntent.setAction(Audioplayer_1591323355_818cf78493_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replaced before the broadcast, so receivers reading
                    		// getCurrentPlaylist get the expanded playlist.
                    		currentPlaylist = newPlaylist;
                    		localIntent.putExtra(Audioplayer_1591323355_818cf78493_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                    		broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs on this same call, so status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    }
	                else
	            	{
	            		// Reached when getResources returned null or expansion built no playlist.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlist.id);
	            	}
                }
            	else {
            		// No playlist is loaded, so the error broadcast carries neither a filename nor
            		// an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
            	// in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Expansion/loading canceling is handled in onStartCommand.
            	
            }
        }
    }

    /**
     * On success, persists SAVED and broadcasts PLAYLIST_SAVED, then returns early; every other
     * path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Replaces playlistFile, so a cancel arriving during the write marks this writer's
	            // state, not an earlier loader's.
	            playlistFile = new PlaylistLoader(playlistToSave);
	            if (playlistFile == null) return;
	            try {
	            	playlistFile.write(Audioplayer_1591323355_818cf78493_PlaylistManager.this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	sendPlaylistSaved(filename);
	            	return;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
   	    }
        // Reached for a null playlist, a null or empty filename, or an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference in step, so readStatus and sendError
     * agree.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(final String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(final String prefName, final PlaylistStatus theStatus)
    {
        final SharedPreferences sharedPref =
                this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323355_818cf78493.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(prefName,theStatus.name());
                // commit writes synchronously, unlike apply, so the status is stored before the
                // worker moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached; filename and playlist id only when non-null.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
          localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
          localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	// Abort any active loading operation.
            	if (playlistFile != null)
            		playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                
                // Abort any active expansion operation.
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	// Asks the system to stop the service, which leads on to onDestroy and its own
            	// cancellation checks.
            	stopSelf();
            }
        }
		
		// Every intent, the cancel request included, is still passed on for queuing; ACTION_CANCEL
		// then does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
