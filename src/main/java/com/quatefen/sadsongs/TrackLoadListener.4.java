/*
 * Bridges AudioLoader callbacks for one audio item to the activity: a finished load goes to
 * handleTrackLoaded together with the item this listener was built for, and errors may be kept in
 * lastLoadError.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements AudioLoader.LoadCallback {

    private final Audioplayer_1591323383_41ee104020 activity;
    private final AudioItem audioItem;

    TrackLoadListener(Audioplayer_1591323383_41ee104020 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackLoaded(TrackResult result) {
        activity.handleTrackLoaded(this.audioItem, result);
    }

    @Override
    public void onLoadError(String error, int errorCode) {
    	// Only errors with code -3 or -1 are remembered.
    	if (errorCode == -3 || errorCode == -1)
    		activity.lastLoadError = error;
    }
}
