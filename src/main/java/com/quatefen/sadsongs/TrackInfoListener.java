/*
 * Callback that, once track info arrives, closes dialog 3 and the progress indicator, copies the
 * item's title and URL plus any artist, album and year into the activity, refreshes its info and
 * controls, then shows dialog 2.
 */
package com.quatefen.sadsongs;

    /**
     * Shows the track info dialog once the track information has been
     * received.
     */
    final class TrackInfoListener implements TrackInfoCallback {

        final AudioplayerActivity activity;
        final AudioItem audioItem;
        TrackInfoListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.hideProgress();
            activity.trackTitle = audioItem.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings instead of keeping values from an earlier track.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackComment = "";
            activity.trackUrl = audioItem.url;
            activity.updateTrackInfo();
            activity.trackInfoReady = true;
            activity.updateControls();
            activity.showDialog(2);
        }

    }
