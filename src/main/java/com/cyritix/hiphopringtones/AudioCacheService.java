/*
 * Keeps a cache of downloaded audio items keyed by source URI, tied to a named cache file, and
 * runs as a bound and started Android service. The download, save, load and update work is done by
 * other services that it starts by intent. Their local broadcasts come back to four inner
 * receivers, which update item status and re-broadcast this service's own AudioCache events.
 * Caches are shared by file name through a static registry. A load requested while a save is
 * running is queued until the saver replies. A foreground notification stays up while downloads
 * are counted as active, and when the count falls to zero the cache is saved if it changed after
 * the last save.
 */
package com.cyritix.hiphopringtones;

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

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from file name to cache, shared by every instance and read through getCache.
     * It is created lazily by the first registerCache, so getCache returns null before then.
     * ConcurrentHashMap rejects null values, which is why registerCache removes the entry instead
     * of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the active cacheMap belongs to; it stays empty until switchCache sets
     * it. download() tags each request with it, so FileDownloaderReceiver can tell whether a reply
     * belongs to the active cache (isForThisCache) or must go to the updater.
     */
    String currentFileName = "";
    /**
     * URIs whose download has been started or reported as running. It is set back to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock millis of the last item status change; hasChangedSince compares it with
     * lastSaveTime. Example: a change at 5000 and a save at 4000 means unsaved changes, so
     * saveIfChanged starts the saver.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name the loader is working on; an empty string means no load is running. startLoader drops a
     * repeat request for this same name.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to finish. It holds one name, so a later request
     * replaces an earlier queued one.
     */
    private String queuedFileName = "";
    /**
     * Name the saver is writing, or empty when idle. It is null until onCreate sets it to "", and
     * startLoader treats null the same as empty.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started under the foreground notification. showForegroundNotification
     * raises it and decrementActiveDownloads lowers it, resetting it to zero when it reaches zero
     * or below.
     */
    private int activeDownloadCount;
    /**
     * Turns an AudioCacheMap delete result into a DELETED broadcast on success, or an ERROR
     * broadcast carrying a localized message on failure. It is attached to every map this service
     * creates or adopts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, path, result) -> {
        if (result) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run before onCreate, so this map normally exists already there. onCreate
     * only replaces it when it is null or the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
    private StatusCallback externalListener;
    /**
     * Листнер, который вызывается из AudioCacheMap при изменении состояния кэш-файла.
     * Сам вызывает listener, указанный во внешней паре аудиокэш<->сервис
     */
    private StatusCallback statusCallback = (fromUri, status) -> {
        // Stamping the change time marks the cache as changed, so saveIfChanged, called from
        // decrementActiveDownloads and onDestroy, will write it.
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(fromUri, status);
        // Вызывается внешний слушатель, если он задан
        if (externalListener != null) {
            externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * ******************************************************************************
     * NOTIFICATIONS
     * ******************************************************************************
     */
    private void showForegroundNotification(Notification notification) {
        // The counter is raised before startForeground. Reusing one notification id means a second
        // download replaces the shown notification rather than adding one, while the counter
        // records how many replies must arrive before stopForeground. Example: two downloads give
        // count 2, and the notification stays until both reply.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ******************************************************************************
     * AUDIO CACHE UPDATER
     * ******************************************************************************
     */
    private void sendUpdaterIntent(String cacheFileName, String fromUri, String toPath, Intent sourceIntent) {
        // With any of the three values missing no updater is started, so no updater reply will
        // decrement the download counter for this URI.
        if (cacheFileName == null || cacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
            return;
        Intent intent = new Intent("com.cyritix.hiphopringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader reply's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first so
        // they travel to the updater. The three puts that follow override any keys with the same
        // names.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.cyritix.hiphopringtones.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.cyritix.hiphopringtones.extra.KEY", fromUri);
        intent.putExtra("com.cyritix.hiphopringtones.extra.PATH", toPath);
        // startForegroundService requires the started service to call startForeground soon after
        // on Android O and later; before O it behaves like startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Привязывает кэш к имени файла и помещает его в реестр.
     * Если кэш равен null, запись с этим именем удаляется из реестра.
     *
     * @param fileName имя файла, с которым ассоциируется кэш
     * @param cacheMap созданный ранее кэш
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so nothing is ever registered under an empty key.
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheMap != null) cacheRegistry.put(fileName, cacheMap);
        else cacheRegistry.remove(fileName);
    }

    /**
     * ******************************************************************************
     * SHARED PREFERENCES TO KEEP TRACK OF FILES THAT DO NOT EXIST
     * ******************************************************************************
     */
    static boolean wasNotFound(Context context, String fileName) {
        // Reads the flag markNotFound writes under the key "notfound_" plus the file name; an
        // empty name or a missing preferences object gives false.
        if (fileName.length() <= 0) return false;
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return sharedPref != null && sharedPref.getBoolean("notfound_" + fileName, false);
    }

    /**
     * ******************************************************************************
     * AUDIO CACHE SAVER
     * ******************************************************************************
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A second save of the name already being saved is skipped, so at most one saver runs per
        // name from this service.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first lets the saver look the map up by name through getCache, since only
        // the name travels in the intent.
        registerCache(fileName, cache);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
        // Set before the service is started, so any startLoader call from here on is queued. The
        // saver receiver clears it on SAVED, CANCELLED or ERROR for this name.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    public static AudioCacheMap getCache(String fileName) {
        return fileName == null || fileName.length() <= 0 || cacheRegistry == null ? null : cacheRegistry.get(fileName);
    }

    /**
     * ******************************************************************************
     * AUDIO CACHE LOADER
     * ******************************************************************************
     */
    final void startLoader(String fileName) {
        // A repeat request for the name already loading is dropped, so one reply answers it.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        // While a save runs, the load waits in queuedFileName until the saver replies.
        if (savingFileName != null && savingFileName.length() > 0) {
            queuedFileName = fileName;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
        // The loader receiver accepts CANCELLED, FILE_NOT_FOUND and plain ERROR replies only for
        // this name.
        loadingFileName = fileName;
        startService(intent);
        // Clearing the queue when it held this same name keeps the saver receiver from starting
        // the same load a second time.
        if (fileName.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * Records in private shared preferences that the loader reported this cache file as missing,
     * or that its contents were merged and the file deleted. apply() writes asynchronously and
     * reports no failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Handles a MERGE_AND_DELETE load. It adopts the map registered under fileName, merges the
     * active map into it, and makes it the active map under currentFileName. It then deletes the
     * source file, marks it as not found and drops it from the registry. Returns false, changing
     * nothing, when the name is the current one or no map is registered for it.
     */
    private boolean mergeCache(String fileName) {
        // Refusing the current name prevents merging the active cache into itself and then
        // deleting its own file.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap != null) {
            // Rewiring both callbacks makes status changes and deletes in the adopted map reach
            // this service's broadcasts.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;
            // The loaded map receives the entries of the in-memory map; the merge is skipped when
            // both are the same object.
            if (cacheMap != this.cacheMap && this.cacheMap != null) cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
            // Registering the merged map under the current name means the next save writes the
            // combined data to the current file, not to the merged source.
            registerCache(currentFileName, this.cacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory.
            File newFile = getFileStreamPath(fileName);
            String absolutePath = newFile.getAbsolutePath();
            if (newFile.exists()) {
                // The delete result is ignored by the empty callback. Any later load of this name
                // is answered by the not-found mark and the registry removal that follow.
                FileDeleter fileDeleter = new FileDeleter(deleted -> {});
                fileDeleter.execute(absolutePath);
            }
            markNotFound(this, fileName);
            if (cacheRegistry != null) cacheRegistry.remove(fileName);
            return true;
        }
        return false;
    }

    /**
     * Saves under currentFileName only when a status change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSince()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the active map under whatever name is given, with no change check. startSaver also
     * registers the map under that name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * With no map registered for the name, it creates and registers an empty one and starts the
     * loader; the LOADED reply later calls this again with saveChanges true. With a map already
     * registered, it adopts that map and, if saveChanges is set, merges the current entries into
     * it. Example: switchCache("b", true) with "b" registered makes b's map active with the old
     * entries merged in.
     */
    final void switchCache(String newFileName, boolean saveChanges) {
        AudioCacheMap newCacheMap = AudioCacheService.getCache(newFileName);
        if (newCacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            this.cacheMap.statusCallback = statusCallback;
            registerCache(newFileName, this.cacheMap);
            startLoader(newFileName);
        } else {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusCallback = statusCallback;
            if (saveChanges && this.cacheMap != null && newCacheMap != this.cacheMap) newCacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = newCacheMap;
        }
        // Set last. The loader's LOADED reply is accepted only when its name equals
        // currentFileName, which by then holds the new name.
        this.currentFileName = newFileName;
    }

    /**
     * These item setters write into whichever map is active. After onDestroy cacheMap is null and
     * they do nothing.
     */
    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public void setItemStatusWithProgress(String fromUri, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so it reaches receivers
     * inside this app process only. Each one carries CATEGORY_DEFAULT, matching the category the
     * filters here add.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.hiphopringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(String fromUri, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum is sent as its constant name string.
        intent.putExtra("com.cyritix.hiphopringtones.extra.STATUS", status.name());
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE extra and no ERROR_MESSAGE, so
     * receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.hiphopringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the item is cached and its file exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.hiphopringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSince() {
        // Equal timestamps count as unchanged, as do both being zero before any change or save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Text and progress set for one build stay on the builder for later
     * builds unless set again. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Setting the set back to null when it empties keeps isDownloading's null check as the fast
     * path.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads == null) return;
        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }

    /**
     * Each download reply that was counted lowers the counter. Only when it reaches zero is the
     * cache saved if changed and the notification removed, with stopForeground(true). Example:
     * count 2; the first reply leaves 1 and returns; the second reaches 0, saves and stops the
     * foreground state.
     */
    private void decrementActiveDownloads() {
        activeDownloadCount--;
        if (activeDownloadCount > 0) return;
        activeDownloadCount = 0;
        saveIfChanged();
        stopForeground(true);
    }

    /**
     * Returns the part after the last '/', or after the last '\' if there is no '/'. Example:
     * "a/b/c.mp3" gives "c.mp3". A path with no separator is returned unchanged, and null gives
     * "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) index = path.lastIndexOf('\\');
        if (index >= 0) path = path.substring(index + 1);
        return path;
    }

    private void trackDownload(String fromUri) {
        // ArraySet ignores duplicates, so tracking a URI from both download() and the DOWNLOADING
        // reply leaves one entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel on Android O and later, then makes sure a map exists and
     * registers one receiver per helper service. The null checks keep each receiver registered
     * once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, shows no badge, lights or vibration, and
            // has low importance, so download progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaced when null or the EMPTY sentinel, so the status callback below is never attached
        // to the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        cacheMap.statusCallback = statusCallback;
        if (downloaderReceiver == null) {//Downloader
            IntentFilter intentFilter = new IntentFilter("com.cyritix.hiphopringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyritix.hiphopringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyritix.hiphopringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyritix.hiphopringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.hiphopringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) { //Saver
            IntentFilter intentFilter = new IntentFilter("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Set to "" here so startSaver and startLoader compare against an empty string rather
            // than null.
            savingFileName = "";
        }
        if (loaderReceiver == null) { //Loader
            IntentFilter intentFilter = new IntentFilter("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) { //Updater
            IntentFilter intentFilter = new IntentFilter("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no helper reply touches the map during teardown.
     * saveIfChanged then starts a saver, and startSaver registers the map so the saver can still
     * fetch it by name. Last, both callbacks are detached because the map can stay in the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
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
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * no name is given. SET_ITEM and START do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.START")) {
            // ничего не требуется
        } else if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // Example: without ONLY_IF_CHANGED the save always starts; with it set to true and
            // lastChangeTime not after lastSaveTime, no save starts.
            if (!intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.ONLY_IF_CHANGED", false) || hasChangedSince()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.DOWNLOAD")) {
            // Its boolean result is discarded here. Callers that start the service learn the
            // outcome only from the broadcasts.
            download(intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cyritix.hiphopringtones.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients unbound.
        return true;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file present,
     * or a download was started. Returns false when there is no map, the URI is empty, or no
     * network is available. A started download marks the item QUEUED, gives it a path in the cache
     * directory, raises the foreground counter and tracks the URI.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        // A cached item whose file still exists is marked READY and reported as ALREADY_IN_CACHE
        // without using the network. If the file is gone, the code falls through and downloads
        // again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // The network check comes after the cache check, so cached items are still served offline.
        if (!NetworkUtils.isAvailable()) return false;
        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
        File cacheDir = new File(cacheMap.getDirectory());
        // The mkdirs result is not checked; a directory that already exists is fine.
        cacheDir.mkdirs();
        String path = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cyritix.hiphopringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.hiphopringtones.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.cyritix.hiphopringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY", autoplay);
        // Tags the download with the active cache's name. If the cache is switched before the
        // reply, the reply goes to AudioCacheUpdater instead of updating the active map.
        intent.putExtra("com.cyritix.hiphopringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.cyritix.hiphopringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is told not to overwrite whatever the overwrite argument was; that
        // argument only decides whether the cache check above runs.
        intent.putExtra("com.cyritix.hiphopringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.cyritix.hiphopringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The notification is shown only here, where a download starts, so each call is matched by
        // the downloader's DOWNLOADED, CANCELLED or ERROR reply.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        trackDownload(fromUri);
        return true;
    }

    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns false when the URI is not cached. Otherwise it returns true at once, before the
     * asynchronous delete finishes; success or failure is reported later by a DELETED or ERROR
     * broadcast. A missing file just clears the flags with no broadcast, and an empty path changes
     * nothing.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !cacheMap.isCached(fromUri))
            return false;
        final String filePath = cacheMap.getPath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File f = new File(filePath);
            if (f.exists()) {
                // On success the cached flag is cleared and the status reset to READY before
                // DELETED is broadcast, so listeners that react to it see the updated item.
                FileDeleter fileDeleter = new FileDeleter(result -> {
                    if (result) {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                fileDeleter.execute(filePath);
            } else {
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
            }
        }
        return true;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // CacheItem.empty() is returned instead of null when no map is active.
        return cacheMap != null ? cacheMap.get(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    @Override
    public boolean downloadDefault(String fromUri) {
        // Download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) cacheMap.setCached(fromUri, flag);
    }

    @Override
    public boolean isFileCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    @Override
    public String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    @Override
    public String getItemFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Matches saver replies against savingFileName and ignores replies for any other name. Each of
     * SAVED, CANCELLED and ERROR clears savingFileName and then starts the queued load, if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasChangedSince false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cyritix.hiphopringtones.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // savingFileName was cleared just above, so startLoader now starts the
                        // load instead of queuing it again.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds that file into the active cache. A plain LOADED is
     * accepted only for the current file name, and switchCache then picks up the map registered
     * under it. Other plain replies count only when they match loadingFileName; merge-mode ERROR
     * replies are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            // Stamping a change makes the merged data count as unsaved, so it is
                            // written under the current name at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // The map registered under the name is adopted, and the in-memory entries
                        // are merged into it when it is a different object.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // A merge-mode LOADED leaves loadingFileName as it was; only this branch
                        // clears it.
                        loadingFileName = "";
                    }
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.MERGE_AND_DELETE", false)) {
                    // In merge mode a missing file is recorded through markNotFound and no error
                    // is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FILENAME");
                if (!intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * isForThisCache is true when the reply is tagged with currentFileName. A reply tagged for
     * another cache still updates the active map when its URI is in that map. The actions are
     * checked in separate ifs, and DOWNLOADED returns right after its branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forFileName = intent.getStringExtra("com.cyritix.hiphopringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isForThisCache = forFileName != null && forFileName.equals(currentFileName);
            if ("com.cyritix.hiphopringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isForThisCache && !cacheMap.contains(fromUri)))
                    return;
                String path = intent.getStringExtra("com.cyritix.hiphopringtones.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                // Tracking here means later DOWNLOADED, CANCELLED or ERROR replies for this URI
                // pass the isDownloading check; ArraySet keeps a single entry.
                trackDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.cyritix.hiphopringtones.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.cyritix.hiphopringtones.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.cyritix.hiphopringtones.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.cyritix.hiphopringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                boolean wasDownloading = false;
                if (isForThisCache || cacheMap.contains(fromUri)) {
                    String path = intent.getStringExtra("com.cyritix.hiphopringtones.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    // The autoplay PendingIntent is fired once the item is marked DOWNLOADED; a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Computed before removePendingDownload, because removing the URI would make
                    // isDownloading false and skip the decrement.
                    wasDownloading = isForThisCache || isDownloading(fromUri);
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, path);
                    // Decrementing only for a counted download keeps stray replies from lowering
                    // the counter. Example: a reply tagged for another cache whose URI sits in the
                    // active map but is untracked changes statuses and does not decrement.
                    if (wasDownloading) decrementActiveDownloads();
                }
                // A reply tagged for another cache is handed to the updater to record in that
                // cache file, even when the active map was updated above. The updater's SAVED
                // reply then finds the URI untracked and only broadcasts DOWNLOADED.
                if (!isForThisCache) {
                    String path = intent.getStringExtra("com.cyritix.hiphopringtones.extra.TO_PATH");
                    sendUpdaterIntent(forFileName, fromUri, path, intent);
                }
                return;
            }
            if ("com.cyritix.hiphopringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isForThisCache && !cacheMap.contains(fromUri)))
                    return;
                // The longs are cast to int for setProgress. The notification is updated in place
                // under the same id, without changing the download counter.
                long progress = intent.getLongExtra("com.cyritix.hiphopringtones.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cyritix.hiphopringtones.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.cyritix.hiphopringtones.extra.TO_PATH");
                String fileName = path != null ? getFileNameFromPath(path) : "";
                Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.cyritix.hiphopringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isForThisCache && !cacheMap.contains(fromUri)))
                    return;
                // The status is set to CANCELLED for any accepted reply, but the counter drops
                // only when the download was tagged for this cache or tracked.
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                if (isForThisCache || isDownloading(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
            if ("com.cyritix.hiphopringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isForThisCache && !cacheMap.contains(fromUri)))
                    return;
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                String err = intent.getStringExtra("com.cyritix.hiphopringtones.extra.ERROR_MESSAGE");
                // The downloader's message is forwarded when one is given; otherwise the generic
                // ERROR broadcast is sent.
                if (err != null && err.length() > 0) {
                    broadcastErrorMessage(fromUri, err);
                } else broadcastError();
                if (isForThisCache || isDownloading(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Handles updater replies, which carry the URI as KEY and the path as PATH. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED. All three actions untrack the URI and lower the
     * counter when it is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String path = intent.getStringExtra("com.cyritix.hiphopringtones.extra.PATH");
                if (intent.getBooleanExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.hiphopringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // The URI is untracked and DOWNLOADED is broadcast before the counter is lowered,
                // so listeners see the download finish before a possible final save and removal of
                // the notification.
                if (isDownloading(fromUri)) {
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, path);
                    decrementActiveDownloads();
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast of their own; they only
                // release a tracked download from the counter.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            } else if ("com.cyritix.hiphopringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.hiphopringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }
}
