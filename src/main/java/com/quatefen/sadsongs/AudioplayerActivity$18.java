/*
 * Runnable that fills the activity's track-info fields from one AudioItem alone, leaving album,
 * artist, year and comment empty, then swaps dialog 3 for dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$playItem;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.val$playItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled rather
        // than after access$5100.
        AudioplayerActivity.access$5500(this$0);
        this$0.infoTitle = this.val$playItem.title;
        this$0.infoAlbum = "";
        this$0.infoArtist = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = this.val$playItem.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
