/*
 * Load callback bound to one outer instance and one item: a result is passed with the item to an
 * outer accessor, and error codes -3 and -1 store the failing file name on the outer object.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323355_818cf78493$16
    implements AudioLoader.LoadCallback
{

    private Audioplayer_1591323355_818cf78493 outer;
    private AudioItem item;

    @Override
    public final void onLoaded(TrackResult trackResult)
    {
        Audioplayer_1591323355_818cf78493.access$3300(outer, item, trackResult);
    }

    @Override
    public final void onError(String fileName, int errorCode)
    {
        // Any other error code, including 0, leaves failedFileName unchanged.
        switch (errorCode)
        {
        case -3: 
        case -1: 
            outer.failedFileName = fileName;
            break;

        default:
            break;
        }
    }

    Audioplayer_1591323355_818cf78493$16(Audioplayer_1591323355_818cf78493 audioplayer_1591323355_818cf78493, AudioItem avObject)
    {
        outer = audioplayer_1591323355_818cf78493;
        item = avObject;
    }
}
