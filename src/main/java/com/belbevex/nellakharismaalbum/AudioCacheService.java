/*
 * Keeps an in-memory map of audio items for the currently selected cache file, and hands the real
 * work to other services that download files, load and save cache files, and record downloads into
 * other cache files. Those services are started with intents, and their results arrive as local
 * broadcasts that four inner receivers handle; the receivers update item status in the current map
 * and send this service's own BROADCAST_* actions. A static registry keyed by cache file name
 * holds the maps across the process. lastChangeTime and lastSaveTime decide whether the map has
 * unsaved changes. pendingUrls and activeDownloadCount track downloads in flight; the service
 * stays in the foreground while any runs, and when the count drops to zero it saves changed data
 * and leaves the foreground.
 */
package com.belbevex.nellakharismaalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either start it with the action intents handled in onStartCommand, or bind to it and
 * call the AudioCacheControl methods on the instance that onBind wraps in a LocalBinder.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Broadcast action: An audio file has been downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast action: The requested file already exists in the cache.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast action: A download has started for the given file.
     */
    public static final String BROADCAST_DOWNLOADING = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast action: A deletion has completed.
     */
    public static final String BROADCAST_DELETED = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.DELETED";
    /**
     * Broadcast action: A status-change has occurred.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Broadcast action: The audio-cache has been loaded from storage.
     */
    public static final String BROADCAST_LOADED = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.LOADED";
    /**
     * Broadcast action: The audio-cache has been saved to storage.
     */
    public static final String BROADCAST_SAVED = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.SAVED";
    /**
     * Broadcast action: An operation on the cache was cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast action: An error occurred.
     */
    public static final String BROADCAST_ERROR = "com.belbevex.nellakharismaalbum.AudioCache.broadcast.ERROR";
    /**
     * The name of the audio-cache file to be loaded or saved.
     */
    public static final String EXTRA_FILENAME = "com.belbevex.nellakharismaalbum.extra.FILENAME";
    /**
     * Optional PendingIntent to be sent after a download completes.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.belbevex.nellakharismaalbum.extra.AUTOPLAY_INTENT";
    /**
     * Whether the autoplay PendingIntent should be sent after a download completes.
     */
    public static final String EXTRA_AUTOPLAY = "com.belbevex.nellakharismaalbum.extra.AUTOPLAY";
    /**
     * Broadcast extras: The file the broadcast refers to.
     */
    public static final String EXTRA_FILE = "com.belbevex.nellakharismaalbum.extra.FILE";
    /**
     * Broadcast extras: The error message, if applicable.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.belbevex.nellakharismaalbum.extra.ERROR_MESSAGE";
    /**
     * Extras: The URI a file is downloaded from.
     */
    public static final String EXTRA_FROM_URI = "com.belbevex.nellakharismaalbum.extra.FROM_URI";
    /**
     * Extras: The local path a file is stored at.
     */
    public static final String EXTRA_TO_PATH = "com.belbevex.nellakharismaalbum.extra.TO_PATH";
    /**
     * Broadcast extras: The new status of an item.
     */
    public static final String EXTRA_STATUS = "com.belbevex.nellakharismaalbum.extra.STATUS";
    /**
     * One id serves both startForeground and the progress updates posted through notify, so
     * progress replaces the content of the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;
    /**
     * Preferences file holding the "notfound_<name>" flags that markNotFound writes and
     * mergeCacheFile reads.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Static, so its maps outlive any one service instance. It is created lazily by
     * registerCacheMap and stays null until the first registration, which is why getCacheMap
     * checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Raised by showDownloadNotification for each download handed to FileDownloader. It is lowered
     * when a download ends as downloaded, cancelled or failed, and is clamped at zero; reaching
     * zero triggers a save and stopForeground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download in flight. Each receiver resets it to null after removing the last URL,
     * and addPendingUrl recreates it on demand, so null and empty mean the same thing to isQueued.
     */
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that currentCache belongs to. The empty string means no file has been
     * chosen yet, and setCurrentFile then merges the existing map into the newly chosen file.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is running, or "" when none is. startSaving will not start a
     * second save under the same name. The saver receiver clears it when SAVED, CANCELLED or ERROR
     * arrives for that name.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is running, or "". loadFile will not start the same load twice,
     * and the loader receiver clears it when the load ends.
     */
    private String loadingFileName;
    /**
     * A file waiting to be loaded. The saver receiver starts it after any save outcome, and
     * loadFile clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Time of the most recent change, stamped by every status change and by each load or merge. It
     * is compared against lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save starts. On SAVED it is copied into lastSaveTime rather than the finish
     * time.
     */
    private long savingStartTime;
    /**
     * Optional listener that internalStatusListener calls after it has sent its broadcast.
     */
    private StatusListener externalStatusListener;
    /**
     * Given to every map this service creates or adopts. It turns each entry-deletion outcome into
     * BROADCAST_DELETED on success, or into BROADCAST_ERROR carrying the unable_to_delete_file
     * text with the path.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener = (filename, sourcePath, success) -> {
        if (success) {
            broadcastDeleted(filename, sourcePath);
        } else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, sourcePath));
        }
    };
    /**
     * Installed as the status listener of the current map. Each change marks the cache as changed,
     * broadcasts STATUS_CHANGE, and then notifies the external listener.
     */
    private StatusListener internalStatusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum constant's name; CacheItem.Status.valueOf turns that string back into
        // the constant.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        this.broadcastManager.sendBroadcast(intent);
        // The field is read once into a local, so the null check and the call use the same value.
        StatusListener listener = externalStatusListener;
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    };
    /**
     * Assigned in onCreate. Every broadcast of this class goes through it, so all of them stay
     * inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Field initializers run in textual order, so deleteListener is already assigned when this map
     * is built. Its status listener is attached later, in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Each call counts one more active download. Because every call passes the same id to
     * startForeground, repeated calls update the single notification.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(NOTIFICATION_ID_DOWNLOAD, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * A null or empty name is ignored. A null cache removes that name's entry; any other cache is
     * put, replacing an earlier map under the same name. For example, registerCacheMap("a", null)
     * on a fresh class creates the registry and then removes nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 &&
                cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Sets "notfound_<filename>" to true. apply() writes the flag in the background;
     * mergeCacheFile later reads it and skips that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is registered under that name before the
     * saver is started. savingFileName is set before the start, so a repeat call with the same
     * name does nothing until a result for that save arrives. savingStartTime records when this
     * snapshot began.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered for newFile, a fresh empty map (or, if merge is set, the current map)
     * is registered under that name and the file is loaded asynchronously. With a registered map,
     * its listeners are pointed at this service and, if merge is set, the previous current map's
     * entries are merged into it before it becomes current.
     */
    private void selectFile(String newFile, boolean merge) {
        AudioCacheMap cache = getCacheMap(newFile);
        if (cache == null) {
            // Without merge, the old map is dropped and the new file starts empty until its load
            // finishes. With merge, the old map's entries stay and that map is registered under
            // the new name.
            if (!merge) {
                currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            currentCache.statusListener = internalStatusListener;
            registerCacheMap(newFile, currentCache);
            // When LOADED arrives for newFile, the loader receiver calls this method again with
            // merge set. If the registry then holds a different map for the name, the map in use
            // is merged into it.
            loadFile(newFile);
        } else {
            // A registered map may have been built elsewhere, so both listeners are pointed at
            // this service before the map becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            if (merge) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set in both branches, so a LOADED broadcast for newFile matches currentFileName in the
        // loader receiver.
        currentFileName = newFile;
    }

    /**
     * Saves only when something changed since the last successful save. With no file selected,
     * startSaving ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a change at 1000 followed by a save that started at 1200 and succeeded leaves 1000
     * > 1200 false, so nothing is unsaved. A change at 1300 made while that save ran gives 1300 >
     * 1200, so the cache still counts as changed.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress updates and new downloads modify the same builder. The
     * channel id "audio_cache" matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder built around this instance is returned for each bind.
        return new LocalBinder<>(this);
    }

    /**
     * Creates the notification channel before any download can call startForeground, and registers
     * each of the four receivers once on the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with no lights, vibration or badge, and hidden on the lock screen,
            // so the download notification is quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map already; a fresh map replaces it only when
        // it is null or the shared AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache ==
                AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // From here on, every status change of the starting map marks the cache as changed and is
        // broadcast.
        currentCache.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader result actions that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving call is never blocked.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first loadFile call is never blocked.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Covers the AudioCacheUpdater results for downloads that were recorded into a cache
            // file other than the current one.
            IntentFilter filter = new IntentFilter("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach the service after its map is
        // released below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaving registers the map under its name before starting the saver, so the map stays
        // reachable through the registry after currentCache is set to null.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up, and SET_ITEM is accepted but does nothing here; the
        // other actions are dispatched below.
        String action = intent.getAction();
        if (!action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.START")) {
            if (action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.SAVE_CACHE")) {
                // An empty or missing name falls back to the current file; if there is none,
                // startSaving ignores the request.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || (filename.length() == 0)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                }
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed. For example,
                // lastChangeTime 500 and lastSaveTime 800 give no save.
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.belbevex.nellakharismaalbum.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.LOAD_CACHE")) {
                // Falls back to the current file when the extra is missing or empty, in the same
                // way as SAVE_CACHE.
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadFileName == null) || (loadFileName.length() == 0)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        loadFileName = currentFileName;
                    }
                }
                loadFile(loadFileName);
            } else if (!action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.DOWNLOAD")) {
                    // The OVERWRITE and AUTOPLAY extras default to false, and the autoplay
                    // PendingIntent may be absent.
                    queueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra("com.belbevex.nellakharismaalbum.extra.OVERWRITE", false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals("com.belbevex.nellakharismaalbum.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * ArraySet ignores duplicates, so a URL added both in queueDownload and again on DOWNLOADING
     * is held once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Always saves the current map, even under a name other than currentFileName; setCurrentFile
     * relies on this to save the old file before switching.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Ignores an empty name and a name whose load is already running. The loader is started as an
     * ordinary service. A queued name is cleared once started, so the saver receiver does not load
     * it a second time.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                loadingFileName = name;
                startService(intent);
                if (name.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    @Override
    public final void setItemProgress(String itemName, int progress) {
        // Does nothing once onDestroy has set currentCache to null; the same holds for the setters
        // below.
        if (currentCache != null) {
            currentCache.setProgress(itemName, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String itemName, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(itemName, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String itemName, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(itemName, status);
        }
    }

    /**
     * Carries the item's source URI and the local path it was stored at.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setItemSaved(String itemName, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(itemName, saved);
        }
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file still on disk,
     * or when a download was started. It returns false when there is no map, the URL is empty, or
     * NetworkChecker reports no connection. A cached entry whose file is missing falls through and
     * is downloaded again.
     */
    @Override
    public final boolean queueDownload(String referenceUrl, boolean overwrite, boolean autoPlay,
                                       PendingIntent autoplayIntent) {
        if (isQueued(referenceUrl)) {
            return true;
        }
        boolean result = false;
        if (currentCache != null) {
            if ((referenceUrl != null && referenceUrl.length() > 0)) {
                // overwrite only decides whether an existing cached file ends the call early.
                if (!overwrite && currentCache.contains(referenceUrl)) {
                    String cachedFile = currentCache.getFilePath(referenceUrl);
                    if (new File(cachedFile).exists()) {
                        // Marking the item READY counts as a change through the status listener,
                        // and the existing path is broadcast as ALREADY_IN_CACHE.
                        currentCache.setStatus(referenceUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache(referenceUrl, cachedFile);
                        return true;
                    }
                }
                if (NetworkChecker.isConnected()) {
                    currentCache.setStatus(referenceUrl, CacheItem.Status.QUEUED);
                    // The directory is created before the download starts; mkdirs returning false
                    // because the folder already exists does no harm.
                    File targetFolder = new File(currentCache.getDirectory());
                    targetFolder.mkdirs();
                    // The temp path is stored in the entry, while the downloader is given the
                    // entry's final file path as TO_PATH.
                    String targetPath = currentCache.getTempPath(referenceUrl);
                    currentCache.setTempPath(referenceUrl, targetPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, referenceUrl);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(referenceUrl));
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // The cache file name travels with the download, so FileDownloaderReceiver can
                    // tell whether the result belongs to the file that is current when it arrives.
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always sent OVERWRITE false, whatever the overwrite
                    // argument was.
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.OVERWRITE", false);
                    ArrayList<String> unaccepted = new ArrayList<>();
                    unaccepted.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.belbevex.nellakharismaalbum.extra.UNACCEPTABLE_MIME_TYPES",
                            unaccepted);
                    // activeDownloadCount goes up only for a download handed to FileDownloader.
                    showDownloadNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // The download is started only after the notification has put the service in
                    // the foreground.
                    startService(intent);
                    // Marked pending so that a repeat request returns true at the top instead of
                    // starting a second download.
                    addPendingUrl(referenceUrl);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" after onDestroy.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * The item key is sent in EXTRA_FROM_URI and the deleted file's path in EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure that carries an empty EXTRA_FILE and no message. It is used for save and
     * load failures, and for download errors that come without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Skips names flagged by markNotFound and the current file. Otherwise the loader is started
     * with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the result into the current map,
     * then deletes that file and flags it.
     */
    @Override
    public final void mergeCacheFile(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (!notFound) {
                if (!name.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, name);
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this carries both the item or file name and a readable message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setCurrentFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (currentCache != null) {
                if (!newFileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        registerCacheMap(currentFileName, currentCache);
                        saveCache(currentFileName);
                    }
                } else {
                    return;
                }
            }
            // Merge is set only when no file was selected before. Example: "" → "b" keeps the
            // items gathered so far in b's map, while "a" → "b" starts b from a fresh map unless b
            // is already registered.
            selectFile(newFileName, currentFileName == null || currentFileName.length() <= 0);
        }
    }

    /**
     * Returns false for a null URL or when nothing is pending.
     */
    final boolean isQueued(String referenceUrl) {
        return (pendingUrls != null && referenceUrl != null && pendingUrls.contains(referenceUrl));
    }

    @Override
    public final boolean download(String url) {
        // Shorthand with no overwrite, no autoplay and no autoplay intent.
        return queueDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending a CANCEL action to
     * FileDownloader. The item's status changes later, when the CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String referenceUrl) {
        if (currentCache != null) {
            if (referenceUrl != null && referenceUrl.length() > 0) {
                CacheItem.Status itemStatus = currentCache.getItemStatus(referenceUrl);
                if (itemStatus == CacheItem.Status.QUEUED
                        || itemStatus == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.belbevex.nellakharismaalbum.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, referenceUrl);
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.belbevex.nellakharismaalbum.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any entry the current map contains, even when its path is empty or its file
     * is already gone; it returns false while NetworkChecker reports no connection. The entry
     * itself is kept and marked READY and not saved.
     */
    @Override
    public final boolean deleteItem(String referenceUrl) {
        boolean result = false;
        if (currentCache != null) {
            if (referenceUrl != null && referenceUrl.length() > 0) {
                if (NetworkChecker.isConnected()) {
                    if (currentCache.contains(referenceUrl)) {
                        String path = currentCache.getFilePath(referenceUrl);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The map the item is in, kept for the reply: currentCache may be
                                // replaced, or null once the service is destroyed, by then.
                                AudioCacheMap cache = currentCache;
                                FileDeleteTask.DeleteCompletionListener completionListener
                                        = (boolean success) -> {
                                    if (success) {
                                        cache.setSaved(referenceUrl, false);
                                        cache.setStatus(referenceUrl, CacheItem.Status.READY);
                                        broadcastDeleted(referenceUrl, path);
                                    } else {
                                        broadcastErrorMessage(referenceUrl,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                };
                                // The file is removed in the background, and the listener reports
                                // the outcome.
                                new FileDeleteTask(completionListener).execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                currentCache.setSaved(referenceUrl, false);
                                currentCache.setStatus(referenceUrl, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String referenceUrl) {
        // Returns CacheItem.empty() rather than null after onDestroy.
        return (currentCache != null) ? currentCache.getItem(referenceUrl)
                : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String referenceUrl) {
        // Uses hasEntry, the same test the download receiver applies to results for other cache
        // files.
        return (currentCache != null) ? currentCache.hasEntry(referenceUrl) : false;
    }

    @Override
    public final boolean isItemStored(String referenceUrl) {
        // Uses contains, the same test queueDownload applies before trusting a cached file.
        return (currentCache != null) ? currentCache.contains(referenceUrl) : false;
    }

    @Override
    public final String getItemPath(String referenceUrl) {
        return (currentCache != null) ? currentCache.getFilePath(referenceUrl) : "";
    }

    @Override
    public final String getItemName(String referenceUrl) {
        return (currentCache != null) ? currentCache.getItemName(referenceUrl) : "";
    }

    /**
     * EXTRA_FILENAME carries the name of the cache file that was loaded or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILENAME names the cache file whose save or load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles saver results. Replies for any name other than savingFileName are ignored. Each
     * outcome clears savingFileName and then starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if ((name != null) && (name.equals(savingFileName))) {
                    // Only a successful save advances lastSaveTime, and only to when it started,
                    // so changes made while it ran stay unsaved. CANCELLED and ERROR below leave
                    // the cache marked as changed.
                    lastSaveTime = savingStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, name);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if ((name != null) && (name.equals(savingFileName))) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if ((name != null) && (name.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for ordinary loads and for merges requested by mergeCacheFile, which
     * are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedName = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadedName != null) && (loadedName.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.belbevex.nellakharismaalbum.extra.MERGE_AND_DELETE", false)) {
                        // Merge example: with current file "b" and merged file "a", a's map takes
                        // b's entries, becomes current and is registered as "b". File "a" is then
                        // deleted, flagged as not found and removed from the registry, so it is
                        // never merged again.
                        AudioCacheMap otherCache = getCacheMap(loadedName);
                        if (!loadedName.equals(currentFileName)) {
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = internalStatusListener;
                                if (otherCache != currentCache) {
                                    if (currentCache != null) {
                                        otherCache.mergeFrom(currentCache);
                                    }
                                }
                                currentCache = otherCache;
                                registerCacheMap(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File otherFile = getFileStreamPath(loadedName);
                                String otherPath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    // The result of deleting the merged file is ignored.
                                    FileDeleteTask.DeleteCompletionListener completionListener
                                            = (boolean success) -> {
                                    };
                                    new FileDeleteTask(completionListener)
                                            .execute(otherPath);
                                }
                                markNotFound(AudioCacheService.this, loadedName);
                                if (loadedName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(loadedName);
                                }
                                // Stamping a change makes the merged map count as unsaved, so it
                                // is later written under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedName);
                            }
                        }
                    } else {
                        // Loads of a file that is no longer current are ignored. selectFile adopts
                        // the map registered for the loaded file, merging the map in use into it
                        // if they differ.
                        if (loadedName.equals(currentFileName)) {
                            selectFile(loadedName, true);
                            if (loadedName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load that is in progress is reported as cancelled.
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file is flagged so that mergeCacheFile will not try it
                // again; for a normal load it is reported as an error.
                if (intent.getBooleanExtra(
                        "com.belbevex.nellakharismaalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge are not reported; only a failed normal load of the file
                // being loaded is.
                if (!intent.getBooleanExtra(
                        "com.belbevex.nellakharismaalbum.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to another cache file. KEY and PATH are the extras set when it was started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.KEY");
                if ((url != null && url.length() > 0)) {
                    String path = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // send() throws CanceledException when the PendingIntent can no longer
                            // be used; autoplay is then skipped.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending URL lowers the count. Example: with two downloads the count
                    // is 2; the first result leaves 1 and the notification stays, and the second
                    // reaches 0, saves and removes the notification.
                    if (isQueued(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String url = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled update releases the pending URL and the active-download count in
                    // the same way as a successful one, without a broadcast.
                    if (isQueued(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String url = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.KEY");
                if ((url != null && url.length() > 0)) {
                    // A failed update releases the pending URL and the active-download count in
                    // the same way, without an error broadcast.
                    if (isQueued(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is applied to the current map when it was queued
     * for the current cache file, or when the current map holds an entry for its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Names the cache file that was current when the download was queued.
            String downloadFileName = intent.getStringExtra(
                    "com.belbevex.nellakharismaalbum.extra.AUDIO_CACHE_FILENAME");
            boolean sameAsCurrentFile = (downloadFileName != null
                    && downloadFileName.equals(currentFileName));
            if ("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // The status change counts as a change to the map, and the URL is added to
                    // pendingUrls in case the download was not started through queueDownload.
                    if (sameAsCurrentFile || currentCache.hasEntry(url)) {
                        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(url);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, url);
                        broadcast.putExtra(EXTRA_TO_PATH, targetPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null) {
                    if (url.length() > 0) {
                        // The DOWNLOADED action is not part of the else-if chain below, so the
                        // block above can run first for the same broadcast.
                        if (sameAsCurrentFile || currentCache.hasEntry(url)) {
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            currentCache.setSaved(url, true);
                            currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                                PendingIntent autoplayIntent
                                        = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                            // Computed before the URL is removed from pendingUrls, because
                            // removing it would make isQueued return false.
                            boolean relevantToCurrentState =
                                    sameAsCurrentFile || isQueued(url);
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            broadcastDownloaded(url, path);
                            if (relevantToCurrentState) {
                                activeDownloadCount--;
                                if (activeDownloadCount <= 0) {
                                    activeDownloadCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // Can run after the block above too, when a download for another file also
                        // has an entry in the current map.
                        if (!sameAsCurrentFile) {
                            // The download belongs to another cache file: let the updater record it there.
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            if (downloadFileName != null && downloadFileName.length() > 0) {
                                if (url != null && url.length() > 0) {
                                    if (path != null && path.length() > 0) {
                                        Intent updaterIntent
                                                = new Intent(
                                                        "com.belbevex.nellakharismaalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheUpdater.class);
                                        // The downloader's extras, autoplay ones included, are
                                        // copied into the updater intent, and the file name, key
                                        // and path are then set explicitly.
                                        updaterIntent.putExtras(intent.getExtras());
                                        updaterIntent.putExtra(
                                                "com.belbevex.nellakharismaalbum.extra.AUDIO_CACHE_FILENAME",
                                                downloadFileName);
                                        updaterIntent.putExtra("com.belbevex.nellakharismaalbum.extra.KEY", url);
                                        updaterIntent.putExtra("com.belbevex.nellakharismaalbum.extra.PATH", path);
                                        ContextCompat.startForegroundService(AudioCacheService.this,
                                                updaterIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (sameAsCurrentFile || currentCache.hasEntry(url)) {
                        long progressBytes = intent.getLongExtra(
                                "com.belbevex.nellakharismaalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.belbevex.nellakharismaalbum.extra.TOTAL_BYTES", 0);
                        String outputPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fName = "";
                        if (outputPath != null) {
                            // Shows only the last path part, taking the last '/' or, failing that,
                            // the last '\\'. Example: "/data/audio/song.mp3" gives "song.mp3", and
                            // a path with neither separator is used whole.
                            int sepCharacterIndex = outputPath.lastIndexOf('/');
                            if (sepCharacterIndex < 0) {
                                sepCharacterIndex = outputPath.lastIndexOf('\\');
                            }
                            if (sepCharacterIndex >= 0) {
                                fName = outputPath.substring(sepCharacterIndex + 1);
                            } else {
                                fName = outputPath;
                            }
                        }
                        // The byte counts are cast to int for setProgress, and notify with the
                        // download id updates the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_ID_DOWNLOAD, notification);
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (sameAsCurrentFile || currentCache.hasEntry(url)) {
                        // The item is marked CANCELLED before the pending URL and the count are
                        // released.
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (sameAsCurrentFile || isQueued(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.belbevex.nellakharismaalbum.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (sameAsCurrentFile || currentCache.hasEntry(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is forwarded with the URL; otherwise the generic
                        // error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcast.putExtra(EXTRA_FILE, url);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // Releases the pending URL and the count in the same way as CANCELLED, so
                        // the last failed download also saves and leaves the foreground.
                        if (sameAsCurrentFile || isQueued(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
