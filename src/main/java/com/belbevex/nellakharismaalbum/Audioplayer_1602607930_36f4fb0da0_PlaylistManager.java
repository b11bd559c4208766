/*
 * Runs playlist work on a background queue: LOAD reads a saved playlist, EXPAND adds tracks from
 * string-array resources to the loaded playlist, and SAVE writes a playlist to a file.
 * IntentService hands the queued intents to onHandleIntent one at a time on its worker thread.
 * CANCEL is also caught in onStartCommand on the main thread, because a queued CANCEL would
 * otherwise wait behind the work it is meant to stop. Each step writes its status to memory and to
 * SharedPreferences, so the static isLoading/isSaving checks can read it from any context. Results
 * go out as local broadcasts, and the current playlist is kept in a static field that the static
 * getter and setter share.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602607930_36f4fb0da0_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is set after a successful load or expansion
   * and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * These volatile fields are written on the main thread by onStartCommand and onDestroy and read
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the persisted STATUS value, and broadcastError reads it for the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1602607930_36f4fb0da0_PlaylistManager() {
        super("Audioplayer_1602607930_36f4fb0da0_PlaylistManager");
  }
  
  /**
   * Passes a maximum age of 0, and loadPlaylist only checks the age when the maximum is positive.
   * A playlist loaded through this intent is therefore accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.LOAD", null, context, Audioplayer_1602607930_36f4fb0da0_PlaylistManager.class);
    intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
   * failed. When the loader cancels or fails without throwing, no status is set here, so the
   * caller's LOADING stays. Example: with a maximum of 86400000 ms and a timestamp 25 hours old,
   * the age is 90000000 ms, which exceeds the maximum, so the result is STALE and null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      long age;
      try
      {
        // The time is taken before load runs, so the age is measured from the start of loading.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent stores it and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }

  /**
   * Reads the status from the same preferences file that putStatus writes to. It returns UNKNOWN
   * when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
    }
    return status;
  }

  public static String getActionPrefix() { return "com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager."; }
  
  static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING, with the file name
   * in the broadcast. Otherwise a new loader wraps the playlist and replaces this.loader.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
            loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
      }
    }
  }
    
  /**
   * The status is kept in memory for this instance's broadcasts and persisted for the static
   * readers. commit() writes synchronously, so a later readStatus sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status name tells receivers which failure happened. The file name and playlist id
   * are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
        broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent runs only after onCreate, so the broadcast manager is set before any
    // broadcast is sent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running or pending loader is marked cancelled unless the status is SAVING, so destroying the
   * service leaves a save in progress untouched. The expander is cancelled in either case.
   */
  public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
          expander.cancel();
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME");
        // When the extra is missing, the default is 86400000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation can come from the flag set in onStartCommand or from the loader's or
          // expander's own state. Any of them turns the result into CANCELLED_LOADING, even if a
          // playlist was loaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    loadedPlaylist = playlist;
              broadcastIntent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME", fileName);
              broadcastIntent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed without throwing.
            broadcastIntent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
      }
      else if ("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on the playlist already held in loadedPlaylist. Without one, it reports
        // ERROR_EXPANDING with no file name or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = loadedPlaylist;
        String playlistId;
        String fileName;
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist = null;
        if (currentPlaylist != null)
        {
            playlistId = currentPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            fileName = intent.getStringExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME");
          // A null file name passes this test because "".equals(null) is false. When the save then
          // runs, savePlaylist reports ERROR_SAVING for it.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
                // The expander takes the current id, name and metadata. Its tracks are built from
                // four string arrays read from resources.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.author = currentPlaylist.author;
                expander.category = currentPlaylist.category;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The expander may have been cancelled from the main thread while it was building. That
        // check wins over a built result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // The status goes to EXPANDED first. AudioService is then told about the playlist, and
          // after that the static playlist is replaced and the broadcast is sent.
          setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding)
          {
            // Saves the expanded playlist. The status then moves from EXPANDED through SAVING to
            // SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
      }
      else if ("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
          // Saves whatever playlist is currently loaded. When none is loaded, savePlaylist reports
          // ERROR_SAVING.
          savePlaylist(loadedPlaylist, intent.getStringExtra("com.belbevex.nellakharismaalbum.PlaylistManager.extra.FILENAME"));
        return;
      }
      else if ("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
   * CANCEL marks the flag, loader and expander as cancelled and stops the service. The intent is
   * still passed to super, so it also reaches the empty CANCEL branch.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.belbevex.nellakharismaalbum.Audioplayer_1602607930_36f4fb0da0.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (this.expander != null) {
            expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
