/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * Toast.makeText requires the outer object to be a Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324363_ae1399f00e$19 
	implements Runnable {
	
	final Audioplayer_1591324363_ae1399f00e outer;
    
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audioplayer_1591324363_ae1399f00e$19(final Audioplayer_1591324363_ae1399f00e instance) {
        outer = instance;
    }
        

}
