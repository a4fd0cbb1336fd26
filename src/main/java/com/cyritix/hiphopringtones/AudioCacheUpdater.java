/*
 * Each request runs as a foreground job on its own worker thread. The cache comes from
 * AudioCacheService or, failing that, from its file. The key is marked as downloaded, and the map
 * is written back through AudioCacheSaver.write. Counting and stopping work as in AudioCacheSaver,
 * whose notification this service also uses.
 */
package com.cyritix.hiphopringtones;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache it was started for, when that is not the cache in use:
 * KEY becomes cached at PATH in the cache AUDIO_CACHE_FILENAME, whose file is written again. It
 * replies with ...AudioCacheUpdater.broadcast.SAVED, carrying the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends Service {
    private static final String EXTRA = "com.cyritix.hiphopringtones.extra.";
    private static final int NOTIFICATION_ID = 2;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        running++;
        new Thread(() -> {
            String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            Intent reply = new Intent("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.SAVED");
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // read returns an empty map when no file exists, so a first update creates the
                // file. A map read here is written back but not registered.
                if (map == null) map = AudioCacheLoader.read(this, fileName);
                // setPath must come first because it adds the item, while setCached ignores a URI
                // that is absent.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setCached(key, true);
                // setStatus also tells the map's statusCallback, if there is one.
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                // The extras are copied only on success. An ERROR reply carries only KEY.
                reply.putExtras(intent);
            } catch (IOException | RuntimeException e) {
                reply.setAction("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.ERROR");
                reply.putExtra(EXTRA + "KEY", key);
            }
            reply.addCategory(Intent.CATEGORY_DEFAULT);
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
