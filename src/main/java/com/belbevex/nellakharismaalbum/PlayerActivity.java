/*
 * Lists the album's tracks in one column and, on a tap, reads the track's tag on a background
 * thread. onCreate registers playlistReceiver and then asks PlaylistManager to load the saved
 * playlist. The receiver either requests the album's playlist from resource arrays, when none was
 * saved, or takes the loaded playlist and refreshes the adapter. A tap runs requestTrackInfo,
 * which shows dialog 3 and starts a TrackInfoRequest. Its listener passes the tag through
 * showAlbumInfo to a callback that fills the now-playing fields, sets the screen text and shows
 * dialog 2; a kept failure ends in a toast instead.
 */
package com.belbevex.nellakharismaalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the album's tracks and shows a tapped track's info, read from its tag: dialog 3 while it
 * is read, then dialog 2 with the now-playing fields, which the screen shows as well.
 */
public class PlayerActivity extends Activity {
  /** The playlist file, in the app's files; the first start saves the arrays' playlist there. */
  static final String PLAYLIST_FILE = "playlist.json";
  static final String ALBUM_ID = "nellakharismaalbum";

  String nowPlayingTitle = "";
  String nowPlayingAlbum = "";
  String nowPlayingArtist = "";
  String nowPlayingArtwork = "";
  String nowPlayingDetails = "";
  String nowPlayingDescription = "";
  /** The now-playing fields hold a track's info; dialog 2 is made only then. */
  boolean nowPlayingUpdated;
  /** The message of a track-info request that failed, or null. */
  String trackInfoError;
  /** What dialog 2 shows. */
  String trackInfoText = "";
  /**
   * The request that cancelling dialog 3 reaches; null when none is running.
   */
  TrackInfoRequest trackInfoRequest;
  /**
   * Null until PlaylistManager answers, and the adapter lists nothing until then.
   */
  Playlist playlist;
  private TextView nowPlayingView;
  private final TrackAdapter adapter = new TrackAdapter();

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The expand request names the four string arrays and the file to save to; a later LOADED or
      // EXPANDED broadcast lands in the else branch.
      if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        // The first run: the album's playlist is made from the arrays and saved for the next.
        PlaylistManager.setLastPlaylist(
            new Playlist.PlaylistExpander(ALBUM_ID, getString(R.string.app_name)).build());
        startService(new Intent(PlaylistManager.ACTION_EXPAND_PLAYLIST, null, context,
            PlaylistManager.class)
            .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.files)
            .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles)
            .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
            .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
            .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
            .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
      } else {
        // LOADED and EXPANDED both end here: the latest playlist is taken from PlaylistManager and
        // the whole list is redrawn.
        playlist = PlaylistManager.getLastPlaylist();
        adapter.notifyDataSetChanged();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player);
    nowPlayingView = findViewById(R.id.now_playing);
    RecyclerView tracks = findViewById(R.id.tracks);
    tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
    tracks.setAdapter(adapter);
    IntentFilter filter = new IntentFilter(PlaylistManager.ACTION_PLAYLIST_LOADED);
    filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
    filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load starts, so the answer cannot arrive while there is no receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  /**
   * A tap on a track: its info goes to TrackInfoCallback, and a failure that it keeps posts
   * TrackInfoErrorCallback.
   */
  void requestTrackInfo(AudioItem item) {
    // Cleared so that a failure from a previous tap cannot trigger the toast for this one. The
    // afterwards step runs on the request thread once the request returns, hence runOnUiThread.
    trackInfoError = null;
    startTrackInfoRequest(item, new TrackInfoCallback(this, item), () -> {
      if (trackInfoError != null) {
        runOnUiThread(new TrackInfoErrorCallback(this));
      }
    });
  }

  /** Shows dialog 3 and reads item's tag off the main thread, then runs afterwards there too. */
  final void startTrackInfoRequest(AudioItem item, TrackInfoRequest.Listener listener,
      Runnable afterwards) {
    TrackInfoRequest request = new TrackInfoRequest(item.path, listener);
    // Stored before the dialog shows, so cancelling dialog 3 can reach it; a newer request
    // replaces it.
    trackInfoRequest = request;
    showDialog(3);
    // Both run on this new thread, and afterwards runs only once request.run has returned.
    new Thread(() -> {
      request.run();
      afterwards.run();
    }).start();
  }

  /**
   * Called by TrackInfoCallback; it binds new album callbacks to the same item.
   */
  static void applyTrackInfo(PlayerActivity activity, AudioItem item, TrackInfo track) {
    activity.showAlbumInfo(track, new AlbumInfoCallback(activity, item),
        new NoAlbumInfoCallback(activity, item));
  }

  /** On the main thread: the album to withAlbum when the tag names one, else withoutAlbum. */
  final void showAlbumInfo(TrackInfo track, AlbumInfoListener withAlbum, Runnable withoutAlbum) {
    // An empty album name in the tag chooses the no-album path. Otherwise the album carries the
    // tag's artist and year, with the playlist's image as its artwork. runOnUiThread lets this be
    // called from the request's thread.
    if (track.album.isEmpty()) {
      runOnUiThread(withoutAlbum);
    } else {
      AlbumInfo album = new AlbumInfo(track.album, track.artist, track.year, playlist.imageUrl);
      runOnUiThread(() -> withAlbum.onAlbumInfo(album));
    }
  }

  /** The track-info request is over. */
  static void resetDisplayState(PlayerActivity activity) {
    activity.trackInfoRequest = null;
  }

  /** Puts the now-playing fields on the screen and in dialog 2's text. */
  static void updateDisplay(PlayerActivity activity) {
    // lines skips blank fields, so a track with only a title and a description shows two lines.
    activity.trackInfoText = lines(activity.nowPlayingTitle, activity.nowPlayingAlbum,
        activity.nowPlayingArtist, activity.nowPlayingArtwork, activity.nowPlayingDetails,
        activity.nowPlayingDescription);
    activity.nowPlayingView.setText(activity.trackInfoText);
  }

  /** Dialog 2 is made anew, from trackInfoText as it is then, when it next shows. */
  static void notifyChanged(PlayerActivity activity) {
    // A removed managed dialog is rebuilt by onCreateDialog on the next showDialog, which is how
    // dialog 2 picks up new text.
    activity.removeDialog(2);
  }

  /**
   * Joins the non-empty fields with newlines, skipping null and empty ones: lines("A", "", null,
   * "B") is "A\nB", and all-blank input gives "".
   */
  static String lines(String... fields) {
    StringBuilder text = new StringBuilder();
    for (String field : fields) {
      if (!TextUtils.isEmpty(field)) {
        text.append(text.length() > 0 ? "\n" : "").append(field);
      }
    }
    return text.toString();
  }

  /**
   * Overridable gate for dialog 2, checked by onCreateDialog.
   */
  boolean trackInfoReady() {
    return nowPlayingUpdated;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 3 is the progress dialog shown while the tag is read; backing out of it cancels the
    // stored request.
    if (id == 3) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.loading_track_info));
      dialog.setOnCancelListener(cancelled -> {
        TrackInfoRequest request = trackInfoRequest;
        if (request != null) {
          request.cancel();
        }
      });
      return dialog;
    }
    // Dialog 2 is built only once track info is ready, from trackInfoText as it stands at
    // creation; otherwise the default path returns null.
    if (id == 2 && trackInfoReady()) {
      return new AlertDialog.Builder(this).setTitle(R.string.track_info)
          .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
    }
    return super.onCreateDialog(id);
  }

  /** The playlist's titles, a tap on one asking for its info. */
  final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
          android.R.layout.simple_list_item_1, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The position indexes playlist.tracks directly; getItemCount ensures that playlist is
      // non-null here.
      AudioItem item = playlist.tracks.get(position);
      ((TextView) holder.itemView).setText(item.title);
      // The listener is set on every bind, so a recycled row asks for the track it now shows.
      holder.itemView.setOnClickListener(view -> requestTrackInfo(item));
    }

    @Override
    public int getItemCount() {
      return (playlist != null) ? playlist.tracks.size() : 0;
    }
  }

  /**
   * Passes track info for item on to PlayerActivity.
   */
  static final class TrackInfoCallback implements TrackInfoRequest.Listener {
    final PlayerActivity outer;
    final AudioItem item;

    TrackInfoCallback(PlayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
      // showAlbumInfo hands the result to the main thread, so this may be called from any thread.
      PlayerActivity.applyTrackInfo(outer, item, trackInfo);
    }

    @Override
    public final void onError(String error, int statusCode) {
      // Keep the error message only for status codes -3 and -1.
      if ((statusCode == -3)
          || (statusCode == -1)) {
        // For other codes the error is dropped and trackInfoError keeps its previous value.
        outer.trackInfoError = error;
      }
    }
  }

  /**
   * Closes dialog 3, fills the now-playing fields for item, refreshes the display and notifies,
   * then shows dialog 2.
   */
  static final class AlbumInfoCallback implements AlbumInfoListener {
    final PlayerActivity outer;
    final AudioItem item;

    AlbumInfoCallback(PlayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo album) {
      // Closing dialog 3 and clearing the request first means a late cancel of the progress dialog
      // cannot reach this finished request.
      outer.removeDialog(3);
      PlayerActivity.resetDisplayState(outer);
      outer.nowPlayingTitle = item.title;
      // If we got album info for the track, update now playing display.
      if (album != null) {
        outer.nowPlayingAlbum = album.name;
        outer.nowPlayingArtist = album.artist;
        // The album's year is not used here; artwork is the playlist's image URL, as set by
        // showAlbumInfo.
        outer.nowPlayingArtwork = album.artwork;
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
      // The old dialog 2 was removed by notifyChanged, so showDialog runs onCreateDialog again;
      // that check reads nowPlayingUpdated, so the flag must already be true.
      outer.showDialog(2);
    }
  }

  /**
   * Shows item without album info. Like the album callback, it notifies once the fields are
   * filled.
   */
  static final class NoAlbumInfoCallback implements Runnable {
    final PlayerActivity outer;
    final AudioItem item;

    NoAlbumInfoCallback(PlayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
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

  /**
   * Closes dialog 3 and reports that track info could not be fetched.
   */
  static final class TrackInfoErrorCallback implements Runnable {
    final PlayerActivity outer;

    TrackInfoErrorCallback(PlayerActivity outer) {
      this.outer = outer;
    }

    @Override
    public final void run() {
      // Only the progress dialog is closed; trackInfoRequest stays set, and the earlier fields and
      // dialog 2 are left untouched.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
}
