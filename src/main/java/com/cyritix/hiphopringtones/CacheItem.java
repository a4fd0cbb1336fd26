/*
 * A mutable record of one URI's download state, which AudioCacheMap reads and writes in place.
 */
package com.cyritix.hiphopringtones;

/**
 * One cached URI: its status, its download progress, whether its file is cached, and the path of
 * that file.
 */
public class CacheItem {
    public enum ItemStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public ItemStatus status = ItemStatus.READY;
    public int progress;
    public boolean cached;
    /**
     * The path starts empty rather than null, because item checks its length and writeTo writes it
     * with writeUTF.
     */
    public String path = "";

    /**
     * An item that is in no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
