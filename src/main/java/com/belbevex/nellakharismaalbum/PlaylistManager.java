/*
 * Runs playlist work on the IntentService worker thread, picking one of three jobs by the intent's
 * action: loading a saved playlist file, expanding the last playlist with tracks from string-array
 * resources, or saving it. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can check progress through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status name. The static lastPlaylist links the jobs: a
 * successful load or expansion stores it, and expansion and saving read it, so a load or
 * setLastPlaylist must come first.
 */
package com.belbevex.nellakharismaalbum;

import static com.belbevex.nellakharismaalbum.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME =
      "com.belbevex.nellakharismaalbum.Audioplayer_1602607648_cc0938afd5";
  
  /**
   * Base for action and broadcast names. It ends with a dot so that suffixes such as "action.LOAD"
   * join it directly.
   */
  static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.";

  // Extras use a shorter prefix than actions and broadcasts.
  static final String EXTRA_PREFIX =
      "com.belbevex.nellakharismaalbum.PlaylistManager.extra.";

  static final String ACTION_LOAD_PLAYLIST =
      PREFIX + "action.LOAD";

  static final String ACTION_EXPAND_PLAYLIST =
      PREFIX + "action.EXPAND";

  static final String ACTION_SAVE_PLAYLIST =
      PREFIX + "action.SAVE";
  
  static final String ACTION_CANCEL =
      PREFIX + "action.CANCEL";

  static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  
  static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

  static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  /**
   * Volatile because onDestroy and broadcastError read it on other threads than the worker thread
   * that writes it.
   */
  private volatile PlaylistStatus status = UNKNOWN;

  /**
   * Holds the most recent loader or saver, replaced on each load and save, so that onStartCommand
   * and onDestroy can flag it as cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistIo;
  
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Set once by a cancel intent and never cleared in this class, so every later load or expand
   * handled by this instance reports a cancelled status.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives the service instance; it is shared between load, expand and save
   * requests and with callers of the static accessors.
   */
  private static Playlist lastPlaylist;
  
  static final String EXTRA_MAX_AGE_MILLISECS = 
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  /**
   * The preferences file name is PREFIX without its trailing dot, so it ends in "PlaylistManager"
   * rather than "PlaylistManager.".
   */
  static final String PREFERENCES_FILE =
      PREFIX.substring(0, PREFIX.length() - 1);
  
  static final String PREFERENCE_STATUS = "STATUS";
  
  static final String ACTION_PREFIX =
      PREFIX + "broadcast.";
  
  static final String ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX + "PLAYLIST_LOADED";
  
  static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  
  static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
 
  static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "PLAYLIST_EXPANDED";
  
  static final String ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX + "PLAYLIST_SAVED";
  
  static final String ACTION_ERROR =
      ACTION_PREFIX + "ERROR";
  
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  public PlaylistManager() {
    super("Audioplayer_1602607648_cc0938afd5_PlaylistManager");
  }

  /**
   * Intent to start the playlist loading service. The max age is set to 0,
   * so the saved playlist is loaded regardless of its age.
   * @param context Current context.
   * @param fileName Playlist path/file name.
   * @return Playlist loading service intent.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 makes loadPlaylist skip the age check, because it accepts any timestamp when
    // maxAgeMillisecs <= 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file was read and is fresh enough, and sets FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING on the way. If the loader reports cancelled or failed, no status is
   * set here and the caller's LOADING status stays.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistIo = new Playlist.PlaylistLoader();
    if (playlistIo == null) {
      return playlist;
    }
    try {
      long delta;
      long currentTimeMillisecs = System.currentTimeMillis();
      // Read the playlist file.
      playlistIo.load(this, fileName);
      if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
        // The age is measured from the loader's stored timestamp. For example, with a max age of
        // 86400000 and a file written 172800000 ms ago, delta exceeds the limit and the status
        // becomes STALE. A timestamp in the future gives a negative delta, which is also treated
        // as STALE.
        delta = currentTimeMillisecs - playlistIo.timestamp;
        if ((maxAgeMillisecs <= 0) || ((delta >= 0)
            && (delta <= maxAgeMillisecs))) {
          // Build the playlist from the file that was read.
          playlist = playlistIo.toPlaylist(this);
          setStatus(FRESH);
          // The audio service gets the playlist before the status broadcast that onHandleIntent
          // sends.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(STALE);
        }
      }
    } catch (FileNotFoundException fe) {
      setStatus(NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so it also works from components that hold no
   * reference to the running service. It returns UNKNOWN when the key has never been written.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = UNKNOWN;
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(PlaylistManager.PREFERENCES_FILE,
            Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(PlaylistManager.PREFERENCE_STATUS)) {
        String playlistStatusName = sharedPreferences.getString(
            PlaylistManager.PREFERENCE_STATUS,
            UNKNOWN.name());
        playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
      }
    }
    return playlistStatus;
  }

  /**
   * Static method allowing external methods or classes to get the prefix
   * preface used for broadcast actions.
   * @return Intent action prefix for the broadcast service.
   */
  public static String getPrefix() {
    return PREFIX;
  }
  
  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }
  
  /**
   * Writes the status to the field and to preferences together so that in-process readers and
   * readStatus callers agree.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatus(PREFERENCE_STATUS, playlistStatus);
  }
  
  private void writeStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences =
        getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString(key, playlistStatus.name());
        // commit() writes synchronously, so a readStatus call made right after a status change
        // sees the new value.
        edit.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current at call time, so every caller sets the specific error or cancel
    // status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING. A successful
   * save returns early, so only invalid input or an IOException reaches the error broadcast at the
   * end.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
      setStatus(SAVING);
      playlistIo = new Playlist.PlaylistLoader(playlist);
      if (playlistIo == null) {
        return;
      }
      try {
        playlistIo.save(this, fileName);
        setStatus(SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    // EXPANDING counts as loading and, in isSaving, as saving, because an expansion may be
    // followed by a save.
    return (playlistStatus == PlaylistStatus.LOADING)
        || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING)
        || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
      // thread, so cancellation is signalled through the volatile flag and the loader and expander
      // here instead of waiting in the intent queue.
      cancelled = true;
      if (playlistIo != null) {
        playlistIo.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // A running save is left alone: the loader is flagged as cancelled only when the status is
    // something other than SAVING.
    if ((status != SAVING)
        && (playlistIo != null)
        && (playlistIo.isPending() || playlistIo.isRunning())) {
      playlistIo.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    }
    if ((playlistExpander != null)
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    // IntentService hands intents to this method one at a time, so the load, expand and save
    // branches never overlap within one instance.
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      setStatus(LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
      // The default max age of 86400000 ms equals 24 × 60 × 60 × 1000. A missing or empty file
      // name fails before any file access.
      if ((filename == null) || "".equals(filename)) {
        setStatus(ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation takes priority over the load result: even a playlist that was returned is
      // dropped once any cancel signal is set.
      if (cancelled || ((playlistIo != null) && playlistIo.isCancelled())
          || ((playlistExpander != null) && playlistExpander.isCancelled())) {
        setStatus(CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so that receivers reacting to PLAYLIST_LOADED can fetch it
          // through getLastPlaylist.
          lastPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here explains why nothing loaded, for example STALE, NOT_FOUND or
      // ERROR_LOADING.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(EXPANDING);
      Playlist playlist = null;
      // Expansion needs an already loaded or assigned playlist; without one it reports
      // ERROR_EXPANDING with no id.
      Playlist sourcePlaylist = lastPlaylist;
      if (sourcePlaylist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String sourceId = sourcePlaylist.id;
      // Resource ids default to 0 when the extra is missing, and that id is then passed on to
      // getStringArray.
      int filesResourceId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResourceId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResourceId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResourceId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // A null file name passes the empty-string test, so with the flag set savePlaylist still
      // runs and reports ERROR_SAVING for the null name.
      boolean saveAfterExpanding =
          (!"".equals(fileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, sourceId);
        return;
      } else if (sourcePlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
              sourcePlaylist.name);
          if (playlistExpander != null) {
            // The four arrays are read separately and passed to addTracks together, in files,
            // titles, descriptions, types order.
            String[] files = resources.getStringArray(filesResourceId);
            String[] titles = resources.getStringArray(titlesResourceId);
            String[] descriptions =
                resources.getStringArray(descriptionsResourceId);
            String[] types = resources.getStringArray(typesResourceId);
            // The expanded playlist keeps the source playlist's id, name and metadata and gets the
            // new tracks added.
            playlistExpander.description = sourcePlaylist.description;
            playlistExpander.category = sourcePlaylist.category;
            playlistExpander.author = sourcePlaylist.author;
            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
            playlist =
                playlistExpander.addTracks(files, titles, descriptions, types).build();
          }
        }
      }
      // Checked after build so that a cancel arriving during addTracks is reported as
      // CANCELLED_EXPANDING rather than as an error.
      if ((playlistExpander != null) && playlistExpander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, sourceId);
        return;
      }
      if (playlist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, sourceId);
        return;
      }
      setStatus(EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      if (playlist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the source as lastPlaylist, so a later save request
        // writes the expanded version.
        lastPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      // The save runs on the same worker thread after the EXPANDED broadcast, so receivers see
      // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
      if (saveAfterExpanding) {
        savePlaylist(playlist, fileName);
      }
      return;
    }
    if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(SAVING);
      // Saves whatever lastPlaylist holds at this moment; if nothing has been loaded or expanded
      // yet, this ends in ERROR_SAVING.
      savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

}
