/*
 * Callback for an AudioLoader load of one AudioItem: it passes successful results, along with that
 * item, to access$3300 on this$0, and it keeps error messages only for selected codes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322755_ac0c0b11b2$16 implements AudioLoader.LoadCallback
{
    final AudioItem item;
    final Audioplayer_1591322755_ac0c0b11b2 this$0;

    Audioplayer_1591322755_ac0c0b11b2$16(Audioplayer_1591322755_ac0c0b11b2 arg0,
                                          AudioItem arg1)
    {
        this.this$0 = arg0;
        item = arg1;
    }

    @Override
    public final void onLoaded(TrackResult result)
    {
        Audioplayer_1591322755_ac0c0b11b2.access$3300(this.this$0,
                                this.item,
                                result);
    }

    @Override
    public final void onError(String error,
                              int code)
    {
        // Only codes -3 and -1 are stored in lastLoadError; any other error code is dropped.
        if ((code == -3) || (code == -1))
        {
            this.this$0.lastLoadError = error;
        }
    }
}
