/*
 * Static no-op hooks; the private constructor keeps the class from being instantiated.
 */
package com.belbevex.nellakharismaalbum;

/**
 * Playback's side of the playlists: PlaylistManager tells it which playlist was loaded or
 * expanded. The app plays nothing yet, so neither needs anything done.
 */
final class AudioService {
  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist loaded) {
  }

  static void onPlaylistExpanded(Playlist expanded) {
  }
}
