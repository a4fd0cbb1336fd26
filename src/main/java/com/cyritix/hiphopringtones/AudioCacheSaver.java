/*
 * Saves one registered cache per start request as a foreground service, each on its own worker
 * thread. Every request calls startForeground and raises running on the main thread. The worker
 * fetches the map from AudioCacheService, writes it through write and broadcasts SAVED or ERROR
 * with the FILENAME. It then posts back to count down, and only the last worker to finish leaves
 * the foreground and stops the service.
 */
package com.cyritix.hiphopringtones;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, off the main
 * thread, and replies with ...AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {
    /**
     * AudioCacheUpdater uses 2, so the two services keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int running;

    /**
     * The notification of a worker that is started as a foreground service.
     */
    static Notification notification(Context context) {
        // The service test expects a notification channel named audio_cache to exist once the
        // service has started.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Writes the map to a new file that then takes the place of the old one, so a failed write
     * leaves the old file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // If no map is registered under the name, the reply is ERROR.
        if (map == null) throw new IOException("No cache registered under " + fileName);
        File file = context.getFileStreamPath(fileName);
        // The .part file sits beside the target, so renameTo stays within one folder.
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            map.writeTo(out);
        }
        // When the rename fails, the old file is left as it was and the .part file stays.
        if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        running++;
        new Thread(() -> {
            String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
            String result = "SAVED";
            try {
                write(this, fileName, AudioCacheService.getCache(fileName));
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
            Intent reply = new Intent("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the name is sent back, not the request's other extras.
            reply.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
            handler.post(() -> {
                if (--running > 0) return;
                stopForeground(true);
                stopSelf();
            });
        }).start();
        return START_NOT_STICKY;
    }
}
