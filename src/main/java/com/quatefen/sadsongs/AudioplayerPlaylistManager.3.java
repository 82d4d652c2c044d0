/*
 * Background intent service that loads, expands and saves the app's shared playlist and reports
 * its progress in two ways. Each status change is written to private shared preferences, so other
 * components can poll it through the static is...() helpers, and each outcome goes out as a local
 * broadcast. LOAD reads a playlist file, checks its age and on success stores it in the static
 * current playlist. EXPAND rebuilds that playlist with tracks from four string-array resources and
 * can then save it, and SAVE writes it to a file. Intents are handled one at a time on the worker
 * thread, while CANCEL is caught on the main thread in onStartCommand, and volatile fields carry
 * the cancel state across.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a service instance; it is replaced after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean			cancelled;
	/**
	 * Kept so CANCEL and onDestroy can reach an expansion running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Holds the latest loader, which is used both to load and to save, so cancels can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set by this instance, which broadcastError reads; the preference copy is what
	 * other components see.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1591323890_52b1d4f059_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class); //$NON-NLS-1$
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancel
	 * leaves the status at LOADING; the other cases change it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Stored in the field before open runs, so a CANCEL or onDestroy on the main thread can
		// mark this loader cancelled mid-load.
		Playlist.PlaylistLoader loader = this.playlistLoader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// Skip loads that were cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day max age of 86,400,000 ms, a file stamped 90,000,000
					// ms ago is STALE, and a future timestamp gives a negative age and is also
					// STALE; a max age of 0 or less skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0L) {
						// Only load playlists that were created between now and max age milliseconds ago
						if ((age < 0L) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}

					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent replaces
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException err) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the value that putStatus writes to the same preferences file, and a missing key gives
	 * UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String name = "com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager"; //$NON-NLS-1$
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final String KEY = "STATUS"; //$NON-NLS-1$

		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY)) {
			String stringValue = prefs.getString(KEY, PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(stringValue);
		}
		return value;
	}

	public static String getPrefsName() {
		return "com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager."; //$NON-NLS-1$
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves to SAVING and then to SAVED with a saved broadcast, or
	 * to ERROR_SAVING if save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = (playlist == null) || (filename == null) || "".equals(filename); //$NON-NLS-1$
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces playlistLoader, and onDestroy leaves it running while the status
			// is SAVING.
			Playlist.PlaylistLoader saver = playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (saver != null) {
				try {
					saver.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which every other outcome
					// reaches.
					return;
				}
				catch (IOException err) {
					err.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Field and preference are updated together; commit writes synchronously, which is acceptable
	 * on this worker thread and lets pollers see each change at once.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", value); //$NON-NLS-1$
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		this.broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status) {
		String name = "com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager"; //$NON-NLS-1$
		SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (filename != null) {
			i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		}
		if (playlistID != null) {
			i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistID); //$NON-NLS-1$
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the preference copy, so it works from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		Playlist.PlaylistLoader loader = this.playlistLoader;
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) { // Don't cancel a save in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		Playlist.PlaylistExpander expander = this.playlistExpander;
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each action sets a starting status first, so pollers see that work is in progress before it
	 * begins.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, used only when the intent has no
				// max-age extra.
				final long DEFAULT_MAX_AGE_MILLISECS = 1440 * 60 * 1000L; // Max age allowed to load a playlist (default = one day)
				long maxAgeMillis = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS); //$NON-NLS-1$

				boolean hasError = false;
				// A null or empty filename skips loading and reports ERROR_LOADING through
				// broadcastError.
				if ((filename != null) && !"".equals(filename)) { //$NON-NLS-1$
					// Load playlist
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Exit if cancelled
					if (!this.cancelled && ((this.playlistLoader == null) || !this.playlistLoader.isCancelled()) && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
						// Reached only when no cancel was seen on the service, the loader or the
						// expander; a cancelled run takes the else branch, sets CANCELLED_LOADING
						// and sends an error broadcast.
						if (playlist != null) {
							// Let everyone else know that the playlist has been loaded
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
								i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
								broadcastManager.sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also
							// when the loader failed without an exception.
							i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
							i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						hasError = true;
						// This replaces the LOADING status that a cancelled loadPlaylist leaves
						// behind, or any status it had set before.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				}
				else {
					hasError = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (hasError) {
					broadcastError(filename, null);
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
				// has to come first; with none, the outer else reports ERROR_EXPANDING with a null
				// playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				final int DEFAULT_RES_ID = 0;
				Playlist playlist = currentPlaylist;
				String defaultPlaylistID = null;
				if (playlist != null) {
					defaultPlaylistID = playlist.id;
					int filesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", DEFAULT_RES_ID); //$NON-NLS-1$
					int titlesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", DEFAULT_RES_ID); //$NON-NLS-1$
					int descriptionsResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DEFAULT_RES_ID); //$NON-NLS-1$
					int trackTypesResID = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", DEFAULT_RES_ID); //$NON-NLS-1$
					String defaultFilename = "";
					String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
					// Saving needs both the flag and a filename other than "". A null filename
					// still passes, because "".equals(null) is false, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !defaultFilename.equals(filename) && intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$

					boolean hasError = false;
					// A cancel seen before the work starts returns at once with
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before the arrays are read, so
							// CANCEL or onDestroy can reach it while it works.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The rebuilt playlist keeps the old ID, name and metadata and
								// adds the tracks from the four resource arrays.
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.category = playlist.category;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.artwork = playlist.artwork;
								playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
								hasError = true;
							}
						}
						else {
							playlist = null;
							hasError = true;
						}
					}
					else {
						playlist = null;
						hasError = true;
					}

					// Cancellation is checked before the result, so a cancel during expansion wins
					// even when build returned a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						hasError = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (playlist != null) {
						// The AudioService call below runs before currentPlaylist is replaced, so
						// it is handed the expanded playlist directly.
						setStatus(PlaylistStatus.EXPANDED);
						// Let everyone else know that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on this thread after the expanded broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						hasError = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					}
					if (hasError) {
						// Errors report the ID of the playlist as it was before expansion.
						broadcastError(null, defaultPlaylistID);
					}
				}
				else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, defaultPlaylistID);
				}
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
				// reports an error if the playlist is null.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				savePlaylist(playlist, filename);
			}
			else if ("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running on the worker thread. The intent is still passed to super, and onHandleIntent
	 * ignores it later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.quatefen.sadsongs.Audioplayer_1591323890_52b1d4f059.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.playlistLoader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// uses its cancel method.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
