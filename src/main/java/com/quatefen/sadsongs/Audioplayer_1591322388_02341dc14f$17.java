/*
 * Fills the player's track info fields for one item and then shows dialog 2, after removing dialog
 * 3. Title and description always come from the item, while artist, album and genre come from the
 * lookup result when there is one.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322388_02341dc14f$17 implements TrackInfoCallback {

    final Audioplayer_1591322388_02341dc14f this$0;

    final AudioItem val$item;

    Audioplayer_1591322388_02341dc14f$17 (Audioplayer_1591322388_02341dc14f audioplayer, AudioItem item) {
    
        super();
        this$0 = audioplayer;
        val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this$0.removeDialog(3);
        Audioplayer_1591322388_02341dc14f.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (result != null) {
            this$0.infoArtist = result.artist;
            this$0.infoAlbum = result.album;
            this$0.infoGenre = result.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591322388_02341dc14f.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1591322388_02341dc14f.access$5500(this$0);
        this$0.showDialog(2);    
    }
}
