/*
 * Load listener bound to one audio item, which passes a finished load and that item on to the
 * player through access$3300 and records error text for some error types.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322834_fb6ebb3929$16 implements Downloader.AudioLoadListener {
    final Audioplayer_1591322834_fb6ebb3929 this$0;
    final AudioItem val$item;

    Audioplayer_1591322834_fb6ebb3929$16(Audioplayer_1591322834_fb6ebb3929 audioplayer_1591322834_fb6ebb3929, AudioItem audioitem) {
        this.this$0 = audioplayer_1591322834_fb6ebb3929;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        Audioplayer_1591322834_fb6ebb3929.access$3300(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onLoadError(String s, int type) {
        // Only types -1 and -3 store the message in errorMessage. Any other type is ignored and
        // leaves the previous message in place.
        if(type == -1 || type == -3){
            this.this$0.errorMessage = s;
        }
    }
}
