/*
 * Fills the activity's track info fields from one item and the looked-up details, then removes
 * dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.quatefen.sadsongs;

final
/* package */ class AudioPlayerActivity$17
	implements TrackInfoCallback
{

	private final AudioPlayerActivity outer;
    private final AudioItem item;

    /* package */ AudioPlayerActivity$17(AudioPlayerActivity mainactivity, AudioItem audioitem)
    {
		this.outer = mainactivity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
		this.outer.removeDialog(3);
		AudioPlayerActivity.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result blanks artist, album and genre, so the dialog still opens with the item's
		// title and location.
		if (info != null)
		{
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		AudioPlayerActivity.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		AudioPlayerActivity.access$5500(this.outer);
		this.outer.showDialog(2);
    }

}
