/*
 * Robolectric tests drive AudioCacheService as a client would: bind through LocalBinder, select a
 * cache file, then start downloads, deletes, saves and loads. A local HttpServer serves the
 * downloads. Started services are pulled from the shadow application and their onHandleIntent is
 * invoked by hand. Every local broadcast the filter matches is collected into sent, which names()
 * turns into a sorted, comparable string. Each test checks broadcasts, cache state and files on
 * disk.
 */
package com.mirono.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mirono.newalbum.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's actions and extras.
     */
    private static final String X = "com.mirono.newalbum.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private HttpServer server;
    /**
     * Accept header of the latest request the server received; null when it sent none.
     */
    private String accept;

    @Before
    public void setUp() throws Exception {
        // /…html answers text/html, /404 a 404, anything else audio
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            accept = x.getRequestHeaders().getFirst("Accept");
            x.getResponseHeaders().add("Content-Type", path.endsWith("html") ? "text/html" : "audio/mpeg");
            // Declared length 5 matches the five bytes of "audio" written next.
            x.sendResponseHeaders(path.equals("/404") ? 404 : 200, 5);
            x.getResponseBody().write("audio".getBytes());
            x.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED".split(" "))
            filter.addAction(X + "AudioCache.broadcast." + a);
        // FileDownloader adds CATEGORY_DEFAULT to its broadcasts, so the filter must list it to
        // receive them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The broadcasts so far, sorted, by last name (an ERROR with its FILE text); then forgets them. */
    private String names() {
        List<String> names = new ArrayList<>();
        // Each entry is the action's last dot-separated part, such as "DOWNLOADED". A FILE extra's
        // text is appended after a space, so an empty one gives "ERROR ".
        for (Intent i : sent)
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                    + (i.hasExtra(X + "extra.FILE") ? " " + i.getStringExtra(X + "extra.FILE") : ""));
        sent.clear();
        // Sorting makes the result independent of broadcast order.
        Collections.sort(names);
        return names.toString();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Does Android's part for a started IntentService: builds it and hands it the intent. */
    private void exec(Intent intent) throws Exception {
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(c, intent).create();
        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it is reached by reflection and runs synchronously on
        // the test thread.
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        controller.destroy();
        // LocalBroadcastManager delivers on the main looper, so idling it flushes the broadcasts
        // sent during the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every started service in turn, delivering the local broadcasts after each. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Pulls again after each exec because a handled intent may start further services.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            exec(i);
    }

    /** As the main screen does: binds the service and selects the album's cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(String file) throws Exception {
        // The binder hands back the service instance itself.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) Robolectric
                .buildService(AudioCacheService.class).create().get().onBind(null)).getService();
        service.selectFile(file, false);
        // Executes the services selectFile started and delivers their broadcasts.
        run();
        return service;
    }

    @Test
    public void downloadAgainRefusedMissingAndDelete() throws Exception {
        AudioCacheService s = bind("dl");
        sent.clear();
        String key = url("/a.mp3");
        assertTrue(s.download(key));
        run();
        // Exactly one PROGRESS is expected: the first chunk always broadcasts, and the five-byte
        // body leaves no time for a second.
        assertEquals("[DOWNLOADED, DOWNLOADING, PROGRESS, SAVED]", names());
        File file = new File(s.getCachePath(key));
        assertEquals(s.cacheMap.getDirectory(), file.getParent());
        assertEquals("audio", new String(Files.readAllBytes(file.toPath())));
        assertEquals("audio/*", accept);
        assertEquals(CacheState.DOWNLOADED, s.getCacheItem(key).state);
        assertTrue(s.isCached(key));
        assertTrue(shadowOf(s).isForegroundStopped());

        accept = null;
        // A second download of a cached key broadcasts ALREADY_IN_CACHE without reaching the
        // server, so accept stays null.
        assertTrue(s.download(key));
        run();
        assertEquals("[ALREADY_IN_CACHE]", names());
        assertNull(accept);
        assertTrue(shadowOf(s).isForegroundStopped());

        s.download(url("/b.html"));
        run();
        // ERROR carries the refusal message as its FILE text, and the failed entry is still saved.
        assertEquals("[DOWNLOADING, ERROR " + app.getString(R.string.download_refused_type, "text/html") + ", SAVED]", names());
        assertEquals(CacheState.ERROR, s.getCacheItem(url("/b.html")).state);
        s.download(url("/404"));
        run();
        assertEquals("[DOWNLOADING, ERROR " + app.getString(R.string.download_failed, 404) + ", SAVED]", names());

        // AsyncTasks now run inline, so a delete completes before run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        s.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", key), 0, 2);
        run();
        assertEquals("[DELETED]", names());
        assertFalse(file.exists());
        assertEquals(CacheState.READY, s.getCacheItem(key).state);
        assertFalse(s.isCached(key));
    }

    @Test
    public void saveWaitsLoadThenNewServiceLoadsIt() throws Exception {
        AudioCacheService s = bind("sl");
        // With no saved map for "sl", binding reports FILE_NOT_FOUND plus an ERROR whose FILE text
        // is empty.
        assertEquals("[ERROR , FILE_NOT_FOUND]", names());
        s.cacheMap.setPath("k", "/x");
        s.setKeepFlag("k", true);
        s.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 2);
        s.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 3);
        Intent save = shadowOf(app).getNextStartedService();
        // LOAD_CACHE is held back while the save is pending: only the save service has been
        // started.
        assertNull(shadowOf(app).peekNextStartedService());
        exec(save);
        // Finishing the save releases the waiting load.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        run();
        assertEquals("[LOADED, SAVED]", names());
        s.onDestroy();
        run();

        // Clears the registered map for "sl", so the next bind must read it back from the saved
        // file.
        AudioCacheService.registerMap("sl", null); // as in a new process
        AudioCacheService s2 = bind("sl");
        assertEquals("[LOADED]", names());
        assertTrue(s2.isCached("k"));
        assertEquals("/x", s2.getCachePath("k"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        AudioCacheService s = bind("a");
        String key = url("/t.mp3");
        s.download(key);
        // Switches file before the queued download runs; its result must still land in "a".
        s.selectFile("b", false);
        sent.clear();
        run();
        assertTrue(names().contains("DOWNLOADED"));
        assertFalse(s.hasEntry(key));
        assertTrue(AudioCacheService.getCacheMap("a").isCached(key));
        AudioCacheMap saved = new AudioCacheMap(null);
        // The download was also written to the saved file of "a", not just to its map in memory.
        saved.read(app.getFileStreamPath("a"));
        assertTrue(saved.isCached(key));
        assertEquals(CacheState.DOWNLOADED, saved.getItem(key).state);
    }
}
