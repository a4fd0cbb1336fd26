/*
 * Tests the service's own behaviour: its notification channel and binder, the item setters and
 * their status broadcasts, DELETE requests, and the size cap of its map. Each test works on the
 * service reached through a fresh Host.
 */
package com.cyritix.hiphopringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startRunsTheServiceWithItsChannelAndBindsToTheApi() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // The binder from onBind hands back the service itself, as an AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) host.service().onBind(new Intent())).getService();
        assertSame(host.service(), api);
        assertFalse(api.hasItem("http://a/1.mp3"));
        // An absent URI still gives an item, in its default READY state.
        assertEquals(CacheItem.ItemStatus.READY, api.getCacheItem("http://a/1.mp3").status);
    }

    @Test
    public void settersChangeTheItemAndBroadcastEachStatus() throws InterruptedException {
        AudioCacheApi api = host.service();
        api.setItemStatus("u", CacheItem.ItemStatus.QUEUED);
        // setItemProgress changes no status, so only two broadcasts are expected, one per status
        // change.
        api.setItemProgress("u", 40);
        assertEquals(40, api.getCacheItem("u").progress);
        api.setItemStatusWithProgress("u", 70, CacheItem.ItemStatus.DOWNLOADING);
        assertTrue(api.hasItem("u"));
        assertEquals(70, api.getCacheItem("u").progress);
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, api.getCacheItem("u").status);
        assertTrue(host.runUntil(() -> host.broadcasts.size() == 2));
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(Host.EXTRA + "STATUS"));
        // Each status broadcast names the item in FILE and the status in STATUS.
        assertEquals("u", host.broadcasts.get(1).getStringExtra(Host.EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheFileOrJustTheFlagWhenTheFileIsGone() throws Exception {
        File file = host.file("song.mp3");
        AudioCacheMap map = host.service().cacheMap;
        map.setPath("u", file.getPath());
        map.setCached("u", true);
        // A path with no file behind it, to test the case where only the flag is cleared.
        map.setPath("gone", file.getPath() + ".gone");
        map.setCached("gone", true);
        host.send("DELETE", "FROM_URI", "u");
        host.send("DELETE", "FROM_URI", "gone");
        assertTrue(host.runUntil(() -> host.received("DELETED") != null));
        assertFalse(file.exists());
        assertEquals("u", host.received("DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), host.received("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
        // Both items end up not cached and READY, whether or not a file was deleted.
        for (String uri : new String[]{"u", "gone"}) {
            assertFalse(host.service().isFileCached(uri));
            assertEquals(CacheItem.ItemStatus.READY, host.service().getCacheItem(uri).status);
        }
        // Only the URI whose file was actually deleted gets a DELETED broadcast.
        assertEquals(1, host.broadcasts.stream().filter(i -> i.getAction().endsWith(".DELETED")).count());
    }

    @Test
    public void theMapHeldToItsSizeDeletesTheOldestItemsFile() throws Exception {
        File file = host.file("oldest.mp3");
        host.service().cacheMap.setPath("oldest", file.getPath());
        // setPath added oldest first, so these items fill the map exactly. With a default size of
        // 3, oldest, u1 and u2 fill it, and last makes 4, which drops oldest.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++)
            host.service().setItemStatus("u" + i, CacheItem.ItemStatus.READY);
        assertTrue(file.exists());
        host.service().setItemStatus("last", CacheItem.ItemStatus.READY);
        // The test expects the file to be gone as soon as the setter returns, before any broadcast
        // is awaited.
        assertFalse(file.exists());
        assertFalse(host.service().hasItem("oldest"));
        // The drop reaches clients as a DELETED broadcast for oldest, with no ERROR.
        assertTrue(host.runUntil(() -> host.received("DELETED") != null));
        assertEquals("oldest", host.received("DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
        assertNull(host.received("ERROR"));
    }
}
