/*
 * Callback that receives track info for one AudioItem and fills the info fields of this$0 before
 * showing dialog 2. The title and description always come from the item; artist, album and genre
 * come from the loaded info.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322755_ac0c0b11b2$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1591322755_ac0c0b11b2 this$0;

    Audioplayer_1591322755_ac0c0b11b2$17(Audioplayer_1591322755_ac0c0b11b2 arg0,
                                          AudioItem arg1)
    {
        this.this$0 = arg0;
        item = arg1;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before any fields change, and showDialog(2) runs last, after every
        // field and infoDialogRequested are set.
        this.this$0.removeDialog(3);
        Audioplayer_1591322755_ac0c0b11b2.access$5300(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre set to empty strings.
        if (info != null)
        {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        }
        else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1591322755_ac0c0b11b2.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        Audioplayer_1591322755_ac0c0b11b2.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
