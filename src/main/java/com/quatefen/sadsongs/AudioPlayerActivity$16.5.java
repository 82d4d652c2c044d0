/*
 * Load callback tied to one activity and one item: a result is handed with that item to the
 * activity's access$3300, and only some errors store their message.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$16 implements AudioLoader.LoadCallback
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages of error codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // Any other code leaves errorMessage as it was, so it may still hold an older message.
            this$0.errorMessage = message;
        }
    }

    @Override
    public final void onResult(TrackResult result) {
        AudioPlayerActivity.access$3300(this$0, val$item, result);
    }
}
