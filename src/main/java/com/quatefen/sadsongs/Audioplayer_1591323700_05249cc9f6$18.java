/*
 * A fallback that shows dialog 2 with only the item's title and description, after closing dialog
 * 3 and blanking artist, album, year and comment. Unlike the info callback, it calls access$5500
 * before the fields are filled and before showTrackInfo is set.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323700_05249cc9f6$18 implements Runnable
{
  Audioplayer_1591323700_05249cc9f6$18(Audioplayer_1591323700_05249cc9f6 paramAudioplayer_1591323700_05249cc9f6, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1591323700_05249cc9f6;
    this.item = paramAudioItem;
  }

  final Audioplayer_1591323700_05249cc9f6 owner;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1591323700_05249cc9f6.access$5300(this.owner);
    Audioplayer_1591323700_05249cc9f6.access$5500(this.owner);

    this.owner.trackTitle = this.item.title;

    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackComment = "";

    this.owner.trackDescription = this.item.description;

    Audioplayer_1591323700_05249cc9f6.access$5100(this.owner);

    this.owner.showTrackInfo = true;
    this.owner.showDialog(2);
  }
}
