package com.belbevex.nellakharismaalbum;

/**
 * Shows item without album info. Like the album callback, it notifies once the fields are filled.
 */
final class PlayerActivity$18 implements Runnable {
  final PlayerActivity outer;
  final AudioItem item;

  PlayerActivity$18(
      PlayerActivity outer2, AudioItem item2) {
    outer = outer2;
    item = item2;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    PlayerActivity.resetDisplayState(outer);
    outer.nowPlayingTitle = item.title;
    outer.nowPlayingAlbum = "";
    outer.nowPlayingArtist = "";
    outer.nowPlayingArtwork = "";
    outer.nowPlayingDetails = "";
    outer.nowPlayingDescription = item.description;
    PlayerActivity.updateDisplay(outer);
    outer.nowPlayingUpdated = true;
    PlayerActivity.notifyChanged(outer);
    outer.showDialog(2);
  }
}
