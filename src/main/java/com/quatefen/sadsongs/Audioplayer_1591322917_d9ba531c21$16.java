/*
 * Load listener bound to an activity and one audio item. On completion it passes both the item and
 * the result to the activity's access$3300. On progress it stores the message in audioLoadMessage
 * only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322917_d9ba531c21$16 implements AudioLoader.AudioLoadListener {
    final AudioItem val$audioItem;
    final Audioplayer_1591322917_d9ba531c21 this$0;

    Audioplayer_1591322917_d9ba531c21$16(Audioplayer_1591322917_d9ba531c21 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onAudioLoadComplete(LoadResult loadResult) {
        Audioplayer_1591322917_d9ba531c21.access$3300(this.this$0, this.val$audioItem, loadResult);
    }

    @Override
    public final void onAudioLoadProgress(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.audioLoadMessage = str;
        }
    }
}
