/*
 * Operations that a client reaches through ServiceBinder from the bound AudioCacheService, each
 * one keyed by the URI that the item is downloaded from.
 */
package com.cyritix.hiphopringtones;

/**
 * What a bound client may ask of the audio cache: the state of its items, and a download.
 */
public interface AudioCacheApi {
    void setItemProgress(String fromUri, int progress);

    void setItemStatusWithProgress(String fromUri, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    /**
     * The service test expects a URI with no item to still return an item, and that item's status
     * is READY.
     */
    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean downloadDefault(String fromUri);

    boolean isFileCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
