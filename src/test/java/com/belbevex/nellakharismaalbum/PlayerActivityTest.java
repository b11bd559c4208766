/*
 * Starts PlayerActivity and the launcher subclass under Robolectric, using playlists from the
 * string arrays or written by PlaylistLoader. The tests check the track list, the saved status,
 * the texts shown when a track is tapped and the grid's column count. Every activity started is
 * kept so that destroy can end it after the test.
 */
package com.belbevex.nellakharismaalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();

  @Before
  public void forgetThePlaylist() {
    // Clears the static last playlist so each test loads or saves through the file instead of
    // reusing one from an earlier test.
    PlaylistManager.setLastPlaylist(null);
  }

  /** LocalBroadcastManager outlives a test: an activity left running would hear the next one. */
  @After
  public void destroy() {
    started.forEach(ActivityController::destroy);
  }

  private PlayerActivity start(Class<? extends PlayerActivity> type) throws Exception {
    // setup takes the activity to resumed; running started services then lets its playlist load or
    // save finish.
    started.add(Robolectric.buildActivity(type).setup());
    Android.runStartedServices();
    return started.get(started.size() - 1).get();
  }

  private static List<String> listed(PlayerActivity activity) {
    RecyclerView list = activity.findViewById(R.id.tracks);
    List<String> titles = new ArrayList<>();
    // Only rows the RecyclerView has attached count, i.e. those laid out on screen.
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  @Test
  public void firstStartSavesTheArraysPlaylistAndTheNextLoadsIt() throws Exception {
    List<String> titles = List.of(app.getResources().getStringArray(R.array.titles));
    assertEquals(titles, listed(start(Audioplayer_1602607648_cc0938afd5.class)));
    // The first start found no file, so it saved the arrays' playlist; the second start loads that
    // file and reports FRESH.
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    PlaylistManager.setLastPlaylist(null);
    assertEquals(titles, listed(start(Audioplayer_1602607648_cc0938afd5.class)));
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
  }

  /** An MP3 file's last 128 bytes: its ID3v1 tag. */
  private File mp3(String name, String title, String artist, String album) throws IOException {
    // Unwritten tag bytes stay zero, which ends each field when it is read back.
    byte[] tag = new byte[128];
    String[] fields = {"TAG", title, artist, album, "1999"};
    int[] offsets = {0, 3, 33, 63, 93};
    for (int i = 0; i < fields.length; i++) {
      byte[] bytes = fields[i].getBytes("ISO-8859-1");
      System.arraycopy(bytes, 0, tag, offsets[i], bytes.length);
    }
    File file = new File(app.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // 1000 zero bytes come before the tag, so the file exceeds 128 bytes and the tag is read
      // from its end.
      out.write(new byte[1000]);
      out.write(tag);
    }
    return file;
  }

  /** Taps each track of a saved playlist; returns what dialog 2 or a toast said for each. */
  private List<String> tapEachTrack(Class<? extends PlayerActivity> type) throws Exception {
    String[] files = {mp3("a.mp3", "Sayang", "Nella", "Best Of").getPath(),
        mp3("b.mp3", "Bojo", "Kharisma", "").getPath(), "/no/such.mp3"};
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Album");
    expander.imageUrl = "cover.png";
    // Saved through PlaylistLoader so the activity finds a file and loads these three tracks
    // instead of the arrays.
    new Playlist.PlaylistLoader(expander.addTracks(files, new String[] {"A", "B", "C"},
        new String[] {"About A", "About B", "About C"}, new String[] {"", "", ""}).build())
        .save(app, PlayerActivity.PLAYLIST_FILE);
    PlayerActivity activity = start(type);
    RecyclerView list = activity.findViewById(R.id.tracks);
    List<String> said = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      // Counted before the tap so only a toast from this tap counts.
      int toasts = ShadowToast.shownToastCount();
      Dialog before = ShadowDialog.getLatestDialog();
      list.getChildAt(i).performClick();
      // A progress dialog shows at once while the tag is read off the main thread.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      // Done when a new toast appears or a new, showing dialog replaces the progress one.
      Android.await(() -> ShadowToast.shownToastCount() > toasts || isDialog2(before));
      said.add(isDialog2(before) ? shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
          .getMessage().toString() : ShadowToast.getTextOfLatestToast());
    }
    return said;
  }

  private static boolean isDialog2(Dialog before) {
    Dialog latest = ShadowDialog.getLatestDialog();
    return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
  }

  @Test
  public void theLauncherShowsTheTagTheTrackAndErrors() throws Exception {
    String files = app.getFilesDir().getPath();
    // a.mp3 shows the playlist title rather than the tag's, then artist, album, year and path.
    // b.mp3, whose tag has no album, shows only title and path. The missing file gives a toast.
    assertEquals(List.of(
        "A\nNella\nBest Of\n1999\n" + files + "/a.mp3", "B\n" + files + "/b.mp3",
        app.getString(R.string.unable_to_get_track_info)),
        tapEachTrack(Audioplayer_1602607648_cc0938afd5.class));
  }

  @Test
  public void playerActivityShowsTheAlbumAndNowPlaying() throws Exception {
    List<String> said = tapEachTrack(PlayerActivity.class);
    assertEquals(List.of("A\nBest Of\nNella\ncover.png\nAbout A", "B\nAbout B",
        app.getString(R.string.unable_to_get_track_info)), said);
    TextView nowPlaying = started.get(0).get().findViewById(R.id.now_playing);
    // Now playing keeps B, the last track read, since the tap on the missing file showed only a
    // toast.
    assertEquals("B\nAbout B", nowPlaying.getText().toString());
  }

  @Test
  @Config(qualifiers = "w1280dp-h720dp-xlarge-land")
  public void aLargeLandscapeScreenGetsMoreColumns() throws Exception {
    RecyclerView list = start(PlayerActivity.class).findViewById(R.id.tracks);
    Android.idle();
    GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
    // The xlarge landscape qualifiers give more than one column.
    int columns = grid.getSpanCount();
    assertTrue(columns > 1);
    ViewGroup screen = (ViewGroup) list.getParent();
    // Detaching and reattaching twice must leave the span count unchanged.
    for (int attached = 0; attached < 2; attached++) {
      screen.removeView(list);
      screen.addView(list);
      Android.idle();
      assertEquals(columns, grid.getSpanCount());
    }
  }
}
