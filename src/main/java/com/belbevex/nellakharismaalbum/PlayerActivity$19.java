package com.belbevex.nellakharismaalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class PlayerActivity$19 implements Runnable {
  final PlayerActivity outer;

  PlayerActivity$19(
      PlayerActivity outer2) {
    outer = outer2;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
