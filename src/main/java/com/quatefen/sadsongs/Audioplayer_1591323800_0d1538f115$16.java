/*
 * Load callback bound to one outer player and one audio item: a result is passed, together with
 * that item, to the outer class's access$3300, while an error only stores its message on the outer
 * player.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323800_0d1538f115$16 implements AudioLoader.LoadCallback {

    Audioplayer_1591323800_0d1538f115$16(
    		final Audioplayer_1591323800_0d1538f115 audioplayer,
    		final AudioItem item) {
    	this.outer = audioplayer;
    	this.item = item;
    }
    
    private final Audioplayer_1591323800_0d1538f115 outer;
	private final AudioItem item;

	@Override
	public final void onResult(TrackResult result) {
		Audioplayer_1591323800_0d1538f115.access$3300(outer, item, result);
    }

    @Override
    public final void onError(final String errorMessage, int errorCode) {
    	// Any other error code is ignored and leaves lastErrorMessage unchanged.
    	if (errorCode == -3
    			|| errorCode == -1) {
    		outer.lastErrorMessage = errorMessage;
        }
    }
}
