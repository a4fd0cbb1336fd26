/*
 * Drives the download path of AudioCacheService end to end under Robolectric, against a local HTTP
 * server. Each test starts the service through Host.send. Host.runUntil then hands on started
 * services and runs the main looper until a condition holds, after which the test checks cache
 * state, recorded broadcasts and the foreground notification. setUp builds a fresh Host and server
 * before every test, and tearDown destroys the services and stops the server, so no test sees
 * another's items or broadcasts. The helpers read an item's current status, or list the status
 * transitions broadcast for one uri.
 */
package com.cyritix.hiphopringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.server();
        // Host.requests is static and shared by every server, so it is zeroed per test; otherwise
        // hits from earlier tests would break the zero-request check in
        // aCachedUriWhoseFileExistsIsNotFetched.
        Host.requests.set(0);
    }

    @After
    public void tearDown() {
        host.close();
        // A delay of 0 makes stop return without waiting for open exchanges, such as one still in
        // the five-second /slow.mp3 pause.
        server.stop(0);
    }

    private CacheItem.ItemStatus status(String uri) {
        return host.service().getCacheItem(uri).status;
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts whose FILE extra is this uri, in arrival order, so the
     * result is that item's sequence of statuses.
     */
    private List<String> statuses(String uri) {
        return host.broadcasts.stream()
                .filter(i -> i.getAction().endsWith(".STATUS_CHANGE") && uri.equals(i.getStringExtra(Host.EXTRA + "FILE")))
                .map(i -> i.getStringExtra(Host.EXTRA + "STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadsEachUriIntoTheCacheInTheForeground() throws Exception {
        String first = Host.url(server, "/first.mp3"), second = Host.url(server, "/second.mp3");
        // The service fires this PendingIntent as a plain broadcast, so it shows up in the app's
        // broadcast intents with action "autoplay".
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.send("DOWNLOAD", "FROM_URI", first, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        host.send("DOWNLOAD", "FROM_URI", second);
        // Checked right after send, before the looper has run, so the notification must be posted
        // while the start command is handled.
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        assertFalse(shadowOf(host.service()).isForegroundStopped());
        assertTrue(host.runUntil(() -> host.service().isFileCached(first) && host.service().isFileCached(second)
                && shadowOf(host.service()).isForegroundStopped()));
        for (String uri : new String[]{first, second}) {
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            String path = host.service().getItemPath(uri);
            assertTrue(path.startsWith(host.service().getCacheDirectory() + "/"));
            assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(path).toPath()));
        }
        assertNotNull(host.received("DOWNLOADING"));
        assertEquals(Set.of(first, second), host.broadcasts.stream().filter(i -> i.getAction().endsWith(".DOWNLOADED"))
                .map(i -> i.getStringExtra(Host.EXTRA + "FROM_URI")).collect(Collectors.toSet()));
        // Exactly one "autoplay" broadcast, because only the first uri asked for autoplay.
        assertEquals(List.of("autoplay"), shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    @Test
    public void aCachedUriWhoseFileExistsIsNotFetched() throws Exception {
        File file = host.file("cached.mp3");
        String uri = Host.url(server, "/cached.mp3");
        // Records the uri as cached at an existing three-byte file, so the service can answer from
        // the cache; requests staying at 0 proves nothing was fetched.
        host.service().cacheMap.setPath(uri, file.getPath());
        host.service().setItemFlag(uri, true);
        host.send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(host.runUntil(() -> host.received("ALREADY_IN_CACHE") != null));
        assertEquals(file.getPath(), host.received("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(CacheItem.ItemStatus.READY, status(uri));
        assertEquals(0, Host.requests.get());
        // A request served from the cache never enters the foreground.
        assertNull(shadowOf(host.service()).getLastForegroundNotification());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsAnError() throws Exception {
        // The page comes back as 200 with text/html, and the other path gets 404, so both must end
        // as ERROR by different routes.
        String page = Host.url(server, "/page.html"), missing = Host.url(server, "/missing");
        host.send("DOWNLOAD", "FROM_URI", page);
        host.send("DOWNLOAD", "FROM_URI", missing);
        assertTrue(host.runUntil(() -> status(page) == CacheItem.ItemStatus.ERROR && status(missing) == CacheItem.ItemStatus.ERROR));
        String messages = host.broadcasts.stream().filter(i -> i.getAction().endsWith(".ERROR"))
                .map(i -> i.getStringExtra(Host.EXTRA + "ERROR_MESSAGE")).collect(Collectors.joining(" "));
        // The joined messages are also the assertion message, so a failure shows what the service
        // reported.
        assertTrue(messages, messages.contains("text/html") && messages.contains("404"));
        // Even though the page body arrived in full, nothing is left at its item path.
        assertFalse(new File(host.service().getItemPath(page)).exists());
        assertFalse(host.service().isFileCached(missing));
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
        String uri = Host.url(server, "/slow.mp3");
        host.send("DOWNLOAD", "FROM_URI", uri);
        // /slow.mp3 pauses after its first 50000 bytes, which keeps the item DOWNLOADING long
        // enough to stop it mid-transfer.
        assertTrue(host.runUntil(() -> status(uri) == CacheItem.ItemStatus.DOWNLOADING));
        // Destroys the FileDownloader instance that Host built from its recorded start intent, as
        // the system would when stopping it.
        host.stop(FileDownloader.class);
        assertTrue(host.runUntil(() -> status(uri) == CacheItem.ItemStatus.CANCELLED));
        assertTrue(shadowOf(host.service()).isForegroundStopped());
        String path = host.service().getItemPath(uri);
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInTheCacheItWasStartedFor() throws Exception {
        String uri = Host.url(server, "/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download is requested while cache "first" is active, then the service switches to
        // "second" before the looper has run the transfer.
        host.useCache("first");
        host.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        host.useCache("second");
        // Waits for both the downloader and AudioCacheUpdater to leave the foreground, so the
        // result has been written to storage before it is read back.
        assertTrue(host.runUntil(() -> host.received("DOWNLOADED") != null && shadowOf(host.service()).isForegroundStopped()
                && shadowOf(host.service(AudioCacheUpdater.class)).isForegroundStopped()));
        assertTrue(host.started.contains(".AudioCacheUpdater"));
        // Reads cache "first" back from storage, not from the service, which now holds "second".
        AudioCacheMap first = AudioCacheLoader.read(host.app, "first");
        assertTrue(first.isCached(uri));
        assertEquals(host.received("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"), first.getPath(uri));
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
        // The active cache "second" must not have picked up the item.
        assertFalse(host.service().hasItem(uri));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
