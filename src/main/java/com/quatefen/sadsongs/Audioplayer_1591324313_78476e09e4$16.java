/*
 * Forwards a Downloader load result for one AudioItem to the activity through access$3300, and
 * keeps the message from status codes -3 or -1 in the activity's loadErrorMessage.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324313_78476e09e4$16 implements Downloader.AudioLoadListener {
    final Audioplayer_1591324313_78476e09e4 activity;
    final AudioItem item;

    Audioplayer_1591324313_78476e09e4$16(Audioplayer_1591324313_78476e09e4 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_1591324313_78476e09e4.access$3300(activity, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Other codes are dropped, so loadErrorMessage keeps the last message reported with -3 or
        // -1.
        if (i == -3 || i == -1) {
            activity.loadErrorMessage = s;
        }
    }
}
