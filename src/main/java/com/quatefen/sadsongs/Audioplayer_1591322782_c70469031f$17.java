/*
 * Callback that fills the player's info fields for one item when track info arrives, then shows
 * dialog 2 after removing dialog 3. A null result still shows the dialog, with title, artist and
 * album set to empty strings. The item's own title and path are used in both cases, and infoExtra
 * is always cleared.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322782_c70469031f$17 implements TrackInfoCallback {
    
    final Audioplayer_1591322782_c70469031f player;
    final AudioItem item;
    
    Audioplayer_1591322782_c70469031f$17(final Audioplayer_1591322782_c70469031f audioplayer_1591322782_c70469031f, final AudioItem audioItem) {

        player = audioplayer_1591322782_c70469031f;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo aTrackInfo) {

        player.removeDialog(3);
        Audioplayer_1591322782_c70469031f.access$5300(player);
        player.infoItemTitle = item.title;
        if (aTrackInfo != null) {
            player.infoTitle = aTrackInfo.title;
            player.infoArtist = aTrackInfo.artist;
            player.infoAlbum = aTrackInfo.album;
        }
        else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoExtra = "";
        player.infoItemPath = item.path;
        Audioplayer_1591322782_c70469031f.access$5100(player);
        // infoReady is set only after every info field is filled, and before access$5500 and the
        // dialog show.
        player.infoReady = true;
        Audioplayer_1591322782_c70469031f.access$5500(player);
        player.showDialog(2);
    }
}
