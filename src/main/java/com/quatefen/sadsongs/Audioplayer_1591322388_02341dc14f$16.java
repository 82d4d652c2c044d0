/*
 * Receives the events of one item's audio load for the player: a finished load is handed on
 * together with that item, and some status messages are kept on the player.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322388_02341dc14f$16 implements Downloader.AudioLoadListener {

    final Audioplayer_1591322388_02341dc14f this$0;

    final AudioItem val$item;

    Audioplayer_1591322388_02341dc14f$16 (Audioplayer_1591322388_02341dc14f audioplayer, AudioItem item) {
    
        super();
        this$0 = audioplayer;
        val$item = item;
    }
    
    @Override
    public final void onAudioLoaded(LoadResult result) {
        Audioplayer_1591322388_02341dc14f.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only the messages of codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            // Other codes leave the stored message as it was, so it keeps the latest -3 or -1
            // text.
            this$0.lastLoadMessage = s;
        }
    }
}
