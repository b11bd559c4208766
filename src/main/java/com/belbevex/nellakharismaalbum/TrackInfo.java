/*
 * Immutable holder for the three trimmed tag fields that TrackInfoRequest passes to its listener.
 */
package com.belbevex.nellakharismaalbum;

/**
 * The artist, album and year of a track's ID3v1 tag.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String year;

  TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
