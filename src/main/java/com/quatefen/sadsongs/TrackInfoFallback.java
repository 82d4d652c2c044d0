package com.quatefen.sadsongs;

    /**
     * Shows the track info dialog with only the details of the audio item
     * itself, without any fetched track information.
     */
    final class TrackInfoFallback implements Runnable {

        final AudioplayerActivity activity;
        final AudioItem audioItem;
        TrackInfoFallback(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and the fields are reset to empty before dialog 2 is shown.
            activity.removeDialog(3);
            activity.hideProgress();
            activity.updateControls();
            activity.trackTitle = audioItem.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackComment = "";
            activity.trackUrl = audioItem.url;
            activity.updateTrackInfo();
            // Ready is set even though only the title and url are known.
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }
