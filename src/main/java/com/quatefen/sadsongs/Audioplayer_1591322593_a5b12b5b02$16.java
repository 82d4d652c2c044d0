/*
 * Load callback bound to one player and one audio item: a successful load hands the item and its
 * result to the player through a static accessor, and an error is only kept when its code is -1 or
 * -3.
 */
package com.quatefen.sadsongs;

/**
 * Hands the loaded track to the player and keeps the message of certain errors.
 */
final class Audioplayer_1591322593_a5b12b5b02$16 implements AudioLoader.LoadCallback {
    final AudioItem val$a;
    final Audioplayer_1591322593_a5b12b5b02 this$0;

    Audioplayer_1591322593_a5b12b5b02$16(Audioplayer_1591322593_a5b12b5b02 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult trackresult) {
        Audioplayer_1591322593_a5b12b5b02.access$3300(this$0, val$a, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code returns without touching the player, so errorMessage keeps its
        // earlier value.
        switch(i) {
            default:
                return;

            case -3: 
            case -1: 
                this$0.errorMessage = s;
                break;
        }
    }
}
