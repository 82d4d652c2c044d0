/*
 * Forwards an audio item's load result to the player activity through a static helper, and keeps
 * the debug text of selected levels in the activity's lastDebugData.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323311_1a0b9e5f63$16 implements Downloader.AudioLoadListener {

    final AudioItem audioItem;
    final Audioplayer_1591323311_1a0b9e5f63 activity;

    /**
     * Holds the activity and the item being loaded, so the finished result can be matched to the
     * right item.
     */
    Audioplayer_1591323311_1a0b9e5f63$16(Audioplayer_1591323311_1a0b9e5f63 audioPlayerActivity, AudioItem audioItem) {
        activity = audioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoadFinished(LoadResult result) {
        Audioplayer_1591323311_1a0b9e5f63.access$3300(activity, audioItem, result);
    }

    @Override
    public final void onDebugMessage(String debugData, int level) {
        // only the messages for levels -3 and -1 are kept
        if (level == -3
                || level == -1) {
            activity.lastDebugData = debugData;
        }
    }
}
