/*
 * Set as an AudioCacheMap's statusCallback. setStatus calls it outside the map's lock.
 */
package com.cyritix.hiphopringtones;

/**
 * Told of every status change of a cache item.
 */
public interface StatusCallback {
    void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
}
