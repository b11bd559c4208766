/*
 * Immutable album name, artist, year and artwork that PlayerActivity.showAlbumInfo builds and
 * passes to an AlbumInfoListener.
 */
package com.belbevex.nellakharismaalbum;

/**
 * The album a track belongs to.
 */
final class AlbumInfo {
  final String name;
  final String artist;
  final String year;
  final String artwork;

  AlbumInfo(String name, String artist, String year, String artwork) {
    this.name = name;
    this.artist = artist;
    this.year = year;
    this.artwork = artwork;
  }
}
