/*
 * Keeps download state per URI and caps how many items it holds. Lookups use get, which never
 * adds. setStatus, setPath and setProgressAndStatus go through item, which adds an absent URI and
 * may drop the oldest item and delete its file. setCached and setProgress only change items that
 * are already present. Status changes go to statusCallback outside the lock.
 */
package com.cyritix.hiphopringtones;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URI, oldest first, held to the size given to the constructor. The loader, the
 * saver and the updater use it off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when the oldest item is dropped to keep the map to its size, and whether its file was
     * deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * Stands for no map: AudioCacheService never writes to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    StatusCallback statusCallback;
    private final int maxSize;
    /**
     * The map keeps insertion order, not access order. Reading or updating a URI never makes it
     * newer, so the first entry is always the oldest addition.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The item of the URI, or CacheItem.empty() for one that is absent.
     */
    public synchronized CacheItem get(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A fresh item is returned on each call, so changing the item returned for an absent URI
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        return get(fromUri).cached;
    }

    public synchronized String getPath(String fromUri) {
        return get(fromUri).path;
    }

    /**
     * The name part of the item's path.
     */
    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        if (items.containsKey(fromUri)) items.get(fromUri).cached = cached;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        if (items.containsKey(fromUri)) items.get(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        // The callback runs after the lock is released, so a slow callback does not hold up other
        // threads that use the map.
        if (statusCallback != null) statusCallback.onStatusChanged(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(fromUri).progress = progress;
        }
        setStatus(fromUri, status);
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * The folder of the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the last segment of the URI, behind the URI's hash so
     * that two URIs with the same last segment get two files.
     */
    public String createPath(String fromUri) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, .../my song.mp3 gives <hash>_my_song.mp3.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Carries a copy of each of other's items in, over an item of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null) return;
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock and then applied under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                // URIs that are new to this map are added at the end, which may drop this map's
                // oldest items.
                CacheItem item = item(entry.getKey());
                item.status = from.status;
                item.progress = from.progress;
                item.cached = from.cached;
                item.path = from.path;
            }
        }
    }

    /**
     * Writes each item's URI, path and cached flag.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The format is an int count, then for each item the URI and the path as modified UTF-8
        // and the flag as one byte. Status and progress are not saved, so a reloaded item is READY
        // with progress 0.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().path);
            data.writeBoolean(entry.getValue().cached);
        }
        data.flush();
    }

    /**
     * Adds the items that writeTo wrote.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            // Each item goes through item, so a repeated URI overwrites the earlier one and the
            // size cap applies. A count of zero or less reads nothing more.
            CacheItem item = item(data.readUTF());
            item.path = data.readUTF();
            item.cached = data.readBoolean();
        }
    }

    /**
     * The item of the URI, added if absent. An addition past the size drops the oldest item and
     * deletes its file.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item != null) return item;
        item = new CacheItem();
        items.put(fromUri, item);
        // The iterator is taken after the put and starts at the head, which is the oldest entry.
        // With maxSize 3 and items a, b, c, adding d makes the size 4 and removes a. With maxSize
        // 0, as for EMPTY, the new item itself is removed at once, so that map stays empty.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            // An item whose path is empty or whose file is gone is dropped without notice. The
            // callback is told only when a delete was attempted, and it gets that delete's result.
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null) deleteCallback.onDeleted(entry.getKey(), file.getPath(), deleted);
            }
        }
        return item;
    }
}
