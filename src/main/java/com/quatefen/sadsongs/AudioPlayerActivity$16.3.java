/*
 * Forwards the outcome of one audio load to the owning activity: a loaded result goes, with the
 * item, to access$3300, while errors are filtered below.
 */
package com.quatefen.sadsongs;

final
/* package */ class AudioPlayerActivity$16
	implements Downloader.AudioLoadListener
{

	private final AudioPlayerActivity outer;

    private final AudioItem item;

    /* package */ AudioPlayerActivity$16(AudioPlayerActivity aoutostart, AudioItem astartTrack)
    {
		this.outer = aoutostart;
        this.item = astartTrack;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
		AudioPlayerActivity.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onLoadError(String dataURL, int err)
    {
        // Only error codes -3 and -1 keep the failing URL in retryDataURL; any other code is
        // ignored.
        switch (err)
        {
            case -3:
            case -1:
                this.outer.retryDataURL = dataURL;
                break;
        }
    }

}
