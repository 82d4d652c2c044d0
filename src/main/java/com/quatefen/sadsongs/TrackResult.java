/*
 * Holds the cache path of a loaded track as an immutable value.
 */
package com.quatefen.sadsongs;

/**
 * A loaded track: the path of its file in the cache.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}
