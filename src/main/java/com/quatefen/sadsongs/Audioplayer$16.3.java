/*
 * Forwards the outcome of loading one AudioItem to its Audioplayer, passing each result to
 * handleTrackResult along with that item.
 */
package com.quatefen.sadsongs;

final class Audioplayer$16
    implements AudioLoader.LoadCallback
{

    Audioplayer$16(Audioplayer audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        audioplayer.handleTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in errorMessage; every other code is dropped.
        if(i == -3 || i == -1)
            audioplayer.errorMessage = s;
    }

    final Audioplayer audioplayer;
    final AudioItem item;
}
