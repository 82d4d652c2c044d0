/*
 * Fills the captured player's track-info fields once info loads, then removes dialog 3 and shows
 * dialog 2 with them. Title and description always come from the captured audio item, while
 * artist, album and year come from the loaded info.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324499_417552ace0$17 implements TrackInfoCallback {
    final Audioplayer_1591324499_417552ace0 this$0;
    final AudioItem val$a;

    Audioplayer_1591324499_417552ace0$17(Audioplayer_1591324499_417552ace0 audioplayer_1591324499_417552ace, AudioItem audioItem) {
        this.this$0 = audioplayer_1591324499_417552ace;
        this.val$a = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1591324499_417552ace0.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null info leaves artist, album and year as empty strings rather than null; comment is
        // emptied in both cases.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1591324499_417552ace0.access$5100(this.this$0);
        // The flag is set before dialog 2 is shown, after the two outer calls that follow the
        // field updates.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1591324499_417552ace0.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
