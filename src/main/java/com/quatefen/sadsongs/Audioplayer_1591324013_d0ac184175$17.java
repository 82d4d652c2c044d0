/*
 * Track-info callback that removes dialog 3, fills the activity's info fields from the captured
 * AudioItem and the returned info, refreshes the display and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324013_d0ac184175$17
implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1591324013_d0ac184175 this$0;

    Audioplayer_1591324013_d0ac184175$17(Audioplayer_1591324013_d0ac184175 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackState();
        this.this$0.infoTitle = this.val$item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.refreshTrackDisplay();
        // The loaded flag, the playback stop and the dialog come only after the fields are filled
        // and the display refreshed.
        this.this$0.trackInfoLoaded = true;
        this.this$0.stopPlaybackUi();
        this.this$0.showDialog(2);
    }
}
