package com.belbevex.nellakharismaalbum;

/**
 * What a track's ID3v1 tag holds.
 */
final class TrackInfo {
  final String title;
  final String artist;
  final String album;
  final String year;
  final String comment;

  TrackInfo(String title, String artist, String album, String year, String comment) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.comment = comment;
  }
}
