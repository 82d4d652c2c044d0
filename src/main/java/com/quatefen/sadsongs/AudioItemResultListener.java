/*
 * Passes the outcome of loading one audio item back to the player activity it was created for,
 * keeping the item paired with its result.
 */
package com.quatefen.sadsongs;

final class AudioItemResultListener implements AudioLoader.AudioLoadListener
{
    final Audioplayer_1591323406_149510b456 activity;
    final AudioItem item;
    
    AudioItemResultListener(final Audioplayer_1591323406_149510b456 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackResult trackResult) {
        // Hands the activity, this item and the result to access$3300 unchanged.
        Audioplayer_1591323406_149510b456.access$3300(this.activity, this.item, trackResult);
    }
    
    /**
     * Any other error code leaves the activity's lastErrorMessage as it was.
     */
    @Override
    public final void onError(final String lastErrorMessage, final int code) {
        // Keep the message for error codes -3 and -1
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = lastErrorMessage;
        }
    }
}
