/*
 * Receives the album that PlayerActivity.showAlbumInfo builds when a track's tag names one.
 */
package com.belbevex.nellakharismaalbum;

/**
 * Hears the album info of a track, on the main thread.
 */
interface AlbumInfoListener {
  void onAlbumInfo(AlbumInfo album);
}
