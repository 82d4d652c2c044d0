/*
 * Runnable that shows the same info dialog as the track-info callback, but with only the item's
 * title and description, blanking artist, album, year and comment.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324013_d0ac184175$18
implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1591324013_d0ac184175 this$0;

    Audioplayer_1591324013_d0ac184175$18(Audioplayer_1591324013_d0ac184175 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackState();
        // Unlike the track-info callback, playback UI is stopped here before the fields are filled
        // rather than after the display is refreshed.
        this.this$0.stopPlaybackUi();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.refreshTrackDisplay();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
