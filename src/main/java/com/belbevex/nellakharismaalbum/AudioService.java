package com.belbevex.nellakharismaalbum;

/**
 * Playback's side of the playlists: PlaylistManager tells it which playlist playback starts from.
 */
final class AudioService {
  private static volatile Playlist playlist;

  private AudioService() {
  }

  /** The loaded playlist is the one playback starts from. */
  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  /** An expanded playlist is replaced; the new one reaches the player by PLAYLIST_EXPANDED. */
  static void onPlaylistExpanded(Playlist source) {
    if (playlist == source) {
      playlist = null;
    }
  }
}
