/*
 * Fills the owner's track fields once track info arrives, then shows dialog 2. It closes dialog 3
 * first, takes the title and description from the item and artist, album and year from the info,
 * and always leaves the comment empty.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323700_05249cc9f6$17 implements TrackInfoCallback
{
  Audioplayer_1591323700_05249cc9f6$17(Audioplayer_1591323700_05249cc9f6 paramAudioplayer_1591323700_05249cc9f6, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1591323700_05249cc9f6;
    this.item = paramAudioItem;
  }

  final Audioplayer_1591323700_05249cc9f6 owner;
  final AudioItem item;

  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1591323700_05249cc9f6.access$5300(this.owner);

    this.owner.trackTitle = this.item.title;

    // A null info blanks the tag fields, so values from a previously shown track do not carry
    // over.
    if (paramTrackInfo != null)
    {
      this.owner.trackArtist = paramTrackInfo.artist;
      this.owner.trackAlbum = paramTrackInfo.album;
      this.owner.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackComment = "";

    this.owner.trackDescription = this.item.description;

    // Runs after all the track fields are set; access$5500 runs only after showTrackInfo is true.
    Audioplayer_1591323700_05249cc9f6.access$5100(this.owner);

    this.owner.showTrackInfo = true;
    Audioplayer_1591323700_05249cc9f6.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
