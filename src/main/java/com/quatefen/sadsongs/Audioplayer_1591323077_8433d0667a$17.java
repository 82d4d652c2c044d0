/*
 * Fills the activity's info fields for one item once track details arrive, then shows dialog 2
 * after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323077_8433d0667a$17 implements TrackInfoCallback {
  final Audioplayer_1591323077_8433d0667a activity;
  final AudioItem item;

  Audioplayer_1591323077_8433d0667a$17(Audioplayer_1591323077_8433d0667a activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audioplayer_1591323077_8433d0667a.access$5300(activity);
    activity.infoTitle = item.title;
    // A null trackInfo still opens the dialog, with artist, album and genre set to empty so values
    // from an earlier item do not remain.
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1591323077_8433d0667a.access$5100(activity);
    activity.trackInfoShown = true;
    Audioplayer_1591323077_8433d0667a.access$5500(activity);
    activity.showDialog(2);
  }
}
