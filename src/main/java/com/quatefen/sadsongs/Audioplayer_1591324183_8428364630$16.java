/*
 * Hands the audio load result for one captured item back to the owning activity, and on an error
 * keeps the error message only for two specific codes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324183_8428364630$16 implements AudioLoader.LoadCallback 
{
    final Audioplayer_1591324183_8428364630 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1591324183_8428364630$16(Audioplayer_1591324183_8428364630 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final TrackResult trackResult)
    {
        // The callback holds no state of its own; the captured item and the result both go to the
        // activity helper.
        Audioplayer_1591324183_8428364630.access$3300(this$0, val$audioItem, trackResult);
    }

    @Override
    public final void onError(final String s, final int n)
    {
        // Any other error code is ignored, so errorMessage keeps whatever value it had.
        if (n == -3 || n == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
