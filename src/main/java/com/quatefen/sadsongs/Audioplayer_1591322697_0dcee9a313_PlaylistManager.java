/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file with an
 * optional age limit, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its PlaylistStatus in the volatile
 * field and also in private shared preferences, so other components can poll it through readStatus
 * and the isXxx helpers without binding to the service. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in the static currentPlaylist. EXPAND and SAVE read that
 * field, so they need an earlier LOAD, EXPAND or setCurrentPlaylist; otherwise they report an
 * error. A CANCEL intent is handled in onStartCommand on the main thread, before it is queued, and
 * it flags or cancels any loader or expander that is running.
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

public class Audioplayer_1591322697_0dcee9a313_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name begins with PREFS_NAME plus a dot, which is the string
     * getActionPrefix returns; the extra keys use a shorter prefix and do not.
     */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.action.LOAD";
    
	private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322697_0dcee9a313.PlaylistManager";

        /**
         * Written on the worker thread and read from onStartCommand and onDestroy on the main
         * thread, hence volatile; each LOAD or SAVE replaces it with a new loader.
         */
        private volatile Playlist.PlaylistLoader loader;

        private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and not reset in this class, so every later LOAD handled by this
	 * instance, and every later EXPAND that finds a current playlist, reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; the static queries read the copy persisted in shared
	 * preferences instead.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives each service instance, since IntentService stops itself once its queue
	 * is empty; it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1591322697_0dcee9a313_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591322697_0dcee9a313_PlaylistManager");

		// Only the field is set here; the preferences keep whatever status was stored last until
		// the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is read;
	 * without this extra onHandleIntent would apply 24 hours.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent ret = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322697_0dcee9a313_PlaylistManager.class);

		ret.putExtra(EXTRA_FILENAME, filename);

		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return ret;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.openFile(this, filename);

				// A cancelled loader leaves the status at LOADING here; onHandleIntent then sees
				// loader.isCancelled and stores CANCELLED_LOADING.
				if (loader.isCancelled() ||
					loader.isInvalid()) {
					; // Nothing is read in this case
					if (loader.isInvalid()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge 86,400,000 (24 hours) and a timestamp from 25 hours
					// ago, dataAge is 90,000,000, so the status becomes STALE and null is returned
					// without reading the tracks; maxAge 0 skips this test.
					long dataAge = now - loader.timestamp;

					if ((maxAge > 0) && (dataAge < 0 || dataAge > maxAge)) { // A negative age may happen if the clock was changed
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.playlistLoaded(ret);
					}
				}
			}
			// Could not load Playlist
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	// Reads the service status that setStatus stores in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// Stays UNKNOWN when nothing has been stored yet; a stored string that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	public static String getActionPrefix()
	{
		// For example, ACTION_LOAD is this prefix followed by "action.LOAD", and BROADCAST_ERROR
		// is this prefix followed by "broadcast.ERROR".
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Sets the playlist that a later EXPAND or SAVE works on.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips writing and falls through to
		// the error path below.
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))) {
			// SAVING is stored before writing, so onDestroy leaves this loader running and
			// isSavingOrExpanding reports true in the meantime.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					// Returning here skips the error path, which every other outcome reaches,
					// including an IOException.
					return;
				}
				// Could not save playlist
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// The filename may be null here, and broadcastError then leaves that extra out.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first because broadcastError reads it; callers therefore set the
		// status before sending an error broadcast so the broadcast carries it.
		this.status = status;

		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, so the new status is already stored when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever setStatus stored last, e.g. ERROR_SAVING when called from savePlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		// These helpers read only the persisted status, so any component with a ContextWrapper can
		// call them; e.g. a stored SAVING gives false from isLoadingOrExpanding but true from
		// isSavingOrExpanding.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any intent is delivered, so broadcaster is set before
		// onHandleIntent sends anything.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; with any other status, a reading or writing loader has
		// its state set to CANCELLED, while a busy expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { // Do not interrupt a thread that is saving a Playlist
			if (loader != null) {
				if (loader.isReading() ||
				    loader.isWriting()) { // If the loader is not completely idle, then stop it
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPreparing() ||
			    expander.isExpanding()) { // If the expander is not completely idle, then stop it
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			// Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued
			// before an EXPAND finishes first.
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { 
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Used only when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// loadIntent always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000); // Default is 24 hours
				boolean playlistInvalid = false;

				if ((filename == null) ||
				    ("".equals(filename))) {
					playlistInvalid = true;
				}

				if (playlistInvalid) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}
				else {
					// loadPlaylist sets the status itself; the branches below override it only on
					// cancellation.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked after loading returns, so a CANCEL that arrives mid-load ends in
					// CANCELLED_LOADING even when the read succeeded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
						return;
					}
					else {
						// A cancelled loader, or a cancelled expander left from an earlier EXPAND,
						// also counts as a cancellation.
						if (((loader == null) || (!loader.isCancelled())) &&
						    ((expander == null) || (!expander.isCancelled()))) {
							if (playlist != null) {
								Intent broadcastIntent = null;

								if (playlist != null) {
									broadcastIntent = new Intent();
									
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// currentPlaylist is replaced only on success; a failed load
									// keeps the previous playlist.
									currentPlaylist = playlist;

									broadcastIntent.putExtra(EXTRA_FILENAME, filename);

									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

									broadcaster.sendBroadcast(broadcastIntent);
								}
							}
							else {
								// The NOT_LOADED broadcast carries the status loadPlaylist stored,
								// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
								// these cases apart.
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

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
				}
			}
			else {
				if (ACTION_EXPAND.equals(action)) { 
					setStatus(PlaylistStatus.EXPANDING);

					// Works on a local snapshot of the static field, so a later setCurrentPlaylist
					// does not change the playlist being expanded.
					Playlist expandMe = currentPlaylist;
					String playlistId = null;
					Playlist expandedPlaylist = null;

					if (expandMe != null) {
						playlistId = expandMe.id;

						// All four ids must name string-array resources; 0 is not a valid resource
						// id, and getStringArray throws Resources.NotFoundException for it.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						boolean saveAfterExpanding = false;

						// A null filename passes this test, so saveAfterExpanding can be true;
						// savePlaylist then rejects the null name and reports ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, expandMe.id);
							return;
						}
						else {
							if (expandMe != null) {
								Resources resources = getResources();

								if (resources != null) {
									// The new playlist keeps the current id and name, and the next
									// lines copy its description, category, cover art and
									// language.
									expander = new Playlist.PlaylistExpander(expandMe.id, expandMe.name);

									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);

										expander.description = expandMe.description;

										expander.category = expandMe.category;
										expander.coverArt = expandMe.coverArt;
										expander.language = expandMe.language;

										expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
									}
								}
							}
						}

						// Checked after expand returns, so a CANCEL that arrives during expansion
						// ends here even if expand produced a playlist.
						if (expander != null &&
						    expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, playlistId);

							return;
						}

						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// As with loading, AudioService is told before currentPlaylist is
							// replaced and the broadcast is sent.
							AudioService.playlistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// The save runs on this same worker thread after the expanded
							// broadcast, so its SAVING and SAVED or ERROR_SAVING statuses replace
							// EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
					else { // Nothing to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, null);
					}

					return;
				}
				else {
					// Any other action falls through and does nothing; this includes CANCEL, which
					// super.onStartCommand still queues.
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);

						// SAVE always writes the static current playlist; the intent supplies only
						// the filename.
						Playlist playlistToSave = currentPlaylist;
						String filename = intent.getStringExtra(EXTRA_FILENAME);

						savePlaylist(playlistToSave, filename);
					}
				}
			}
		}
	}

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while the worker is busy instead of waiting behind it.
			if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

                stopSelf();
            }

            // The CANCEL intent is still passed to super, which queues it for onHandleIntent,
            // where it matches no action.
            return super.onStartCommand(intent, flags, startId);
        }
}
