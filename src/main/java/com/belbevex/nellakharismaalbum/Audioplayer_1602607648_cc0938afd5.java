package com.belbevex.nellakharismaalbum;

/**
 * The launcher screen: PlayerActivity whose dialog 2 shows the tag's title, artist, album, year
 * and comment, and the track's path, through its own callbacks $16 to $19.
 */
public class Audioplayer_1602607648_cc0938afd5 extends PlayerActivity {
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoYear = "";
  String infoComment = "";
  String infoPath = "";
  /** The info fields hold a track's info; dialog 2 is made only then. */
  boolean infoReady;
  /** The message of a track-info request that failed, or null. */
  String infoError;

  @Override
  void requestTrackInfo(AudioItem item) {
    infoError = null;
    startTrackInfoRequest(item, new Audioplayer_1602607648_cc0938afd5$16(this, item), () -> {
      if (infoError != null) {
        runOnUiThread(new Audioplayer_1602607648_cc0938afd5$19(this));
      }
    });
  }

  void onTrackInfoLoaded(AudioItem item, TrackInfo track) {
    showAlbumInfo(track, new Audioplayer_1602607648_cc0938afd5$17(this, item),
        new Audioplayer_1602607648_cc0938afd5$18(this, item));
  }

  void finishTrackInfoRequest() {
    resetDisplayState(this);
  }

  /** Puts the info fields in dialog 2's text. */
  void applyTrackInfo() {
    trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
  }

  void prepareTrackInfoDialog() {
    notifyChanged(this);
  }

  @Override
  boolean trackInfoReady() {
    return infoReady;
  }
}
