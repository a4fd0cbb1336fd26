/*
 * Streams each download into a .part file and renames it over TO_PATH once it is complete.
 * onStartCommand counts the request on the main thread and runs download on a new thread. download
 * registers its connection so that onDestroy can disconnect it, and it reports through reply:
 * DOWNLOADING, throttled PROGRESS, then DOWNLOADED, ERROR or CANCELLED. The shared stopped flag
 * tells a failing worker whether it was cancelled.
 */
package com.cyritix.hiphopringtones;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, each request on a thread of its own, and replies
 * with ...FileDownloader.broadcast.* broadcasts that carry the request's extras. Stopping the
 * service cancels the downloads that are running.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.cyritix.hiphopringtones.extra.";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A concurrent set, because workers add and remove their connections while onDestroy iterates
     * over it.
     */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, because the workers read what onDestroy writes on the main thread.
     */
    private volatile boolean stopped;
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        running++;
        new Thread(() -> {
            download(intent);
            handler.post(() -> {
                // Once stopped is set, the service is already being destroyed, so workers that
                // finish later do not stop it again.
                if (--running == 0 && !stopped) stopSelf();
            });
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // Disconnecting makes the workers' blocked reads fail or end, which leads them to
        // CANCELLED.
        for (HttpURLConnection connection : connections) connection.disconnect();
        super.onDestroy();
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connections.add(connection);
            // stopped is checked after the add. If onDestroy ran before the add, it missed this
            // connection, but its flag is seen here.
            if (stopped) throw new IOException("stopped");
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes pass. A 404 throws with a message such as HTTP 404 Not Found, which
            // becomes the ERROR_MESSAGE.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // For example, audio/MPEG; charset=x gives audio/mpeg. Without a Content-Type header,
            // the type is empty.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);
            // The value is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            reply(request, "DOWNLOADING", 0, total, null);
            long done = 0, lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress at most ten times a second, so the notification keeps up.
                    if (System.currentTimeMillis() - lastProgress >= 100 || done == total) {
                        // done == total also forces a report on the final chunk, even inside the
                        // 100 ms window. With a total of -1, it never matches.
                        lastProgress = System.currentTimeMillis();
                        reply(request, "PROGRESS", done, total, null);
                    }
                }
            }
            // A disconnect can end the stream early, so a cancelled download is never renamed into
            // place.
            if (stopped) throw new IOException("stopped");
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
            reply(request, "DOWNLOADED", done, total, null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file. CANCELLED carries no message and zero counts.
            part.delete();
            if (stopped) reply(request, "CANCELLED", 0, 0, null);
            else reply(request, "ERROR", 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // The connection is removed first, so a later onDestroy does not disconnect a
                // connection that has finished.
                connections.remove(connection);
                connection.disconnect();
            }
        }
    }

    private void reply(Intent request, String name, long progress, long total, String error) {
        Intent intent = new Intent("com.cyritix.hiphopringtones.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply repeats the request's extras, so a receiver can match it to the FROM_URI and
        // TO_PATH it asked for.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        if (error != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
