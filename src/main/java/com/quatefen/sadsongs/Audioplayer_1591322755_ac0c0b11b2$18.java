/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, genre and comment empty.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322755_ac0c0b11b2$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1591322755_ac0c0b11b2 this$0;

    Audioplayer_1591322755_ac0c0b11b2$18(Audioplayer_1591322755_ac0c0b11b2 arg0,
                                          AudioItem arg1)
    {
        this.this$0 = arg0;
        item = arg1;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1591322755_ac0c0b11b2.access$5300(this.this$0);
        // Unlike the info-loaded callback, access$5500 runs here before the fields are filled, not
        // after access$5100.
        Audioplayer_1591322755_ac0c0b11b2.access$5500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1591322755_ac0c0b11b2.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
