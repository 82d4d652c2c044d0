/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and comment is always
 * cleared.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$playItem;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.val$playItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = this.val$playItem.title;
        // A null TrackInfo leaves album, artist and year as empty strings, not null.
        if (trackInfo != null) {
            this$0.infoAlbum = trackInfo.album;
            this$0.infoArtist = trackInfo.artist;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoAlbum = "";
            this$0.infoArtist = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = this.val$playItem.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
