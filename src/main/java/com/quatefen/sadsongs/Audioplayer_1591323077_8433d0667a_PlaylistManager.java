/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intents. Each request moves a status through values such as
 * LOADING, FRESH or ERROR_SAVING, and setStatus keeps it in a field and also commits it to private
 * shared preferences, so the static helpers such as isLoading can read it from any ContextWrapper.
 * Results go out as local broadcasts that carry the file name, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field shared with getCurrentPlaylist and
 * setCurrentPlaylist, and EXPAND and SAVE act on whatever that field holds. CANCEL is acted on in
 * onStartCommand on the main thread, not in the queued work.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591323077_8433d0667a_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.quatefen.sadsongs.Audioplayer_1591323077_8433d0667a";
	
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	/**
	 * Name of the private preferences file that holds the status; getPackagePrefix returns it with
	 * a trailing dot.
	 */
	private static final String PREFERENCE_PREFIX = PACKAGE_NAME + ".PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCE_STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every instance and by the static accessors; it is replaced after a successful load
	 * or expansion and read at the start of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy mark these on the main thread while
	 * onHandleIntent uses them on the worker thread; each load or save makes a new loader and each
	 * expansion a new expander.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; while it is true, any LOAD handled by this instance ends as
	 * CANCELLED_LOADING and any EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The status last set by this instance; broadcastError and the NOT_LOADED broadcast send its
	 * name, so it must be set before either is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1591323077_8433d0667a_PlaylistManager() {
		super("Audioplayer_1591323077_8433d0667a_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323077_8433d0667a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only if the read completes without error and passes the age check; on
	 * success the status becomes FRESH and AudioService is given the playlist, otherwise null
	 * comes back with the status as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String file,
			final long maxAge) {
		
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (null != fileStore) {
			try {
				final long now = System.currentTimeMillis();
				
				fileStore.readFile(this, file);
				
				// If the read is cancelled, the status is left as it was; if the loader reports an
				// error without throwing, it becomes ERROR_LOADING. Null is returned in both cases.
				if (!fileStore.isCancelled() && !fileStore.hasError()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the file is STALE; a timestamp later than now gives a negative
					// age, also STALE; a maxAge of 0 or less skips the check.
					final long age = now - fileStore.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.playlistLoaded(playlist);
					}
				} else if (fileStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass of it; reversing the order
				// would send a missing file to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus committed, giving UNKNOWN when the key is absent; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREFERENCE_STATUS_KEY)) {
				final String statusName = prefs.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PREFERENCE_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1591323077_8433d0667a_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from writeFile all end as
	 * ERROR_SAVING with an error broadcast; only a completed write sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
			final String file) {
		
		boolean saved = false;
		if ((null != playlist) && (null != file) && !"".equals(file)) {
			// While the status is SAVING, onDestroy leaves the loader alone so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (null != fileStore) {
				try {
					fileStore.writeFile(this, file);
					
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(file, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus in any component sees the
	 * new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREFERENCE_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key,
			final PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file and the playlist id are added only when non-null, so receivers must handle either
	 * being absent.
	 */
	private void broadcastError(final String file,
			final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != file) {
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the committed status, not live work, so they report what any instance
	 * last stored; EXPANDING counts as loading in isLoading and as saving in isSaving.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so every broadcast below has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; otherwise a reading or writing loader is marked
		// cancelled, and a preparing or expanding expander is cancelled in either case.
		if (PlaylistStatus.SAVING != status) {
			if ((null != fileStore) && (fileStore.isReading() || fileStore.isWriting())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((null != expander) && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day; createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((null != file) && !"".equals(file)) {
					final Playlist playlist = loadPlaylist(file, maxAge);
					// Cancellation wins: if the flag, the loader or the expander reports
					// cancelled, the result is CANCELLED_LOADING even when a playlist came back,
					// and no PLAYLIST_LOADED broadcast is sent.
					if (cancelled || ((null != fileStore) && fileStore.isCancelled()) ||
							((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(file, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, file);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// For a stale, missing or unreadable file the status is STALE, NOT_FOUND
						// or ERROR_LOADING, the last also if the loader stopped with an error
						// without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, file);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpansion = false;
				
				final Playlist currentPlaylist = Audioplayer_1591323077_8433d0667a_PlaylistManager.currentPlaylist;
				if (null != currentPlaylist) {
					final String currentPlaylistId = currentPlaylist.id;
					
					// These IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String file = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving also needs the boolean extra; an empty name turns it off, while a
					// missing name (null) passes this test and later makes savePlaylist report
					// ERROR_SAVING.
					saveAfterExpansion = (!"".equals(file)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, and the method returns at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (null != resources) {
								// The expander takes the id, name and metadata of the current
								// playlist, expand receives the four arrays, and build produces
								// the new playlist.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (null != expander) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.description = currentPlaylist.description;
									expander.coverArt = currentPlaylist.coverArt;
									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that reaches the expander during expansion wins over any playlist
					// it produced.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylistId);
					} else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist. The static
							// field is switched to the expanded one just below.
							AudioService.playlistExpanded(expandedPlaylist);
							
							if (null != expandedPlaylist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audioplayer_1591323077_8433d0667a_PlaylistManager.currentPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Runs only after the EXPANDED broadcast; savePlaylist then moves the
							// status on to SAVED or ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(expandedPlaylist, file);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither file nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylist = Audioplayer_1591323077_8433d0667a_PlaylistManager.currentPlaylist;
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again only when the playlist and file name are usable.
				savePlaylist(currentPlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
	 * while earlier requests are still queued or running, and then stops the service; the intent
	 * still goes to super, and if it is handled, onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != fileStore) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
