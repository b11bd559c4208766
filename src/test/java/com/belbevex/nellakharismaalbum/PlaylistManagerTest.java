/*
 * Robolectric tests that drive PlaylistManager as a started service with load, expand, save and
 * cancel intents, then check which result actions it broadcasts and which status it records.
 * Before each test the shared static last playlist is reset and a listener is registered for the
 * five result actions. The run helper builds one service, delivers each intent in order and then
 * idles, so every queued job and broadcast has finished before the assertions. The assertions read
 * the collected broadcasts, the stored status via readStatus, and the static last playlist.
 */
package com.belbevex.nellakharismaalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private List<Intent> heard;

  @Before
  public void listen() {
    // The last playlist is static and outlives a single test, so it is cleared here; tests that
    // expect null would otherwise see a playlist left by an earlier test.
    PlaylistManager.setLastPlaylist(null);
    // heard gathers the broadcasts for these five actions in the order they arrive, which is why
    // tests can compare whole action lists.
    heard = Android.listen(PlaylistManager.ACTION_PLAYLIST_LOADED,
        PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, PlaylistManager.ACTION_PLAYLIST_EXPANDED,
        PlaylistManager.ACTION_PLAYLIST_SAVED, PlaylistManager.ACTION_ERROR);
  }

  private void run(Intent... intents) {
    ServiceController<PlaylistManager> service =
        Robolectric.buildService(PlaylistManager.class, intents[0]).create();
    // Start ids begin at 1 and rise with each intent, and every intent is delivered before idling,
    // so a trailing cancel reaches the service before the earlier job runs.
    for (int i = 0; i < intents.length; i++) {
      service.withIntent(intents[i]).startCommand(0, i + 1);
    }
    // Without idling, the queued work and its broadcasts would not have run, and heard would still
    // be empty at the assertions.
    Android.idle();
  }

  private Intent intent(String action) {
    // Every helper intent names the same private file, album.json, so later steps in a test see
    // what earlier steps wrote.
    return new Intent(action, null, app, PlaylistManager.class)
        .putExtra(PlaylistManager.EXTRA_FILENAME, "album.json");
  }

  private Intent expandIntent() {
    return intent(PlaylistManager.ACTION_EXPAND_PLAYLIST)
        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.files)
        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles)
        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
  }

  @Test
  public void expandsTheArraysSavesAndLoadsThemBack() {
    // Expanding needs an existing last playlist to add tracks to; the test with no playlist shows
    // that expanding fails without one.
    PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("id", "Album").build());
    run(expandIntent());
    assertEquals(List.of(PlaylistManager.ACTION_PLAYLIST_EXPANDED,
        PlaylistManager.ACTION_PLAYLIST_SAVED), Android.actions(heard));
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

    PlaylistManager.setLastPlaylist(null);
    // heard is not cleared between runs, so after the expand and save broadcasts the load
    // broadcast is the third entry, at index 2.
    run(PlaylistManager.createLoadIntent(app, "album.json"));
    assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, heard.get(2).getAction());
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    Playlist loaded = PlaylistManager.getLastPlaylist();
    assertEquals("Album", loaded.name);
    String[] titles = app.getResources().getStringArray(R.array.titles);
    assertEquals(titles.length, loaded.tracks.size());
    assertEquals(titles[1], loaded.tracks.get(1).title);
    assertEquals(app.getResources().getStringArray(R.array.files)[1], loaded.tracks.get(1).path);
  }

  @Test
  public void aMissingFileIsNotFound() {
    run(PlaylistManager.createLoadIntent(app, "none.json"));
    assertEquals(List.of(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED), Android.actions(heard));
    assertEquals("NOT_FOUND", heard.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    assertNull(PlaylistManager.getLastPlaylist());
  }

  @Test
  public void anOldFileIsStaleUnderTheDefaultMaximumAge() throws Exception {
    try (FileOutputStream out = app.openFileOutput("album.json", 0)) {
      // A timestamp of 1 is far older than any sensible default age, and the intent carries no age
      // limit, so the file loads as STALE rather than FRESH.
      out.write("{\"timestamp\": 1, \"id\": \"a\", \"name\": \"Old\", \"tracks\": []}".getBytes());
    }
    run(intent(PlaylistManager.ACTION_LOAD_PLAYLIST));
    assertEquals(List.of(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED), Android.actions(heard));
    assertEquals(PlaylistStatus.STALE, PlaylistManager.readStatus(app));
  }

  @Test
  public void aFileWithNoPlaylistIsNotLoaded() throws Exception {
    try (FileOutputStream out = app.openFileOutput("album.json", 0)) {
      out.write("not a playlist".getBytes());
    }
    run(PlaylistManager.createLoadIntent(app, "album.json"));
    assertEquals(List.of(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED), Android.actions(heard));
    assertNull(PlaylistManager.getLastPlaylist());
  }

  @Test
  public void expandingOrSavingNothingFails() {
    // No last playlist was set, so expansion fails, and the later save of nothing fails too; each
    // failure broadcasts ACTION_ERROR.
    run(expandIntent());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(app));
    run(intent(PlaylistManager.ACTION_SAVE_PLAYLIST));
    assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
    assertEquals(List.of(PlaylistManager.ACTION_ERROR, PlaylistManager.ACTION_ERROR), Android.actions(heard));
  }

  @Test
  public void cancelStopsLoadsAndExpansionsButNotSaves() throws Exception {
    // The cancel is the second start command, so it arrives before the load runs, and the load
    // ends as CANCELLED_LOADING.
    run(PlaylistManager.createLoadIntent(app, "album.json"),
        intent(PlaylistManager.ACTION_CANCEL));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
    assertEquals(List.of(PlaylistManager.ACTION_ERROR), Android.actions(heard));

    PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("id", "Album").build());
    run(expandIntent(), intent(PlaylistManager.ACTION_CANCEL));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    assertEquals(List.of(PlaylistManager.ACTION_ERROR, PlaylistManager.ACTION_ERROR),
        Android.actions(heard));

    String[] files = app.getResources().getStringArray(R.array.files);
    Playlist.PlaylistLoader saving = new Playlist.PlaylistLoader(
        new Playlist.PlaylistExpander("id", "Album").addTracks(files, files, files, files).build());
    // The cancel state is set on the loader directly, so this shows that save still writes the
    // file even when a cancel is already recorded.
    saving.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    saving.save(app, "album.json");
    assertTrue(app.getFileStreamPath("album.json").exists());
  }
}
