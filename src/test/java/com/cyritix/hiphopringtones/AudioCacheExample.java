/*
 * Drives AudioCacheService end to end through Host, with print on. It sends the DOWNLOAD requests
 * first, then a SAVE_CACHE once every item has left QUEUED and DOWNLOADING, so finished, cancelled
 * and failed downloads all count as done.
 */
package com.cyritix.hiphopringtones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The example, which the default `mvn test` leaves out: it starts AudioCacheService, downloads each
 * URI of the system property uris (comma-separated), then saves the cache under the name in the
 * system property cache, printing each broadcast of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() throws InterruptedException {
        Host host = new Host();
        host.print = true;
        List<String> uris = Arrays.asList(System.getProperty("uris", "").split(","));
        for (String uri : uris) host.send("DOWNLOAD", "FROM_URI", uri);
        host.runUntil(() -> uris.stream().map(uri -> host.service().getCacheItem(uri).status)
                .noneMatch(s -> s == CacheItem.ItemStatus.QUEUED || s == CacheItem.ItemStatus.DOWNLOADING));
        // Cleared so that any SAVED or ERROR found next can only come from the save.
        host.broadcasts.clear();
        host.send("SAVE_CACHE", "FILENAME", System.getProperty("cache", "example"));
        host.runUntil(() -> host.received("SAVED") != null || host.received("ERROR") != null);
        host.close();
    }
}
