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
 * Runs each request on the IntentService's single worker thread, one at a time. cancelled, status,
 * worker and expander are volatile because onStartCommand and onDestroy write them on the main
 * thread while onHandleIntent reads them.
 */
public class Audioplayer_1591323450_d97fcf3f76_PlaylistManager extends IntentService
{
    //////////////////////////////////////////////////////////////////////////////////////
    ////
    ////	A Service used for loading/saving playlist files, and also to expand
    ////  Playlist resources (string arrays) into Playlist object data.
    ////
    //////////////////////////////////////////////////////////////////////////////////////

    // A flag to determine whether or not the user cancelled the operation in progress
    private volatile boolean cancelled;

    // Status of the PlaylistManager. Initialized in UNKNOWN state.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Worker objects that load/save a Playlist and expand it from resources.
    private volatile PlaylistLoader worker;
    /**
     * Each new load, save or expand replaces these, so a cancel reaches only the most recent
     * worker or expander.
     */
    private volatile PlaylistExpander expander;

    // PlaylistManager maintains a reference to the current Playlist object
    private static Playlist currentPlaylist;

    // Used for sending broadcasts within the app
    private LocalBroadcastManager broadcastManager;

    // Builds an Intent that loads a Playlist from the given file
    static Intent createLoadIntent(Context context, String fileName)
    {
        // MAX_AGE is fixed at 0, which turns off the staleness check in loadPlaylist. Intents
        // without this extra get the one-day limit instead.
        Intent intent = new Intent(
            "com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1591323450_d97fcf3f76_PlaylistManager.class);

        // extras contain the name of the file to load
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);

        // override freshness requirement by setting max_age to 0
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The worker is left alone while status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && worker != null &&
                (worker.isReading() || worker.isWriting()))
        {
            worker.state = PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


	//////////////////////////////////////////////////////////////////////////////
	// Implements the actual handling of intents from the onStartCommand call.
	//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null) { return; }

    	final String action = intent.getAction();

        // Every branch calls setStatus before broadcastError, because the error broadcast takes
        // its STATUS extra from the status field.
        if ("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.LOAD".equals(action))
    	{
    	    // Change status
            setStatus(PlaylistStatus.LOADING);

            // Get the location/name of the Playlist file
            final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

            // Default to maximum age of 1 day
            final long maxAge = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null name reaches broadcastError and is left out of the extras; an empty name is
            // sent as "".
            if (fileName == null || "".equals(fileName))
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            	return;
            }

            // This blocks the worker thread until the file is read. A CANCEL arriving meanwhile is
            // acted on by onStartCommand on the main thread.
            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // This runs after loading, so a cancel discards even a successfully read playlist and
            // replaces the stored FRESH status.
            if (cancelled ||
                (worker != null && worker.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null)
            {
               if (playlist != null) {
                   // Store the loaded Playlist as a static variable
                   currentPlaylist = playlist;

                   // Notify listeners that the Playlist has been loaded, so it's ready to use
                   Intent newIntent = new Intent();
                   newIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.broadcast.PLAYLIST_LOADED");
                   newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                   newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                   broadcastManager.sendBroadcast(newIntent);
               }
            }
            else
            {
		        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
		        // last also when the worker reported failure without throwing.
		        Intent newIntent = new Intent();
                newIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
                newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(newIntent);
            }
    	}
        else if ("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a playlist already set by a LOAD or by setCurrentPlaylist.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // The 0 defaults name no resource, so callers must supply all four string-array ids.
            final int filesId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpand = intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Only an empty name clears the flag. With a null name, the later savePlaylist call
            // reports ERROR_SAVING.
            saveAfterExpand = ("".equals(fileName)) ? false : saveAfterExpand;

            Playlist expandedList = null;

            if (cancelled)
            {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Each request gets a new expander holding the playlist id and name. The radio
                    // fields and category are copied over below.
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        final String[] playIds = res.getStringArray(filesId);
                        final String[] names   = res.getStringArray(titlesId);
                        final String[] info1   = res.getStringArray(descriptionsId);
                        final String[] info2   = res.getStringArray(trackTypesId);

                        // copy the settings of the current Playlist into the expander
                        expander.radioId = playlist.radioId;
                        expander.radioName = playlist.radioName;
                        expander.radioUrl = playlist.radioUrl;
                        expander.category = playlist.category;

                        // get an updated copy of the Playlist, built from the array resources
                        expandedList =
                            expander.addTracks(playIds, names, info1, info2).build();
                    }
                }
            }
            // onStartCommand or onDestroy may cancel the expander while addTracks runs. The built
            // result is then dropped.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedList != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist is replaced only
                // afterwards.
                AudioService.onPlaylistExpanded(expandedList);

                if (expandedList != null)
                {
                    // Store the expanded Playlist as a static variable
                    currentPlaylist = expandedList;

                    // Notify listeners that the Playlist has been expanded, so it's ready to use
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                    broadcastManager.sendBroadcast(newIntent);
                }

                // savePlaylist moves the stored status on to SAVING, then SAVED or ERROR_SAVING,
                // so EXPANDED does not stay the stored status.
                if (saveAfterExpand)
                {
                    savePlaylist(expandedList, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Get the name of the file to save to
            final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

            // Saves whatever currentPlaylist holds. A null playlist or a missing name ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
       	}
        else if ("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.CANCEL".equals(action))
    	{
            // handled in onStartCommand
    	}
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread because onHandleIntent would queue it
            // behind the very request it is meant to stop.
            if ("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (worker != null) { worker.state = PlaylistLoader.State.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                this.stopSelf();
            }
        }

        // The superclass call queues the intent, CANCEL included, for onHandleIntent. Without it,
        // no request would be handled.
        return super.onStartCommand(intent, flags, startId);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Save the specified playlist to a file with the given name
    //////////////////////////////////////////////////////////////////////////////
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist and a null or empty name are rejected before any worker is created.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        worker = new PlaylistLoader(playlist);
        if (worker == null) { return; }

        try
        {
            worker.writeFile(this, fileName);
            // SAVED is stored before the broadcast, so a receiver calling getStatus already reads
            // SAVED.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Set current status to the given one and store the new status
    //////////////////////////////////////////////////////////////////////////////
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves this instance. The preferences copy lets getStatus read the status from
        // any context, across service instances.
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Notify listeners that a Playlist has been saved
    //////////////////////////////////////////////////////////////////////////////
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent newIntent = new Intent();

        newIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(newIntent);
    }

	//////////////////////////////////////////////////////////////////////////////////////
	// Broadcast a message with the given status info
	//////////////////////////////////////////////////////////////////////////////////////
	private void broadcastError(String fileName, String playlistId)
	{
		Intent newIntent = new Intent();

		newIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());

		// Null arguments are left out of the extras, so receivers must allow for a missing
		// FILENAME or PLAYLIST_ID.
		if (fileName != null)
		{
			newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
		}
        if (playlistId != null)
        {
            newIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcastManager.sendBroadcast(newIntent);
	}


    //////////////////////////////////////////////////////////////////////////////
    // Save status info to the SharedPreferences file with the given key
    //////////////////////////////////////////////////////////////////////////////
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }

        editor.putString(key, status.name());
        // commit writes synchronously, so the status is persisted before the broadcast that
        // usually follows.
        editor.commit();
    }


	//////////////////////////////////////////////////////////////////////////////
	// Load a Playlist from the given file
	//////////////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
        Playlist playlist = null;

        worker = new PlaylistLoader();
		if (worker == null) { return null; }
		try {
			// The time is taken before reading, so the read itself counts toward the age.
			long now = System.currentTimeMillis();
			worker.readFile(this, fileName);
			// A cancelled read returns null and leaves the status unchanged; a failed one
			// sets ERROR_LOADING.
			if (!worker.isCancelled() && !worker.isFailed())
            {
				// With the default maxAge of 86400000 ms (24 h), a file stamped 25 h ago has an
				// age of 90000000 and is STALE. A future timestamp gives a negative age and is
				// also STALE. A maxAge of 0 or less skips the check.
				long age = now - worker.timestamp;
				// Don't get old info if maxage > 0
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                {
						setStatus(PlaylistStatus.STALE);
				}
                else
                {
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation.
					playlist = worker.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded Playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (worker.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			// This clause must stay ahead of the IOException one, its superclass, so a missing
			// file reports NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


    //////////////////////////////////////////////////////////////////////////////
    // Get the current status stored in the SharedPreferences file
    //////////////////////////////////////////////////////////////////////////////
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN until a status has been stored.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
            context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) { return currentStatus; }

        if (preferences.contains("STATUS"))
        {
            String statusVal = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant, so renaming a constant breaks reading older stored values.
            currentStatus = PlaylistStatus.valueOf(statusVal);
        }
        return currentStatus;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Set the Playlist instance variable
    //////////////////////////////////////////////////////////////////////////////
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    //////////////////////////////////////////////////////////////////////////////
    // Get the current Playlist.
    //////////////////////////////////////////////////////////////////////////////
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Return whether a Playlist is being expanded
    //////////////////////////////////////////////////////////////////////////////
    static boolean isExpanding(ContextWrapper fromContext)
    {
        return (getStatus(fromContext) == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Return whether a Playlist is being loaded or expanded
    //////////////////////////////////////////////////////////////////////////////
    static boolean isLoadingOrExpanding(ContextWrapper fromContext)
    {
        PlaylistStatus status = getStatus(fromContext);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    //////////////////////////////////////////////////////////////////////////////
    // Return whether a Playlist is being saved or expanded
    //////////////////////////////////////////////////////////////////////////////
    static boolean isSavingOrExpanding(ContextWrapper fromContext)
    {
        PlaylistStatus status = getStatus(fromContext);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Prefix of this service's actions and preferences name
    public static String getPrefix()
    {
        // Example: getPrefix() + "action.LOAD" equals the LOAD action string. The extra keys do
        // not use this prefix.
        return "com.quatefen.sadsongs.Audioplayer_1591323450_d97fcf3f76." +
               "PlaylistManager.";
    }

    ///////////////////////////////////////////////////////
    //	PlaylistManager constructor
    ///////////////////////////////////////////////////////
    public Audioplayer_1591323450_d97fcf3f76_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591323450_d97fcf3f76_PlaylistManager");
	}
}
