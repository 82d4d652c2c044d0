/*
 * Runnable that shows the info dialog for one item without any track info. It removes dialog 3,
 * fills infoItemTitle and infoItemPath from the item, sets every tag field to an empty string,
 * marks infoReady and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322782_c70469031f$18 implements Runnable {
    
    final Audioplayer_1591322782_c70469031f player;
    final AudioItem item;
    
    Audioplayer_1591322782_c70469031f$18(final Audioplayer_1591322782_c70469031f audioplayer_1591322782_c70469031f, final AudioItem audioItem) {

        player = audioplayer_1591322782_c70469031f;
        item = audioItem;
    }
    
    @Override
    public final void run() {

        player.removeDialog(3);
        Audioplayer_1591322782_c70469031f.access$5300(player);
        // Unlike the track-info callback, this calls access$5500 before the fields are filled, not
        // after infoReady is set.
        Audioplayer_1591322782_c70469031f.access$5500(player);
        player.infoItemTitle = item.title;
        player.infoTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoExtra = "";
        player.infoItemPath = item.path;
        Audioplayer_1591322782_c70469031f.access$5100(player);
        player.infoReady = true;
        player.showDialog(2);
    }
}
