/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, through the
 * AudioCacheControl its binder returns. Each test picks a cache file with setCurrentFile, then
 * calls Android.runStartedServices so the work the service queued runs before the asserts.
 * Outcomes are checked through item status, stored files, the static registry of cache maps and
 * the local broadcasts heard.
 */
package com.belbevex.nellakharismaalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String ACTION = "com.belbevex.nellakharismaalbum.AudioCache.action.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] audio = new byte[50000];
  private HttpServer server;
  private String song;
  private String page;
  private List<Intent> heard;
  private ServiceController<AudioCacheService> service;
  private AudioCacheControl cache;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the URLs.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Every path returns the same bytes; only the content type depends on an .html ending, which
      // the error test relies on.
      boolean html = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
      exchange.sendResponseHeaders(200, audio.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(audio);
      }
    });
    server.start();
    song = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
    page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    // A nonzero byte gives the content something to compare, and changing it later shows whether
    // the file was fetched again.
    audio[7] = 42;
    // Registered before the service starts, so no broadcast of these actions is missed.
    heard = Android.listen(AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
        AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED);
    // Started with start id 1; tests that send further commands to this instance use 2.
    service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
        .create().startCommand(0, 1);
    cache = bind(service);
  }

  /** LocalBroadcastManager outlives a test: a service left running would hear the next one. */
  @After
  public void stop() {
    service.destroy();
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private static AudioCacheControl bind(ServiceController<AudioCacheService> service) {
    // Casts onBind's result to the app's LocalBinder to reach the control interface directly,
    // without a ServiceConnection.
    return ((LocalBinder<AudioCacheService>) service.get().onBind(new Intent())).getService();
  }

  private void useFile(String name) throws Exception {
    cache.setCurrentFile(name);
    // Setting the file starts service work, which must run before the file's items can be read.
    Android.runStartedServices();
  }

  @Test
  public void downloadsOnceAndThenFindsItInTheCache() throws Exception {
    useFile("download.json");
    assertTrue(cache.download(song));
    Android.runStartedServices();
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(song).status);
    assertTrue(cache.isItemStored(song));
    assertEquals("song.mp3", cache.getItemName(song));
    assertArrayEquals(audio, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
    // A second download of a stored item is accepted but only broadcasts ALREADY_IN_CACHE; the
    // first download sent none of the three actions heard.
    assertTrue(cache.download(song));
    Android.idle();
    assertEquals(List.of(AudioCacheService.BROADCAST_ALREADY_IN_CACHE), Android.actions(heard));
    // Changing the served bytes and comparing again proves that queueDownload with these arguments
    // fetched the file anew.
    audio[7] = 43;
    assertTrue(cache.queueDownload(song, true, false, null));
    Android.runStartedServices();
    assertArrayEquals(audio, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
    // The service leaves the foreground once its downloads are done.
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  @Test
  public void aDownloadBeforeAnyFileIsKeptInTheFileChosen() throws Exception {
    // No file is chosen yet, yet the item still ends up in chosen.json once that file is set.
    assertTrue(cache.download(song));
    useFile("chosen.json");
    assertTrue(cache.isItemStored(song));
  }

  @Test
  public void anUnacceptableTypeEndsInError() throws Exception {
    useFile("html.json");
    // Heard separately, since the listener set up in start doesn't include error broadcasts.
    List<Intent> errors = Android.listen(AudioCacheService.BROADCAST_ERROR);
    assertTrue(cache.download(page));
    Android.runStartedServices();
    assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
    assertEquals(page, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
    // The message names the refused content type, and no file is left behind.
    assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertFalse(cache.isItemStored(page));
    assertFalse(new File(cache.getItemPath(page)).exists());
  }

  @Test
  public void aCancelledDownloadEndsCancelled() throws Exception {
    useFile("cancel.json");
    assertTrue(cache.download(song));
    // Cancelled before the services run, so the download never completes and no file is written.
    cache.cancelDownload(song);
    Android.runStartedServices();
    assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(song).status);
    assertFalse(new File(cache.getItemPath(song)).exists());
  }

  @Test
  public void deleteItemRemovesTheFile() throws Exception {
    useFile("delete.json");
    cache.download(song);
    Android.runStartedServices();
    assertTrue(cache.deleteItem(song));
    // Deletion finishes off the main thread, so the broadcast is awaited rather than idled for.
    Android.await(() -> !heard.isEmpty());
    assertEquals(List.of(AudioCacheService.BROADCAST_DELETED), Android.actions(heard));
    assertFalse(new File(cache.getItemPath(song)).exists());
    assertFalse(cache.isItemStored(song));
    cache.download(song);
    Android.runStartedServices();
    assertTrue(cache.deleteItem(song));
    // Destroying the service right after the second delete checks that the delete still completes
    // and the static map for the file forgets the item.
    service.destroy();
    Android.await(() -> heard.size() > 1);
    assertFalse(AudioCacheService.getCacheMap("delete.json").contains(song));
  }

  @Test
  public void savedItemsComeBackFromTheFile() throws Exception {
    useFile("saved.json");
    cache.setItemSaved(song, true);
    cache.setItemStatus(song, CacheItem.Status.DOWNLOADED);
    // SAVE_CACHE goes to the same instance as start id 2 and writes the map to saved.json.
    service.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
    Android.runStartedServices();
    service.destroy();
    // Dropping the registered map makes the next service read saved.json from disk instead of
    // reusing the one in memory.
    AudioCacheService.registerCacheMap("saved.json", null);

    // Assigned to service too, so stop destroys this instance.
    ServiceController<AudioCacheService> next = service = Robolectric.buildService(
        AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
    AudioCacheControl loaded = bind(next);
    loaded.setCurrentFile("saved.json");
    // Loading runs as started-service work, so the item is absent until the services run.
    assertFalse(loaded.hasItem(song));
    Android.runStartedServices();
    assertTrue(loaded.isItemStored(song));
    assertEquals(CacheItem.Status.DOWNLOADED, loaded.getCacheItem(song).status);
    next.withIntent(new Intent(ACTION + "LOAD_CACHE")).startCommand(0, 2);
    Android.runStartedServices();
    // One LOADED comes from choosing the file and one from the explicit LOAD_CACHE.
    assertEquals(List.of(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_LOADED),
        Android.actions(heard));
  }

  @Test
  public void mergingTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
    useFile("other.json");
    cache.setItemSaved(song, true);
    useFile("merged.json");
    // Unregistering other.json makes the merge read its items from the file.
    AudioCacheService.registerCacheMap("other.json", null);
    assertFalse(cache.hasItem(song));
    cache.mergeCacheFile("other.json");
    Android.runStartedServices();
    assertTrue(cache.isItemStored(song));
    // The source file is deleted off the main thread after the merge, so its removal is awaited.
    Android.await(() -> !app.getFileStreamPath("other.json").exists());
    assertFalse(app.getFileStreamPath("other.json").exists());
  }

  @Test
  public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
    useFile("first.json");
    cache.download(song);
    // The file is switched before the queued download runs: the record must land in first.json,
    // both in the registered map and on disk, and not in the current file.
    cache.setCurrentFile("second.json");
    Android.runStartedServices();
    assertFalse(cache.hasItem(song));
    assertTrue(AudioCacheService.getCacheMap("first.json").contains(song));
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.json")).contains(song));
  }

  @Test
  public void offlineNothingIsQueued() throws Exception {
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Clearing the active network and broadcasting the change lets NetworkChecker see the device
    // as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Android.idle();
    try {
      assertFalse(cache.download(song));
    } finally {
      shadowOf(connectivity).setActiveNetworkInfo(network);
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      Android.idle();
    }
    assertTrue(NetworkChecker.isConnected());
  }

  @Test
  public void aFullMapDeletesTheFileItPushesOut() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Capacity 1: adding page pushes out song, whose file the map deletes before calling the
    // listener with success true.
    AudioCacheMap map = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + success));
    File file = new File(map.getFilePath(song));
    // The file must exist on disk so its deletion can be observed.
    file.getParentFile().mkdirs();
    file.createNewFile();
    map.setSaved(song, true);
    map.setSaved(page, true);
    assertFalse(file.exists());
    assertFalse(map.hasEntry(song));
    assertEquals(List.of(song + "true"), deleted);
  }
}
