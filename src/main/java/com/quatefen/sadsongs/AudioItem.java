/*
 * A value holder. AudioLoader uses path as the cache key, and the player shows title in its grid
 * and in its messages.
 */
package com.quatefen.sadsongs;

/**
 * One track of a playlist: its title, and the path (URL) where its file comes from.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
