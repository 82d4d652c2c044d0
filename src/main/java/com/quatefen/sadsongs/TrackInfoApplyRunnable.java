/*
 * Fills the activity's track-info fields from the audio item alone, with title and description
 * from the item and artist, album, genre and comment left empty, then marks the info ready and
 * shows dialog 2 after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class TrackInfoApplyRunnable implements Runnable {
    private final AudioplayerActivity owner;
    private final AudioItem audioItem;

    TrackInfoApplyRunnable(AudioplayerActivity audioPlayer, AudioItem audioItem) {
        this.owner = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.clearPendingTrackInfo(owner);

        // prepareTrackDialog runs before the fields are set here, while TrackInfoLoadCallback
        // calls it after them.
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = audioItem.description;
        AudioplayerActivity.updateTrackInfoFields(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
