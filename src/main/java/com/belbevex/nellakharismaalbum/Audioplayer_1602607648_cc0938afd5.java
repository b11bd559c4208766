/*
 * Reuses PlayerActivity's track list and track-info request but keeps the result in its own info
 * fields and dialog text. The inherited adapter calls the overridden requestTrackInfo, so a tap
 * goes through startTrackInfoRequest, TrackInfoCallback, onTrackInfoLoaded and showAlbumInfo. It
 * then reaches AlbumInfoCallback or NoAlbumInfoCallback on the main thread, which fill the fields,
 * build trackInfoText, set infoReady and show dialog 2. Unlike the base class, the now-playing
 * fields and the on-screen text stay untouched. A kept failure sets infoError, and the request's
 * afterwards step then posts TrackInfoErrorCallback.
 */
package com.belbevex.nellakharismaalbum;

import android.widget.Toast;

/**
 * The launcher screen: PlayerActivity whose dialog 2 shows the tag's title, artist, album, year
 * and comment, and the track's path, through its own callbacks.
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
    // Cleared first so that a message left by an earlier request cannot raise a toast for this
    // one. The afterwards step runs on the request's thread once the request ends, so the toast is
    // posted to the main thread.
    infoError = null;
    startTrackInfoRequest(item, new TrackInfoCallback(this, item), () -> {
      if (infoError != null) {
        runOnUiThread(new TrackInfoErrorCallback(this));
      }
    });
  }

  /**
   * Builds this class's own callbacks bound to the same item, so the result fills the info fields
   * rather than PlayerActivity's now-playing ones.
   */
  void onTrackInfoLoaded(AudioItem item, TrackInfo track) {
    showAlbumInfo(track, new AlbumInfoCallback(this, item), new NoAlbumInfoCallback(this, item));
  }

  /**
   * Clears trackInfoRequest, so cancelling dialog 3 no longer reaches the finished request.
   */
  void finishTrackInfoRequest() {
    resetDisplayState(this);
  }

  /** Puts the info fields in dialog 2's text. */
  void applyTrackInfo() {
    // lines drops empty fields, so with no album only the title and path remain, one per line.
    trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
  }

  void prepareTrackInfoDialog() {
    // Removes dialog 2 so that the next showDialog(2) rebuilds it from the new text instead of
    // reusing the old dialog.
    notifyChanged(this);
  }

  @Override
  boolean trackInfoReady() {
    // onCreateDialog makes dialog 2 only while this is true, so here it takes the place of
    // nowPlayingUpdated.
    return infoReady;
  }

  /**
   * Bound to one AudioItem so loaded track info goes to the item that asked for it. Other error
   * codes leave infoError untouched.
   */
  static final class TrackInfoCallback implements TrackInfoRequest.Listener {
    final Audioplayer_1602607648_cc0938afd5 player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1602607648_cc0938afd5 outer, AudioItem item) {
      player = outer;
      this.item = item;
    }

    // Track info has been loaded
    @Override
    public void onLoaded(TrackInfo track) {
      player.onTrackInfoLoaded(item, track);
    }

    // Track info could not be loaded
    @Override
    public void onError(String error, int errorCode) {
      // Only these error codes keep the message
      if (errorCode == -3 || errorCode == -1)
        player.infoError = error;
    }
  }

  static final class AlbumInfoCallback implements AlbumInfoListener {
    final Audioplayer_1602607648_cc0938afd5 player;
    final AudioItem item;

    AlbumInfoCallback(Audioplayer_1602607648_cc0938afd5 outer, AudioItem item) {
      player = outer;
      this.item = item;
    }

    // Album info has been loaded; a null album clears the fields
    @Override
    public void onAlbumInfo(AlbumInfo album) {
      // Dialog 3 is closed and the request finished before the info fields are filled in.
      player.removeDialog(3);
      player.finishTrackInfoRequest();
      player.infoTitle = item.title;
      if (album != null) {
        player.infoArtist = album.artist;
        player.infoAlbum = album.name;
        player.infoYear = album.year;
      } else {
        player.infoArtist = player.infoAlbum = player.infoYear = "";
      }
      // The comment field is always cleared, because album info provides none.
      player.infoComment = "";
      player.infoPath = item.path;
      player.applyTrackInfo();
      // infoReady is set after applyTrackInfo and before dialog 2 is prepared and shown.
      player.infoReady = true;
      player.prepareTrackInfoDialog();
      // showDialog(2) runs onCreateDialog, which checks trackInfoReady, so infoReady must already
      // be true or no dialog is made.
      player.showDialog(2);
    }
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and path; every other info field is
   * blanked.
   */
  static final class NoAlbumInfoCallback implements Runnable {
    final Audioplayer_1602607648_cc0938afd5 player;
    final AudioItem item;

    NoAlbumInfoCallback(Audioplayer_1602607648_cc0938afd5 outer, AudioItem item) {
      player = outer;
      this.item = item;
    }

    @Override
    public void run() {
      player.removeDialog(3);
      player.finishTrackInfoRequest();
      player.infoTitle = item.title;
      player.infoArtist = player.infoAlbum = player.infoYear = player.infoComment = "";
      player.infoPath = item.path;
      player.applyTrackInfo();
      player.infoReady = true;
      // As in the album-info listener, the dialog is prepared once the fields are set.
      player.prepareTrackInfoDialog();
      player.showDialog(2);
    }
  }

  /**
   * Closes dialog 3 and shows a long toast saying track info could not be fetched. Dialog 2 is not
   * shown.
   */
  static final class TrackInfoErrorCallback implements Runnable {
    final Audioplayer_1602607648_cc0938afd5 player;

    TrackInfoErrorCallback(Audioplayer_1602607648_cc0938afd5 outer) {
      player = outer;
    }

    @Override
    public void run() {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
}
