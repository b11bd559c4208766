/*
 * Reads one file's ID3v1 tag on whatever thread runs it and reports once through its Listener:
 * onLoaded with artist, album and year, or onError with a code. cancel takes effect only after the
 * read, turning any result into error -2.
 */
package com.belbevex.nellakharismaalbum;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of a track's file, the 128 bytes that end it: "TAG", then title, artist and
 * album (30 bytes each), year (4) and comment (30). Run it off the main thread.
 */
final class TrackInfoRequest implements Runnable {
  interface Listener {
    void onLoaded(TrackInfo track);

    /** code: -1 the file can't be read, -2 the request was cancelled, -3 the file has no tag. */
    void onError(String message, int code);
  }

  private final String path;
  private final Listener listener;
  private volatile boolean cancelled;

  TrackInfoRequest(String path, Listener listener) {
    this.path = path;
    this.listener = listener;
  }

  void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    byte[] tag = new byte[128];
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      // A file shorter than 128 bytes is not read, so tag stays all zeros and the check below
      // reports -3.
      if (file.length() >= tag.length) {
        file.seek(file.length() - tag.length);
        file.readFully(tag);
      }
    } catch (IOException e) {
      listener.onError(path + ": " + e.getMessage(), -1);
      return;
    }
    // Checked only after the read, so a cancel during it still ends in -2 rather than a result.
    if (cancelled) {
      listener.onError(path + ": cancelled", -2);
    } else if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
      listener.onError(path + ": no ID3v1 tag", -3);
    } else {
      // Skips the title at offset 3: artist starts at 33, album at 63, year at 93.
      listener.onLoaded(new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4)));
    }
  }

  /** A field of the tag, up to its first zero byte, without its padding. */
  private static String text(byte[] tag, int offset, int length) {
    int end = offset;
    // Stops at the first zero byte within the field, and trim then drops space padding, so the
    // bytes of "Nella" followed by zeros give "Nella".
    while (end < offset + length && tag[end] != 0) {
      end++;
    }
    return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
  }
}
