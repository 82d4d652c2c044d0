/*
 * Shows the info dialog for one item with only its title and description, clearing every other
 * info field.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323077_8433d0667a$18 implements Runnable {
  final Audioplayer_1591323077_8433d0667a activity;
  final AudioItem item;

  Audioplayer_1591323077_8433d0667a$18(Audioplayer_1591323077_8433d0667a activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1591323077_8433d0667a.access$5300(activity);
    Audioplayer_1591323077_8433d0667a.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1591323077_8433d0667a.access$5100(activity);
    // The info is marked as shown before dialog 2 opens, the same order as when track details are
    // available.
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
