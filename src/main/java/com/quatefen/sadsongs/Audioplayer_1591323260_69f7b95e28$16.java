/*
 * Receives the outcome of loading one AudioItem for its owner. A result goes to handleTrackResult
 * together with the item captured at construction, and an error message is stored in lastError
 * only for codes -3 and -1; other codes are ignored.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323260_69f7b95e28$16
    implements com.quatefen.sadsongs.AudioLoader.LoadCallback
{

    final Audioplayer_1591323260_69f7b95e28 owner;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastError = s;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        owner.handleTrackResult(val$item, trackresult);
    }

    Audioplayer_1591323260_69f7b95e28$16(Audioplayer_1591323260_69f7b95e28 audioplayer_1591323260_69f7b95e28, AudioItem audioitem)
    {
        owner = audioplayer_1591323260_69f7b95e28;
        val$item = audioitem;
    }
}
