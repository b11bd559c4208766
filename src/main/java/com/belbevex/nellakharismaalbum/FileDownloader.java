/*
 * Streams one HTTP download per queued intent on the IntentService worker thread. Each step is
 * announced by a local broadcast whose action is BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, and which carries every extra of the request. Cancels are recorded on the
 * main thread in cancelledUris and polled by the copy loop between reads. Each one is dropped when
 * the cancel intent itself reaches the queue.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through the file TO_PATH + ".tmp" until the download
 * is whole, and reports each step by local broadcasts that carry the request's extras. CANCEL
 * with FROM_URI stops that download at once.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.belbevex.nellakharismaalbum.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.belbevex.nellakharismaalbum.FileDownloader.broadcast.";
    static final String EXTRA = "com.belbevex.nellakharismaalbum.extra.";

    /** Set on the main thread in onStartCommand and read on the worker thread. */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread: onHandleIntent only gets the cancel once the running
        // download is over.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel stops the running download and any queued before it for that URL; a later
            // request for the same URL runs normally, because the cancel intent clears the entry
            // first.
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before the cancel has been handled by now.
            cancelledUris.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temp = new File(target.getPath() + ".tmp");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 fails; a 404, for example, becomes an ERROR whose message
            // holds the URL, the code and the response message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked after each read, so a cancel takes effect within one buffer and the
                    // chunk just read is dropped.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Each chunk of up to 8192 bytes sends a PROGRESS broadcast that copies the
                    // request and adds the running byte count.
                    broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // Checked again after the streams close, so a cancel that arrives after the last read
            // still deletes the temp file instead of moving it.
            if (cancelledUris.contains(fromUri)) {
                temp.delete();
                broadcast(intent, "CANCELLED");
            } else if (temp.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // Covers connection, type, copy and rename failures alike: the temp file is removed
            // and the exception message travels as EXTRA_ERROR_MESSAGE.
            temp.delete();
            broadcast(new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                    e.getMessage()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
