/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in the status field and in private SharedPreferences under the key
 * "STATUS", so other classes can poll it through readStatus and the is... helpers without a
 * running service. A loaded or expanded playlist is stored in the static sharedPlaylist, handed to
 * AudioService and announced by a local broadcast carrying its file name or id. Failures send
 * BROADCAST_ERROR or BROADCAST_PLAYLIST_NOT_LOADED with the status name as the STATUS extra.
 * Expand and save take their input from sharedPlaylist, so they rely on an earlier successful load
 * or a call to setSharedPlaylist.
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

public class Audioplayer_1591324337_f9292a087c_PlaylistManager extends IntentService {
	/**
	 * Also used as the SharedPreferences file name and as the start of every broadcast action
	 * string, so changing it moves where status is stored and changes the actions receivers must
	 * match.
	 */
	private static final String TAG = "com.quatefen.sadsongs.Audioplayer_1591324337_f9292a087c.PlaylistManager";
	
	// Set in onCreate();
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives a single service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, while expand and save read it.
	 */
	private static Playlist sharedPlaylist;
		
	/**
	 * These are volatile because onStartCommand and onDestroy on the main thread read or change
	 * them while onHandleIntent runs on the worker thread; each load or save puts a new loader
	 * here.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand handlers.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
	 * and the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getPrefix() { return TAG + "."; }
	
	/*
	 * Status util methods for other classes
	 */
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet; otherwise it turns the name written by
		// putStatus back into the enum.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(Audioplayer_1591324337_f9292a087c_PlaylistManager.TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Each helper re-reads the preference, so two calls in a row can see different states while
	 * the worker thread is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1591324337_f9292a087c_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1591324337_f9292a087c_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1591324337_f9292a087c_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getSharedPlaylist() { return Audioplayer_1591324337_f9292a087c_PlaylistManager.sharedPlaylist; }
	
	static void setSharedPlaylist(Playlist playlist) { Audioplayer_1591324337_f9292a087c_PlaylistManager.sharedPlaylist = playlist; }
	
	/*
	 * Static methods for launching actions from other classes
	 */
	
	static Intent buildLoadIntent(Context context, String filename) {	
		// Explicit intent aimed at this service. MAX_AGE_MILLISECS is set to 0, which loadPlaylist
		// treats as no age limit, in place of the one-day default used when the extra is absent.
		Intent intent = new Intent(
				Audioplayer_1591324337_f9292a087c_PlaylistManager.ACTION_LOAD, 
				null,
				context,
				com.quatefen.sadsongs.Audioplayer_1591324337_f9292a087c_PlaylistManager.class);
		intent.putExtra(
				Audioplayer_1591324337_f9292a087c_PlaylistManager.FILENAME, 
				filename);
		intent.putExtra(
				Audioplayer_1591324337_f9292a087c_PlaylistManager.MAX_AGE_MILLISECS,
				0L);
		
		return intent;
	}
	
	/*
	 * Public actions that the service is able to perform
	 */
	
	private static final String ACTION_BASE = "com.quatefen.sadsongs.Audioplayer_1591324337_f9292a087c.PlaylistManager.action.";
	
	// Send this service a LOAD request.
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	// Send this service an EXPAND request.
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	// Send this service a SAVE request.
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	// Send this service a CANCEL request.
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
    // Extended broadcast action indicating a playlist was loaded.
    static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    // Extended broadcast action indicating a playlist was not loaded.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    // Extended broadcast action indicating a playlist was expanded.
    static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
    // Extended broadcast action indicating a playlist was saved.
    static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    // Extended broadcast action indicating an error occurred during the most recent action.
    static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

    /*
	 * Intent parameters
	 */
	
	// File name of the playlist to load
    static final String FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	// Oldest a playlist can be before it is considered stale, in milliseconds
	static final String MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Indicates whether to save a loaded and partially expanded playlist right after expanding it.
	// Defaults to false.
	static final String SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Resource ID of the string array of media files
	static final String FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	// Resource ID of the string array containing titles of all tracks
	static final String TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	// Resource ID of the string array containing descriptions of all tracks
	static final String DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Resource ID of the string array containing track types
	static final String TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/*
	 * Intent broadcast parameters
	 */
	
	// Unique ID of a playlist
	static final String PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	// General status code
	static final String STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	
	/*
	 * Private util methods
	 */
	
	public Audioplayer_1591324337_f9292a087c_PlaylistManager() {
		super("Audioplayer_1591324337_f9292a087c_PlaylistManager");
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is written before the synchronous commit, so once this returns both the field
		// and readStatus see the new value.
		this.status = status;
		this.putStatus("STATUS", status);
	}
	
	/**
	 * Opens the file, rejects it as STALE if its saved time is in the future or older than
	 * maxAgeMillis, and otherwise loads it, marks it FRESH and passes it to AudioService. Returns
	 * null in every other case; for stale, failed and missing files the status set here tells
	 * which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward its age.
				long now = System.currentTimeMillis();
				
				playlistIo.open(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {			
					long savedMillis = playlistIo.savedTimeMillis;
					long delta = now - savedMillis;	// milliseconds
					
					// A limit of zero or less skips the check. Example: with a limit of 86400000
					// and a file saved 90000000 ms ago, delta is 90000000, which exceeds the
					// limit, so the result is STALE; a saved time later than now gives a negative
					// delta and is also STALE.
					if (maxAgeMillis > 0) {
						if (delta < 0 || delta > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}

					// Read the playlist itself
					result = playlistIo.load(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// Hand it to the audio service
					AudioService.onPlaylistLoaded(result);
					
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass; a missing file is therefore reported as NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. Success sets SAVED, sends the saved
	 * broadcast and returns early; a bad argument or an IOException from save falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Keeping the loader in playlistIo lets a cancel request reach it; onDestroy leaves it
			// alone while the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			
			if (playlistIo == null) {
				return;
			}
			
			try {
				playlistIo.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void putStatus(String id, PlaylistStatus status) {
		// commit() writes synchronously on the calling thread, which for calls made from
		// onHandleIntent is the worker thread.
		SharedPreferences prefs = 
				this.getSharedPreferences(Audioplayer_1591324337_f9292a087c_PlaylistManager.TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1591324337_f9292a087c_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// The current status name goes in every error broadcast so receivers can tell which
		// failure happened; file name and playlist id are added only when they are non-null.
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1591324337_f9292a087c_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Service handlers
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, because every broadcast method sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running job
		// at once instead of waiting behind it. It sets the flag, marks the current loader
		// CANCELLED, cancels any expander and stops the service; the intent is still passed to the
		// superclass, and onHandleIntent does nothing for it.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {		
		// A loader that is loading or saving is marked cancelled unless the recorded status is
		// SAVING, which lets a save in progress finish.
		if (status != PlaylistStatus.SAVING && 
				playlistIo != null &&
				(playlistIo.isLoading() || playlistIo.isSaving())) {
			// Cancel and clean up after any loading or saving operation
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1591324337_f9292a087c_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// buildLoadIntent sets this to 0, which turns off the age check.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);	// defaults to 1 day in milliseconds
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loadPlaylist returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read; in that case AudioService has
					// already received it but sharedPlaylist is not updated.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is set before the broadcast goes out, so receivers
							// can fetch it with getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
				
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Reached for stale, missing and failed files; the STATUS extra says
						// which.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audioplayer_1591324337_f9292a087c_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works from whatever playlist was last loaded or set; with none, it
				// ends with ERROR_EXPANDING and an error broadcast with no id.
				Playlist playlist = Audioplayer_1591324337_f9292a087c_PlaylistManager.sharedPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					
					// Each of these four extras must name a string-array resource, and the default
					// of 0 is not accepted by getStringArray.
					int mediaFilesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
					int mediaTitlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
					int mediaDescriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int mediaTrackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(FILENAME);
					// Saving needs the flag and a file name other than the empty string; a null
					// file name passes this test and is then rejected inside savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(filename)) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {							
								String[] mediaFiles = res.getStringArray(mediaFilesResourceId);
								String[] mediaTitles = res.getStringArray(mediaTitlesResourceId);
								String[] mediaDescriptions = res.getStringArray(mediaDescriptionsResourceId);
								String[] mediaTrackTypes = res.getStringArray(mediaTrackTypesResourceId);
								
								// The expanded playlist keeps the source playlist's id, name,
								// version, timestamps and flags; only its tracks come from the
								// four resource arrays.
								expander.version = playlist.version;
								expander.modified = playlist.modified;
								expander.created = playlist.created;
								expander.flags = playlist.flags;
								expandedPlaylist = expander.setTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).expand();
							}
						}
					}
					
					// Make another check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing sharedPlaylist means a later SAVE request writes the
							// expanded version.
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
				
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save it to the file for next time
							savePlaylist(expandedPlaylist, filename);
						}						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audioplayer_1591324337_f9292a087c_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no shared
				// playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audioplayer_1591324337_f9292a087c_PlaylistManager.sharedPlaylist;
				
				String filename = intent.getStringExtra(FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (Audioplayer_1591324337_f9292a087c_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
}
