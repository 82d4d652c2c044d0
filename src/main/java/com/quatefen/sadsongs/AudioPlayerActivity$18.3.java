/*
 * Shows dialog 2 with only the item's title and location, blanking every other info field; unlike
 * the TrackInfoCallback version, it calls access$5500 before the fields are filled and
 * showingTrackInfo is set.
 */
package com.quatefen.sadsongs;

final
/* package */ class AudioPlayerActivity$18
	implements Runnable
{
	private final AudioPlayerActivity outer;
    private final AudioItem item;

    /* package */ AudioPlayerActivity$18(AudioPlayerActivity mainactivity, AudioItem audioitem)
    {
		this.outer = mainactivity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
		this.outer.removeDialog(3);
		AudioPlayerActivity.access$5300(this.outer);
		AudioPlayerActivity.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		AudioPlayerActivity.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
    }

}
