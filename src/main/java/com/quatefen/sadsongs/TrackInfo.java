/*
 * Reads the fixed 128-byte ID3v1 block at the end of an audio file and keeps its artist, album and
 * year as trimmed strings. The title is skipped. A file shorter than the block, or one whose block
 * doesn't start with "TAG", gives null instead of an error. Only I/O failures throw.
 */
package com.quatefen.sadsongs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's artist, album and year, read from the ID3v1 tag at the end of its file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the file's ID3v1 tag: its last 128 bytes, "TAG", then title, artist and album of 30
     * bytes each and the year in 4.
     * @return the tag's fields, or null when the file has no tag
     */
    static TrackInfo read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < 128) {
                return null;
            }
            byte[] tag = new byte[128];
            file.seek(file.length() - 128);
            file.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            // Offsets follow the layout: 3 bytes of "TAG" plus a 30-byte title puts the artist at
            // 33, the album at 33 + 30 = 63, and the year at 63 + 30 = 93.
            return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
        }
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        // A field ends at its first zero byte or at its fixed length, whichever comes first, so a
        // full 30-byte field with no terminator is read whole.
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one character, so no byte sequence can fail to decode. trim
        // drops the space padding that some taggers use instead of zeros.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}

/**
 * Told of the info read for a track: null where its file has no tag.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
