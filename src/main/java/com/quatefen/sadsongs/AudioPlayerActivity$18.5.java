/*
 * Runnable that dismisses dialog 3, fills the activity's track fields from the captured item alone
 * with artist, album, year and notes left blank, then sets infoLoaded and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$18 implements Runnable
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    public final void run()
    {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        AudioPlayerActivity.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.notes = "";
        this$0.duration = val$item.duration;
        AudioPlayerActivity.access$5100(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
