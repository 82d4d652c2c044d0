/*
 * Takes received track info and fills the activity's fields. Title and description come from the
 * audio item, and artist, album and genre come from the track info, or are empty strings when it
 * is null. The comment is always empty. The info is then marked ready and dialog 2 is shown.
 */
package com.quatefen.sadsongs;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final AudioplayerActivity owner;
    private final AudioItem audioItem;

    TrackInfoLoadCallback(AudioplayerActivity audioPlayer, AudioItem audioItem) {
        this.owner = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioplayerActivity.clearPendingTrackInfo(owner);

        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = audioItem.description;
        AudioplayerActivity.updateTrackInfoFields(owner);
        owner.trackInfoReady = true;
        // Called only after all fields are updated and the ready flag is set, just before the
        // dialog is shown.
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
