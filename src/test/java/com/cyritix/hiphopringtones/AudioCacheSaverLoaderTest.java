/*
 * Tests saving and loading caches through the service's SAVE_CACHE and LOAD_CACHE requests, the
 * switchCache call, and the loader started directly with MERGE_AND_DELETE. Each test gets a fresh
 * Host that is closed afterwards. Each test waits for broadcasts with runUntil and asserts what it
 * returns.
 */
package com.cyritix.hiphopringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The FILENAME extra of the broadcast received under that name.
     */
    private String fileNameOf(String broadcast) {
        return host.received(broadcast).getStringExtra(Host.EXTRA + "FILENAME");
    }

    @Test
    public void saveCacheWritesTheNamedOrCurrentCacheOnceItChanged() throws Exception {
        host.service().setItemStatus("u", CacheItem.ItemStatus.QUEUED);
        host.send("SAVE_CACHE", "FILENAME", "named");
        // Also waits for the saver to leave the foreground, which happens only after its last job.
        assertTrue(host.runUntil(() -> host.received("SAVED") != null
                && shadowOf(host.service(AudioCacheSaver.class)).isForegroundStopped()));
        assertEquals("named", fileNameOf("SAVED"));
        assertTrue(AudioCacheLoader.read(host.app, "named").contains("u"));

        host.useCache("current");
        host.service().setItemStatus("v", CacheItem.ItemStatus.QUEUED);
        host.broadcasts.clear();
        // With no FILENAME, the save is expected to use the name of the current cache.
        host.send("SAVE_CACHE");
        assertTrue(host.runUntil(() -> host.received("SAVED") != null));
        assertEquals("current", fileNameOf("SAVED"));
        assertTrue(AudioCacheLoader.read(host.app, "current").contains("v"));

        host.started.clear();
        // Nothing has changed since the last save, so no saver is expected to start.
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(host.started.contains(".AudioCacheSaver"));
    }

    @Test
    public void switchCacheLoadsTheSavedItemsOrReportsAMissingFile() throws Exception {
        File file = host.file("kept.mp3");
        host.service().cacheMap.setPath("kept", file.getPath());
        host.service().setItemFlag("kept", true);
        host.service().setItemStatus("queued", CacheItem.ItemStatus.QUEUED);
        host.send("SAVE_CACHE", "FILENAME", "saved");
        assertTrue(host.runUntil(() -> host.received("SAVED") != null));
        // Registers null under saved, so the items checked after the switch must come from the
        // file.
        AudioCacheService.registerCache("saved", null);

        host.service().switchCache("saved", true);
        // Added while the load runs. The test expects it to survive the load alongside the loaded
        // items.
        host.service().setItemStatus("new", CacheItem.ItemStatus.QUEUED);
        assertTrue(host.runUntil(() -> host.received("LOADED") != null));
        assertEquals("saved", fileNameOf("LOADED"));
        assertSame(AudioCacheService.getCache("saved"), host.service().cacheMap);
        assertTrue(host.service().isFileCached("kept"));
        assertEquals(file.getPath(), host.service().getItemPath("kept"));
        // queued comes back present but not cached, because the file holds no status and its
        // cached flag was false.
        assertTrue(host.service().hasItem("queued") && !host.service().isFileCached("queued"));
        assertTrue(host.service().hasItem("new"));

        // No file was written for unsaved, and an ERROR broadcast is expected.
        host.service().switchCache("unsaved", false);
        assertTrue(host.runUntil(() -> host.received("ERROR") != null));
    }

    @Test
    public void loadCacheWithNoNameReloadsTheCurrentCache() throws Exception {
        host.useCache("reloaded");
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setPath("x", "/music/x.mp3");
        // Writes the file directly, so only a reload can bring x into the service's map.
        AudioCacheSaver.write(host.app, "reloaded", saved);
        host.send("LOAD_CACHE");
        assertTrue(host.runUntil(() -> host.received("LOADED") != null));
        assertEquals("/music/x.mp3", host.service().getItemPath("x"));
    }

    @Test
    public void aLoadAskedForDuringASaveStartsWhenTheSaveEnds() throws Exception {
        host.useCache("busy");
        host.send("SAVE_CACHE");
        host.send("LOAD_CACHE");
        // The load is held back while the save runs, so only the saver has been started so far.
        assertTrue(host.started.contains(".AudioCacheSaver"));
        assertFalse(host.started.contains(".AudioCacheLoader"));
        assertTrue(host.runUntil(() -> host.received("LOADED") != null));
        // SAVED must be broadcast before LOADED.
        assertTrue(host.broadcasts.indexOf(host.received("SAVED")) < host.broadcasts.indexOf(host.received("LOADED")));
    }

    @Test
    public void aLoaderStartedToMergeAndDeleteJoinsTheOldCacheToTheCurrentOne() throws Exception {
        host.useCache("merged");
        host.service().setItemStatus("current", CacheItem.ItemStatus.QUEUED);
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setPath("old", "/music/old.mp3");
        AudioCacheSaver.write(host.app, "old", old);
        // Started directly rather than through the service. The test expects old's item in the
        // current map and the old file deleted.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old").putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(host.runUntil(() -> host.received("LOADED") != null && !host.app.getFileStreamPath("old").exists()));
        assertEquals("old", fileNameOf("LOADED"));
        assertEquals("/music/old.mp3", host.service().getItemPath("old"));
        assertTrue(host.service().hasItem("current"));
        // The current map stays registered under merged instead of being replaced by the loaded
        // one.
        assertSame(AudioCacheService.getCache("merged"), host.service().cacheMap);
        assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
    }
}
