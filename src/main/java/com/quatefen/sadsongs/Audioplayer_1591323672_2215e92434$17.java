/*
 * Fills the activity's track fields and then shows dialog 2, after first removing dialog 3 and
 * calling access$5300. Title and path always come from the captured item; the comment is always
 * empty. access$5100 runs after the fields are filled, and showingTrackInfo is set before
 * access$5500 and showDialog.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323672_2215e92434$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1591323672_2215e92434 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1591323672_2215e92434$17(final Audioplayer_1591323672_2215e92434 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1591323672_2215e92434.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null TrackInfo still shows the dialog, with empty strings for artist, album and genre.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        Audioplayer_1591323672_2215e92434.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1591323672_2215e92434.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
