/*
 * Load callback bound to one Audioplayer_1591322308_5c3cae1e8c instance and one AudioItem; each
 * result is passed with that item to access$3300.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322308_5c3cae1e8c$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591322308_5c3cae1e8c this$0;
    final AudioItem val$item;

    Audioplayer_1591322308_5c3cae1e8c$16(Audioplayer_1591322308_5c3cae1e8c this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastLoadError; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastLoadError = s;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audioplayer_1591322308_5c3cae1e8c.access$3300(this$0, val$item, trackresult);
    }
}
