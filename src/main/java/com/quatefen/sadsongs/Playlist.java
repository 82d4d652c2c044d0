/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistLoader stores
 * a playlist in the app's private files as a header followed by length-prefixed fields. Its
 * readHeader must run before readPlaylist, because it records the file name that readPlaylist
 * opens again. PlaylistExpander instead builds a playlist in memory from parallel arrays, with
 * addTracks called one or more times and build last. Both helpers keep a volatile state, so a
 * cancel set from another thread stops their loops between tracks.
 */
package com.quatefen.sadsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
final class Playlist {
    /**
     * The id and title are fixed when the playlist is built; the other metadata fields are filled
     * in afterwards by the loader or the expander.
     */
    final String id;
    final String title;
    String creator;
    String image;
    String annotation;
    String info;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a file in the app's private files, or writes one there. The file
     * starts with a header: a magic string and the time it was saved.
     */
    static final class PlaylistLoader {
        enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final String MAGIC = "com.quatefen.sadsongs.Playlist";

        /**
         * The state is volatile and package-visible, so another thread can set CANCELLED;
         * readPlaylist sees it between tracks.
         */
        volatile State state = State.IDLE;
        // When the file read by readHeader was saved, in milliseconds since the epoch
        long timestamp;
        private final Playlist playlist;
        private String filename;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * Reads the file's header. A file that is not a playlist fails without throwing.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void readHeader(Context context, String filename) throws IOException {
            // The state stays LOADING after a good header, and becomes FAILED when the file is not
            // a playlist.
            state = State.LOADING;
            this.filename = filename;
            try (DataInputStream in = open(context)) {
                readHeader(in);
            }
        }

        /**
         * Reads the playlist from the file whose header was read. Returns null when cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try (DataInputStream in = open(context)) {
                // The header is read again because this is a fresh stream. It also refreshes
                // timestamp, in case the file was rewritten since readHeader.
                if (!readHeader(in)) {
                    return null;
                }
                // The fields are read in exactly the order write stores them: id, title, creator,
                // image, annotation, info, then the track count and four strings per track. Any
                // change to one side must be made to both.
                Playlist result = new Playlist(readString(in), readString(in));
                result.creator = readString(in);
                result.image = readString(in);
                result.annotation = readString(in);
                result.info = readString(in);
                for (int count = in.readInt(); count > 0; count--) {
                    // On a cancel this returns null and leaves the state CANCELLED, so callers can
                    // tell a cancel from a failure.
                    if (isCancelled()) {
                        return null;
                    }
                    result.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                state = State.DONE;
                return result;
            } catch (IOException e) {
                // A truncated or corrupt body lands here as FAILED before the exception is
                // rethrown, unlike a bad header, which only returns false.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist and the current time to the named file.
         */
        void write(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(MAGIC);
                // This save time is what readHeader later exposes as timestamp.
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.creator);
                writeString(out, playlist.image);
                writeString(out, playlist.annotation);
                writeString(out, playlist.info);
                // The count is written before the tracks so the reader knows how many four-string
                // records follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.path);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // DONE is set only after try-with-resources has closed and flushed the stream. A
            // failure while closing is caught above as FAILED.
            state = State.DONE;
        }

        private DataInputStream open(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private boolean readHeader(DataInputStream in) throws IOException {
            try {
                if (!MAGIC.equals(in.readUTF())) {
                    state = State.FAILED;
                    return false;
                }
                timestamp = in.readLong();
                return true;
            } catch (java.io.EOFException | java.io.UTFDataFormatException e) {
                state = State.FAILED;
                return false;
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is stored as a presence flag and then, only when present, its UTF value.
            // This lets null round-trip: writing null gives one false byte, and reading that byte
            // gives null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist of the given id and title from lists of track files, titles,
     * descriptions and types.
     */
    static final class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;
        private final Playlist playlist;
        String creator;
        String image;
        String annotation;
        String info;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds a track for each file; a missing title, description or type is null.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; later calls append without changing
            // state, and a cancelled expander stays cancelled.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The cancel is checked before every track, so a cancel from another thread stops the
            // loop early and leaves some tracks unadded.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        at(trackTypes, i)));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when the expansion was cancelled.
         */
        Playlist build() {
            // Once cancelled, build never returns the partial playlist; otherwise the metadata set
            // on the expander is copied over at this point, so values set before build are the
            // ones kept.
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            return playlist;
        }

        private static String at(String[] values, int index) {
            // A missing or shorter array yields null, so with three files and titles {"a"}, the
            // second and third tracks get null titles.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
