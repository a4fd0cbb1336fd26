/*
 * Robolectric only records the services the app starts, so Host hands each recorded start intent
 * to one ServiceController per class, which lets services started by other services reach their
 * instances too. A LocalBroadcastManager receiver keeps the cache broadcasts in arrival order, for
 * tests to search. The static server and AUDIO payload give downloads something to fetch, and
 * requests counts the hits. The expected order is: construct, which sends START; then send and
 * runUntil; then close.
 */
package com.cyritix.hiphopringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves out: Robolectric only records the services
 * that the app starts, so this hands each recorded intent to the one instance of its class, runs
 * the main looper, and records the ...AudioCache.broadcast.* broadcasts.
 */
class Host {
    /**
     * Ends with a dot so action, extra and class names are built by plain concatenation.
     */
    static final String PACKAGE = "com.cyritix.hiphopringtones.";
    static final String EXTRA = PACKAGE + "extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    /**
     * When true, each broadcast is also printed to standard output.
     */
    boolean print;
    /**
     * Keyed by full class name; the LinkedHashMap makes close destroy services in the order they
     * were created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Shared across all services and raised before every hand-on, so onStartCommand ids run 1, 2,
     * 3 and never repeat.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    };

    /**
     * Filled with the low eight bits of i * 31; for example, i = 9 gives 279, stored as 23.
     * Because the bytes vary, a shifted or truncated copy fails assertArrayEquals.
     */
    static final byte[] AUDIO = new byte[100000];
    static final AtomicInteger requests = new AtomicInteger();

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
    }

    /**
     * An HTTP server on 127.0.0.1: a path ending in .mp3 gives AUDIO as audio/mpeg, one ending in
     * .html a page, any other a 404; /slow.mp3 stops halfway for five seconds.
     */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only .html paths get the page; every other path, including a 404, gets the AUDIO
            // body and the audio/mpeg type.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path not ending in .mp3 or .html gets status 404, still with a full-length body.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half, 50000 bytes, is flushed so the client receives it before the
                // /slow.mp3 pause; the second write sends the other 50000.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.equals("/slow.mp3")) Thread.sleep(5000);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException ignored) {
            }
        });
        // A cached pool runs exchanges on separate threads, so a slow response never holds up
        // another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Host() {
        IntentFilter filter = new IntentFilter();
        // A filter must contain every category an intent carries, so adding the default one lets
        // broadcasts tagged with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"})
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // START is sent at construction, so the AudioCacheService instance exists before any test
        // calls service().
        send("START");
    }

    AudioCacheService service() {
        // The service class must have been started and not stopped, or the map lookup returns null
        // and get() fails.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }

    /**
     * Starts AudioCacheService with ...AudioCache.action.NAME and these extras, as an app would.
     */
    void send(String action, Object... extras) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(PACKAGE + "AudioCache.action." + action);
        // Extras come as name, value pairs. A value that is neither Boolean nor Parcelable is cast
        // to String, so any other type throws. An odd count runs past the array.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof android.os.Parcelable) intent.putExtra(EXTRA + extras[i], (android.os.Parcelable) extras[i + 1]);
            else intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        app.startService(intent);
        // Handing on at once means the service has handled the intent before send returns.
        handOn();
    }

    /**
     * Hands each recorded service intent to the instance of its class, made and created once.
     */
    void handOn() {
        // Loops until the record is empty, so services started during an onStartCommand are handed
        // on in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The short name, for example ".AudioCacheUpdater", is what tests look for.
            started.add(intent.getComponent().getShortClassName());
            // The controller is built and created only on the first intent for a class; later
            // intents reach the same instance.
            ServiceController<? extends Service> controller = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Hands on started services and runs the main looper until done holds, for ten seconds at most.
     */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round hands on services, runs the main looper, then checks done. The 5 ms sleep
        // gives download threads time between rounds. It returns false once ten seconds have
        // passed.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            handOn();
            // Runs everything queued on the main looper, including work posted there from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /**
     * A file of three bytes in the app's files folder.
     */
    File file(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Overwrites any earlier file of that name with the bytes 1, 2, 3.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /**
     * Makes the service use a new cache registered under that name.
     */
    void useCache(String fileName) {
        // The cache is registered under fileName first, so switchCache can find it by that name.
        AudioCacheService.registerCache(fileName, new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        service().switchCache(fileName, false);
    }

    /**
     * The first ...AudioCache.broadcast.NAME received, or null.
     */
    Intent received(String name) {
        // Searches in arrival order, so the earliest match wins.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + name)) return intent;
        return null;
    }

    /**
     * Stops the instance of that class, as the system does.
     */
    void stop(Class<? extends Service> serviceClass) {
        // The class is removed before it is destroyed, so a later intent for it builds a fresh
        // instance; a class never started makes this throw.
        services.remove(serviceClass.getName()).destroy();
    }

    void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        // Unregistering stops later tests' broadcasts from being added to this Host's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
