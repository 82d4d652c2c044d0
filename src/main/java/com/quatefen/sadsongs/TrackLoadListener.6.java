/*
 * Load callback bound to one AudioItem: onLoaded passes the result and the item to onItemLoaded.
 * onStatus records the URL in failedUrl only for error codes -3 and -1 and ignores every other
 * code.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements AudioLoader.LoadCallback
{
    final AudioItem item;

    final Audioplayer_1591323556_d23f863fba outer;

    TrackLoadListener (Audioplayer_1591323556_d23f863fba audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;

        item = audioItem;
    }

    @Override
    public final void onLoaded (AudioLoadResult trackResult)
    {
        Audioplayer_1591323556_d23f863fba.onItemLoaded (outer, item, trackResult);
    }

    @Override
    public final void onStatus (String url, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            outer.failedUrl = url;
        }
    }
}
