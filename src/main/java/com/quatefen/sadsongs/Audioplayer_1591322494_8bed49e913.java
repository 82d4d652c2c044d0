/*
 * On create, the activity registers for the playlist manager's broadcasts, starts the load of
 * songs.playlist and binds AudioCacheService. A missing playlist triggers expandPlaylist; a loaded
 * or expanded one fills SongAdapter. Taps go through AudioLoader, which exists only while the
 * cache service is bound, and playResult plays the file on one reused MediaPlayer. Long presses
 * read the track's tags off the main thread and show them through managed dialogs 3 (progress) and
 * 2 (info). Those dialogs are built from the info fields held on the activity, which the static
 * helpers update.
 */
package com.quatefen.sadsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: its screen shows the playlist's songs in a grid. Tapping a song plays it, a long
 * press on it shows its info.
 */
public class Audioplayer_1591322494_8bed49e913 extends Activity {

    static final String PLAYLIST_FILENAME = "songs.playlist";
    static final String CACHE_FILENAME = "songs.cache";
    private static final String PLAYLIST_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.";

    // The message of the last load that failed
    String lastError;
    // The fields that dialog 2 shows
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoReady;
    // The song whose info is being read, until the read ends; dialog 3 names it
    AudioItem infoRequest;
    AlertDialog infoDialog;

    TextView status;
    RecyclerView songs;
    final SongAdapter adapter = new SongAdapter();
    AudioCacheService cacheService;
    AudioLoader loader;
    MediaPlayer player;
    final Handler handler = new Handler();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1591322494_8bed49e913_PlaylistManager.getActionPrefix();
            // The filter admits only three actions, so any other action here is LOADED or
            // EXPANDED, and both show the current playlist's tracks.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                Playlist playlist =
                        Audioplayer_1591322494_8bed49e913_PlaylistManager.getCurrentPlaylist();
                adapter.setTracks(playlist.tracks);
            }
        }
    };

    /**
     * play needs the loader, so until onServiceConnected runs, and again after a disconnect, taps
     * do nothing.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // The current cache is set before the loader exists, so the first load already uses
            // songs.cache.
            cacheService.setCurrentCache(CACHE_FILENAME);
            loader = new AudioLoader(Audioplayer_1591322494_8bed49e913.this, cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            loader = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        songs = findViewById(R.id.songs);
        songs.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        songs.setAdapter(adapter);

        String prefix = Audioplayer_1591322494_8bed49e913_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts, so its first broadcast finds a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1591322494_8bed49e913_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILENAME));

        // BIND_AUTO_CREATE creates the service when it is not running; the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's register and bind, and frees the player's native resources.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Makes a new current playlist and has the playlist service expand it from the resources and
     * save it.
     */
    void expandPlaylist() {
        // The new empty playlist becomes current before the EXPAND intent is sent. The intent
        // carries four string-array resource ids, the file to save to and the save flag.
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(new Playlist(
                getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent expand = new Intent(
                Audioplayer_1591322494_8bed49e913_PlaylistManager.getActionPrefix()
                        + "action.EXPAND",
                null, this, Audioplayer_1591322494_8bed49e913_PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /**
     * Gets the song's file through the cache and plays it; shows the kept error where it fails.
     */
    void play(AudioItem item) {
        if (loader == null) {
            return;
        }
        final Audioplayer_1591322494_8bed49e913$16 callback =
                new Audioplayer_1591322494_8bed49e913$16(this, item);
        // The wrapper forwards each outcome to the $16 callback. On error it then shows lastError,
        // which is read only after that call returns.
        loader.load(item, new AudioLoader.LoadCallback() {
            @Override
            public void onError(String error, int warningCode) {
                callback.onError(error, warningCode);
                status.setText(lastError);
            }

            @Override
            public void onResult(TrackResult result) {
                callback.onResult(result);
            }
        });
    }

    static void playResult(Audioplayer_1591322494_8bed49e913 owner, AudioItem item,
                           TrackResult result) {
        // One MediaPlayer is made on first use and reused for every later song.
        if (owner.player == null) {
            owner.player = new MediaPlayer();
        }
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed, whatever state the last song left it in.
        owner.player.reset();
        try {
            owner.player.setDataSource(result.path);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            owner.player.prepare();
            owner.player.start();
            owner.status.setText(owner.getString(R.string.now_playing, item.title));
        } catch (IOException e) {
            owner.status.setText(owner.getString(R.string.unable_to_play, item.title));
        }
    }

    /**
     * Shows dialog 3 while the song's info is read from its cached file, then dialog 2.
     */
    void requestTrackInfo(final AudioItem item) {
        // infoRequest must be set before showDialog(3), because onCreateDialog builds the progress
        // dialog only while it is non-null. Setting infoReady false keeps dialog 2 from being
        // built from old fields.
        infoRequest = item;
        infoReady = false;
        showDialog(3);
        // With no bound service or no cached file there is nothing to read, and $18 is posted to
        // run on a later turn of the main loop.
        if (cacheService == null || !cacheService.isCached(item.path)) {
            handler.post(new Audioplayer_1591322494_8bed49e913$18(this, item));
            return;
        }
        final String path = cacheService.getFilePath(item.path);
        // TrackInfo.read does file I/O, so it runs on a new thread. Results return through
        // handler, which was made on the main thread, and this inside the lambdas is still the
        // activity.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(path);
                handler.post(() -> new Audioplayer_1591322494_8bed49e913$17(this, item)
                        .onTrackInfo(info));
            } catch (IOException e) {
                handler.post(new Audioplayer_1591322494_8bed49e913$19(this));
            }
        }).start();
    }

    // Fills dialog 2's message from the info fields
    static void refillInfoDialog(Audioplayer_1591322494_8bed49e913 owner) {
        if (owner.infoDialog != null) {
            owner.infoDialog.setMessage(owner.infoText());
        }
    }

    // Ends the pending info request
    static void endInfoRequest(Audioplayer_1591322494_8bed49e913 owner) {
        owner.infoRequest = null;
    }

    // Drops dialog 2, so that it is made anew from the fields when it shows
    static void dropInfoDialog(Audioplayer_1591322494_8bed49e913 owner) {
        // removeDialog discards the managed dialog; otherwise showDialog reuses the first one and
        // never calls onCreateDialog again.
        owner.removeDialog(2);
        owner.infoDialog = null;
    }

    String infoText() {
        // The string's placeholders take the fields in this order: title, artist, album, year,
        // comment, path.
        return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoYear,
                infoComment, infoPath);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Ids are matched by number: 3 is the progress dialog and 2 the info dialog. Each is built
        // only once its state is ready; otherwise super returns null.
        if (id == 3 && infoRequest != null) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info, infoRequest.title));
            return progress;
        }
        if (id == 2 && infoReady) {
            // Kept in infoDialog so that refillInfoDialog can change the message while the dialog
            // shows.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the tracks' titles, one cell each; a tap plays the track, a long press shows its info.
     */
    final class SongAdapter extends RecyclerView.Adapter<SongHolder> {
        /**
         * The adapter holds its own copy, so a later change to the playlist's list shows only
         * after setTracks runs again.
         */
        final List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> newTracks) {
            tracks.clear();
            tracks.addAll(newTracks);
            notifyDataSetChanged();
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView title = new TextView(parent.getContext());
            // setPadding takes pixels.
            title.setPadding(24, 24, 24, 24);
            return new SongHolder(title);
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are set on every bind, since holders are recycled and must point at the
            // item they now show.
            holder.title.setOnClickListener(v -> play(item));
            holder.title.setOnLongClickListener(v -> {
                requestTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SongHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
