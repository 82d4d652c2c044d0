/*
 * Passes load results to the activity's static onTrackLoaded together with the bound AudioItem,
 * and keeps status text only for certain codes.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements TrackLoader.AudioLoadListener
{
    final Audioplayer_1591323837_2adf0fdee9 activity;
    final AudioItem item;
    
    TrackLoadListener(final Audioplayer_1591323837_2adf0fdee9 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audioplayer_1591323837_2adf0fdee9.onTrackLoaded(this.activity, this.item, loadResult);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only codes -3 and -1 replace lastStatusMessage; any other code leaves the earlier
        // message in place.
        if (n == -3 || n == -1) {
            this.activity.lastStatusMessage = s;
        }
    }
}
