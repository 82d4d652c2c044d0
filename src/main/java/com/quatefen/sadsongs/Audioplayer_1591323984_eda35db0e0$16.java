/*
 * Load listener for one AudioItem of the outer player: it passes a finished load, together with
 * that item, to the outer access$3300 and keeps some status messages as loadStatusText.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323984_eda35db0e0$16 implements Downloader.AudioLoadListener
{

    final Audioplayer_1591323984_eda35db0e0 outer;
    final AudioItem audioItem;

    Audioplayer_1591323984_eda35db0e0$16(Audioplayer_1591323984_eda35db0e0 audioplayer_1591323984_eda35db0e0, AudioItem audioitem)
    {
    	outer=audioplayer_1591323984_eda35db0e0;
    	audioItem=audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {        
        Audioplayer_1591323984_eda35db0e0.access$3300(outer, audioItem, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Codes -3 and -1 both store the message; any other code leaves loadStatusText unchanged.
        if(i == -3) {
            outer.loadStatusText = s;
            return;
        }
        if(i == -1) {
            outer.loadStatusText = s;
            return;
        } else {
            return;
        }
    }
}
