/*
 * Runs HTTP downloads for AudioCacheService on the IntentService worker thread, one queued request
 * at a time, and reports each stage as a local broadcast that echoes the request's extras. A
 * CANCEL is handled in two places. onStartCommand, on the main thread, records its time for the
 * key at once. onHandleIntent checks that record before connecting, before every buffer and after
 * the copy, so a running download stops within one buffer.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells AudioCacheService how
 * it goes with local broadcasts that carry the request's extras. A CANCEL is taken on arrival and
 * stops the downloads of its key that were requested before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.alan_walker.best_song.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.example.alan_walker.best_song.FileDownloader.broadcast.";
    static final String EXTRA = "com.example.alan_walker.best_song.extra.";

    /** The time of the last CANCEL for each key. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends a local broadcast with the action and all of the request's extras.
     */
    static void answer(Context context, String action, Intent request) {
        // A new Intent carries only the action. The extras are copied from the request, so each
        // answer carries whatever the request holds at that moment, such as TOTAL_BYTES and
        // PROGRESS_BYTES once they are added.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while a download may be busy on the worker thread, so the
        // time is seen at once. A CANCEL without TIMESTAMP counts from its arrival. A later CANCEL
        // for the same key replaces the earlier time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        // The CANCEL is still queued, so the service stops only once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request is cancelled when a CANCEL for its key is at or after its own TIMESTAMP. A
        // request without one defaults to 0, so any CANCEL for its key stops it. Example: a
        // request at 1000 and a CANCEL at 1500 give 1500 >= 1000, so it is cancelled; a request at
        // 2000 then runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a request cancelled while it waited in the queue opens
            // no connection.
            if (isCancelled(request)) {
                answer(this, BROADCAST + "CANCELLED", request);
                return;
            }
            connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg". With
            // no Content-Type, the empty string is compared.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);

            answer(this, BROADCAST + "DOWNLOADING", request);
            // getContentLength gives -1 when the length is unknown. The DOWNLOADING answer above
            // goes out before this extra is added.
            request.putExtra(EXTRA + "TOTAL_BYTES", (long)connection.getContentLength());
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                // The cancel check comes before each read, so a cancel takes effect between 16 KiB
                // buffers. A PROGRESS broadcast follows every buffer written.
                while (!isCancelled(request) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    request.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                    answer(this, BROADCAST + "PROGRESS", request);
                }
            }
            // Checked after the streams are closed. A cancel that arrives after the last read
            // still deletes the whole file.
            if (isCancelled(request)) {
                file.delete();
                answer(this, BROADCAST + "CANCELLED", request);
            } else {
                answer(this, BROADCAST + "DOWNLOADED", request);
            }
        } catch (IOException e) {
            file.delete();
            request.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            answer(this, BROADCAST + "ERROR", request);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
