/*
 * Load callback bound to one AudioItem. A finished load is passed with that item to the outer
 * object's access$3300, and state -3 or -1 stores its message in the outer loadError field.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324363_ae1399f00e$16
    implements AudioLoader.LoadCallback {
        
    @Override
    public final void onLoaded(final TrackResult result) {
    	Audioplayer_1591324363_ae1399f00e.access$3300(outer, this.item, result);
    }
    
   @Override
   public final void onStateChanged(final String message, final int state) {
		// Other states are ignored, so loadError keeps the message from the last -3 or -1 state.
		if (state == -3 || state == -1) {
			outer.loadError = message;
	   	}
   }
 
    final Audioplayer_1591324363_ae1399f00e outer;
    final AudioItem item;
    
        Audioplayer_1591324363_ae1399f00e$16(Audioplayer_1591324363_ae1399f00e outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
}
