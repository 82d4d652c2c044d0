/*
 * Shows dialog 2 with only the captured item's title and path, after removing dialog 3; artist,
 * album, genre and comment are all set to empty. Unlike the TrackInfo callback, access$5500 runs
 * here before the fields are filled, and showingTrackInfo is set just before showDialog.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323672_2215e92434$18 implements Runnable {
    final /* synthetic */ Audioplayer_1591323672_2215e92434 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1591323672_2215e92434$18(final Audioplayer_1591323672_2215e92434 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591323672_2215e92434.access$5300(this.this$0);
        Audioplayer_1591323672_2215e92434.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        final String empty = "";
        this.this$0.trackArtist = empty;
        this.this$0.trackAlbum = empty;
        this.this$0.trackGenre = empty;
        this.this$0.trackComment = empty;
        this.this$0.trackPath = this.val$item.path;
        Audioplayer_1591323672_2215e92434.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
