/*
 * Runnable that closes the player's dialog 3 and then shows a long toast reporting that track
 * information could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1591324075_40ae98b180 player;

        TrackInfoErrorToast(Audioplayer_1591324075_40ae98b180 player) {
      this.player = player;
    }

                @Override
                public final void run() {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
