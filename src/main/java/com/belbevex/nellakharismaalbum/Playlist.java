/*
 * Holds an album's details and tracks as an immutable value, built through PlaylistExpander and
 * read from or written to a JSON file by PlaylistLoader. Both helpers extend Job, whose volatile
 * started and finished flags let another thread poll their progress while the work runs on a
 * worker thread. A load reads the file, fills an expander and builds the Playlist. A save needs a
 * loader made with a Playlist and writes it back with a fresh timestamp.
 */
package com.belbevex.nellakharismaalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's playlist: its details and its tracks. A playlist file, in the app's private files,
 * holds one JSON object: timestamp (the time it was saved, in milliseconds), id, name,
 * description, category, author, imageUrl, copyright, and tracks, an array of objects with path,
 * title, description and type.
 */
public class Playlist {
  public final String id;
  public final String name;
  public final String description;
  public final String category;
  public final String author;
  public final String imageUrl;
  public final String copyright;
  public final List<AudioItem> tracks;

  /**
   * Copies the expander's track list into an unmodifiable one, so tracks added to the expander
   * afterwards never reach a built Playlist.
   */
  private Playlist(PlaylistExpander expander) {
    id = expander.id;
    name = expander.name;
    description = expander.description;
    category = expander.category;
    author = expander.author;
    imageUrl = expander.imageUrl;
    copyright = expander.copyright;
    tracks = Collections.unmodifiableList(new ArrayList<>(expander.tracks));
  }

  /** A piece of work that is made, then run once on a worker thread. */
  abstract static class Job {
    /**
     * Volatile so a thread polling isPending or isRunning sees the worker's writes; started is set
     * as work begins and finished as it ends, whatever the outcome.
     */
    volatile boolean started;
    volatile boolean finished;

    public boolean isPending() {
      return !started;
    }

    public boolean isRunning() {
      return started && !finished;
    }
  }

  /** Reads a playlist file, stopping between tracks once cancelled, or writes one whole. */
  static final class PlaylistLoader extends Job {
    enum CancelState { NOT_CANCELLED, CANCELLED }

    /**
     * Read by load before each track; volatile so a change from another thread is seen at the next
     * track.
     */
    volatile CancelState cancelState = CancelState.NOT_CANCELLED;
    /** When the file was saved. */
    long timestamp;
    private Playlist playlist;
    private boolean failed;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for one that can't be read;
     * a file that holds no playlist makes isFailed() true.
     */
    void load(Context context, String fileName) throws IOException {
      // Set before any I/O, so isPending turns false even when opening the file throws.
      started = true;
      try (InputStream in = context.openFileInput(fileName)) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Collects the whole file until read returns -1 at the end of the stream, then parses it
        // in one go.
        for (int count; (count = in.read(buffer)) > 0; ) {
          text.write(buffer, 0, count);
        }
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        // The tracks array, id and name are required: getJSONArray and getString throw
        // JSONException when a key is missing, which sets failed. The other details use optString
        // and become empty strings.
        JSONArray tracks = json.getJSONArray("tracks");
        PlaylistExpander expander = new PlaylistExpander(json.getString("id"),
            json.getString("name"));
        expander.description = json.optString("description");
        expander.category = json.optString("category");
        expander.author = json.optString("author");
        expander.imageUrl = json.optString("imageUrl");
        expander.copyright = json.optString("copyright");
        for (int i = 0; i < tracks.length(); i++) {
          // A cancel leaves playlist and timestamp as they were (null and zero for a loader made
          // without a playlist) with failed still false; finally still marks the job finished.
          if (isCancelled()) {
            return;
          }
          JSONObject track = tracks.getJSONObject(i);
          expander.tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
              track.optString("description"), track.optString("type")));
        }
        // Read only after every track, so the timestamp is set only when a load completes.
        timestamp = json.getLong("timestamp");
        playlist = expander.build();
      } catch (JSONException e) {
        failed = true;
      } finally {
        finished = true;
      }
    }

    /**
     * Needs a loader made with a Playlist; the no-argument one has none to write.
     */
    void save(Context context, String fileName) throws IOException {
      started = true;
      try {
        JSONArray tracks = new JSONArray();
        for (AudioItem track : playlist.tracks) {
          tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
              .put("description", track.description).put("type", track.type));
        }
        timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
            .put("name", playlist.name).put("description", playlist.description)
            .put("category", playlist.category).put("author", playlist.author)
            .put("imageUrl", playlist.imageUrl).put("copyright", playlist.copyright)
            .put("tracks", tracks);
        // The file is opened only after the whole JSON is built, so a JSONException leaves an
        // existing file untouched; MODE_PRIVATE replaces its contents.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          out.write(json.toString(2).getBytes("UTF-8"));
        }
      } catch (JSONException e) {
        // Wrapped so callers handle a single IOException type.
        throw new IOException(e);
      } finally {
        finished = true;
      }
    }

    /**
     * Returns null after a failed or cancelled load on a loader made without a playlist, or before
     * any load.
     */
    Playlist toPlaylist(Context context) {
      return playlist;
    }

    boolean isFailed() {
      return failed;
    }

    boolean isCancelled() {
      return cancelState == CancelState.CANCELLED;
    }
  }

  /** Builds a playlist from its details and tracks given as parallel arrays. */
  static final class PlaylistExpander extends Job {
    private final String id;
    private final String name;
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    public String copyright;
    private final List<AudioItem> tracks = new ArrayList<>();
    private volatile boolean cancelled;

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds one track for each entry of files, until cancelled. */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // Each call appends to the tracks already added and returns this for chaining. Titles,
      // descriptions and types must each be at least as long as files, or an
      // ArrayIndexOutOfBoundsException is thrown. A cancel keeps the tracks added before it.
      started = true;
      for (int i = 0; i < files.length && !cancelled; i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
      }
      return this;
    }

    Playlist build() {
      // May be called at any time; it marks the job finished and copies the tracks so far, e.g.
      // two of three files if cancelled after the second.
      finished = true;
      return new Playlist(this);
    }

    void cancel() {
      cancelled = true;
    }

    boolean isCancelled() {
      return cancelled;
    }
  }
}
