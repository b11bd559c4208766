package com.belbevex.nellakharismaalbum;

/**
 * Closes dialog 3, fills the now-playing fields for item, refreshes the display and notifies, then
 * shows dialog 2.
 */
final class PlayerActivity$17 implements AlbumInfoListener {
  final PlayerActivity outer;
  final AudioItem item;

  PlayerActivity$17(
      PlayerActivity outer2, AudioItem item2) {
    outer = outer2;
    item = item2;
  }

  @Override
  public final void onAlbumInfo(AlbumInfo tAlbum) {
    outer.removeDialog(3);
    PlayerActivity.resetDisplayState(outer);
    outer.nowPlayingTitle = item.title;
    // If we got album info for the track, update now playing display. 
    if (tAlbum != null) {
      outer.nowPlayingAlbum = tAlbum.name;
      outer.nowPlayingArtist = tAlbum.artist;
      outer.nowPlayingArtwork = tAlbum.artwork;
    } else {
      // Blank strings, not nulls, when no album info came back.
      outer.nowPlayingAlbum = "";
      outer.nowPlayingArtist = "";
      outer.nowPlayingArtwork = "";
    }
    outer.nowPlayingDetails = "";
    outer.nowPlayingDescription = item.description;
    PlayerActivity.updateDisplay(outer);
    // Set before notifyChanged so listeners see the updated flag.
    outer.nowPlayingUpdated = true;
    PlayerActivity.notifyChanged(outer);
    outer.showDialog(2);
  }
}
