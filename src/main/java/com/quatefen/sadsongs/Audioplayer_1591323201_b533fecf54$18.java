/*
 * Shows dialog 2 for an item that has no track details: it removes dialog 3 and calls access$5300
 * and access$5500, takes title and path from the item, blanks artist, album, genre and comment,
 * calls access$5100 and marks track info as shown.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323201_b533fecf54$18 implements Runnable {
    final Audioplayer_1591323201_b533fecf54 activity;
    final AudioItem item;

    Audioplayer_1591323201_b533fecf54$18(final Audioplayer_1591323201_b533fecf54 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1591323201_b533fecf54.access$5300(this.activity);
        Audioplayer_1591323201_b533fecf54.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1591323201_b533fecf54.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
