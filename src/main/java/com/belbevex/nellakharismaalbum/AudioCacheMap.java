/*
 * Tracks the download state of cached audio per reference URL as a least-recently-used map,
 * deletes a stored file when its entry is pushed out, and saves or loads that state as JSON. Every
 * method that touches items holds the map's lock. Because entry creates items on demand, any
 * setter can add an entry and cause an eviction. writeTo writes entries eldest first and readFrom
 * inserts them in file order, so recency survives a save and load.
 */
package com.belbevex.nellakharismaalbum;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files by reference URL, at most capacity of them: the least recently used
 * entry is pushed out first, and its stored file deleted. A cache file holds one JSON object:
 * directory (the folder of the audio files) and items, an array of objects with url, tempPath,
 * status (a CacheItem.Status name), progress and saved (whether the file is stored).
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onEntryDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity zero each insert is evicted at once, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile EntryDeleteListener deleteListener;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryDeleteListener deleteListener) {
        this(capacity, deleteListener, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath());
    }

    private AudioCacheMap(int capacity, EntryDeleteListener deleteListener, String directory) {
        this.deleteListener = deleteListener;
        this.directory = directory;
        // Access order makes get move an entry to the end, which leaves the least recently used
        // entry at the head; containsKey does not count as use. With capacity 2: put a, put b, get
        // a, put c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside whichever locked call made the put; only a stored file is deleted
                // and reported, along with whether the delete worked.
                if (eldest.getValue().saved) {
                    String path = getFilePath(eldest.getKey());
                    boolean success = new File(path).delete();
                    EntryDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onEntryDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** Its file is stored. */
    public synchronized boolean contains(String url) {
        CacheItem item = items.get(url);
        return item != null && item.saved;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /**
     * Callers hold the lock, except readFrom, whose map no other thread can see yet.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url, getItemName(url));
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        entry(url).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * Progress is stored before setStatus notifies, so a listener that reads the item sees the new
     * value.
     */
    public synchronized void setProgressStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setSaved(String url, boolean saved) {
        entry(url).saved = saved;
    }

    public synchronized void setTempPath(String url, String path) {
        entry(url).tempPath = path;
    }

    /**
     * Returns the stored item itself; an unknown URL gets a new empty item on each call and is not
     * added.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getItemStatus(String url) {
        return getItem(url).status;
    }

    /** The file name of the URL's audio: its last path segment, or its hash where it has none. */
    public String getItemName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return (name != null ? name : Integer.toHexString(url.hashCode()))
                .replaceAll("[^\\w.-]", "_");
    }

    public String getFilePath(String url) {
        return new File(directory, getItemName(url)).getPath();
    }

    /** Where FileDownloader writes until the download is whole. */
    public String getTempPath(String url) {
        return getFilePath(url) + ".tmp";
    }

    public String getDirectory() {
        return directory;
    }

    /** Takes the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this one is taken,
        // so both locks are never held at once. Merged items are shared objects, and adding them
        // can evict entries.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.url)) {
                    items.put(item.url, item);
                }
            }
        }
    }

    void writeTo(File file) throws IOException {
        // AtomicFile replaces the old file only in finishWrite, and failWrite discards the partial
        // one, so a failed save leaves the previous file whole. JSON errors are rethrown as
        // IOException.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            JSONArray entries = new JSONArray();
            // The lock covers only the snapshot of the items; the file is written after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    entries.put(new JSONObject().put("url", item.url).put("tempPath", item.tempPath)
                            .put("status", item.status.name()).put("progress", item.progress)
                            .put("saved", item.saved));
                }
            }
            out.write(new JSONObject().put("directory", directory).put("items", entries)
                    .toString(2).getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (JSONException | IOException e) {
            atomicFile.failWrite(out);
            throw new IOException(e);
        }
    }

    /** Throws FileNotFoundException for a missing file, IOException for one that holds no map. */
    static AudioCacheMap readFrom(File file) throws IOException {
        String text = new String(new AtomicFile(file).readFully(), "UTF-8");
        try {
            JSONObject json = new JSONObject(text);
            // The map gets the default capacity and no delete listener; entries beyond that
            // capacity are evicted as they are read, and their files are deleted if stored.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null,
                    json.getString("directory"));
            JSONArray entries = json.getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.entry(entry.getString("url"));
                // Only url and a valid status name are required. A missing tempPath, progress or
                // saved reads as empty, 0 or false, and an unknown status name fails the read.
                item.tempPath = entry.optString("tempPath");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.optInt("progress");
                item.saved = entry.optBoolean("saved");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
