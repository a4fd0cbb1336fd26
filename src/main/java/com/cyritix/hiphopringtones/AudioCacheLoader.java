/*
 * Loads a saved cache on its own worker thread for each start request and reports the outcome by
 * local broadcast. Each request raises running on the main thread. The worker reads the file
 * through read, registers the map and broadcasts the result with the request's extras. It then
 * posts back to the main thread to count down, and the service stops once no load is left.
 */
package com.cyritix.hiphopringtones;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, off the main thread, registers it
 * with AudioCacheService under that name and replies with ...AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR. The replies carry the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int running;

    /**
     * The cache saved in the file of that name, or a new, empty one where there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map has no delete callback. Items dropped for size while reading still lose their
        // files, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        running++;
        new Thread(() -> {
            String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
            String result = "LOADED";
            try {
                // A missing file is answered with FILE_NOT_FOUND and nothing is registered,
                // although read alone would return an empty map.
                if (!getFileStreamPath(fileName).exists()) result = "FILE_NOT_FOUND";
                else AudioCacheService.registerCache(fileName, read(this, fileName));
            } catch (IOException | RuntimeException e) {
                // A RuntimeException also becomes ERROR, so every request gets a reply.
                result = "ERROR";
            }
            Intent reply = new Intent("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
            // running is only changed on the main thread, so the service stops after the last
            // worker ends, not after the first.
            handler.post(() -> {
                if (--running == 0) stopSelf();
            });
        }).start();
        return START_NOT_STICKY;
    }
}
