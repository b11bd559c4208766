package com.belbevex.nellakharismaalbum;

/**
 * Passes track info for item on to PlayerActivity.
 */
final class PlayerActivity$16 implements TrackInfoRequest.Listener {
  final PlayerActivity outer;
  final AudioItem item;

  PlayerActivity$16(
      PlayerActivity outer2, AudioItem item2) {
    outer = outer2;
    item = item2;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    PlayerActivity.applyTrackInfo(outer, item, trackInfo);
  }
  
  @Override
  public final void onError(String error, int statusCode) {
    // Keep the error message only for status codes -3 and -1.
    if ((statusCode == -3)
        || (statusCode == -1)) {
      // For other codes the error is dropped and trackInfoError keeps its previous value.
      outer.trackInfoError = error;
    }
  }
}
