/*
 * Opens the same info dialog as the fetched-info path, but fills it only from the captured item's
 * title and description and leaves every other info field empty.
 */
package com.quatefen.sadsongs;

/**
 * Shows the track info dialog without fetched track info.
 */
final class Audioplayer_1591324183_8428364630$18 implements Runnable 
{
  final Audioplayer_1591324183_8428364630 this$0;
  private final /* synthetic */ AudioItem val$audioItem;

  Audioplayer_1591324183_8428364630$18(Audioplayer_1591324183_8428364630 activity, AudioItem audioItem)
  {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
  }

    @Override
    public final void run()
  {
    // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
    this$0.removeDialog(3);
    Audioplayer_1591324183_8428364630.access$5300(this$0);
    Audioplayer_1591324183_8428364630.access$5500(this$0);
    this$0.infoTitle = this.val$audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = this.val$audioItem.description;
    Audioplayer_1591324183_8428364630.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
