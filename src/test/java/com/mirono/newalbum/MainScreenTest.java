/*
 * Robolectric tests of the main screen Audio548706, driven together with the playlist manager, the
 * cache service and a local HTTP server. Robolectric starts no services by itself, so start() and
 * runPlaylistService() run the queued manager intents by hand, and await() pumps worker results
 * onto the main looper. setUp binds one created cache service before any activity is built, so the
 * activity and the tests use the same cache instance. The tests share static state: the manager's
 * current playlist and SlowRetriever.latch.
 */
package com.mirono.newalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaMetadataRetriever;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** A slow network: a URL's tags wait for the latch. */
    @Implements(MediaMetadataRetriever.class)
    public static class SlowRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Null lets setDataSource go on at once; a test sets a one-count latch to hold every
         * retriever on its worker thread until countDown, then puts null back because the field is
         * static.
         */
        static volatile CountDownLatch latch;

        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            try {
                if (latch != null) latch.await();
            } catch (InterruptedException e) {
            }
            // Going on to the shadow keeps the tags given through addMetadata for this URI.
            super.setDataSource(uri, headers);
        }
    }

    private static final String X = "com.mirono.newalbum.extra.";
    /**
     * Idling the looper this long lets the activity's time-out fire for a track info fetch that is
     * still waiting.
     */
    private static final long T = Audio548706.BUFFER_COUNTDOWN_MILLIS;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        AudioCacheService.registerMap(Audio548706.CACHE_FILE, null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The activity's bindService for the cache component gets this service's binder, so what
        // the tests set on cache is what the activity sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Plays Android's part: runs the intents sent to the playlist service. */
    private void runPlaylistService(String... actions) throws Exception {
        int n = 0;
        // Intents for other services are skipped; each manager intent must carry the next expected
        // action, in order, and runs on a fresh service until it stops itself, which marks its
        // worker as done.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().endsWith("PlaylistManager")) continue;
            assertEquals(Audio548706_PlaylistManager.getActionPrefix() + "action." + actions[n++], i.getAction());
            Service s = Robolectric.buildService(Audio548706_PlaylistManager.class, i).create().startCommand(0, 1).get();
            await(() -> shadowOf(s).isStoppedBySelf());
        }
        // Fewer manager intents than expected fails here; more fails above with an index out of
        // bounds.
        assertEquals(actions.length, n);
        // One second of looper time lets the manager's broadcasts reach the screen and its delayed
        // work finish, such as hiding the loading panel.
        idle(1000);
    }

    private Audio548706 start() throws Exception {
        Audio548706 a = Robolectric.buildActivity(Audio548706.class).setup().get();
        runPlaylistService("LOAD", "EXPAND");
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void menu(Audio548706 a, int item) {
        ListView list = a.findViewById(R.id.track_list);
        list.showContextMenuForChild(list.getChildAt(0));
        // In these tests item 0 asks for track info, item 1 starts a service with the track's URI
        // and item 2 drops the cached copy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Waits for a worker thread's result to reach the main thread. */
    private static void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 seconds; on time-out it returns quietly and the
        // caller's next assert reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** A track info row's text, null when hidden. */
    private static String row(Dialog d, int id) {
        ViewGroup row = d.findViewById(id);
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.getChildAt(1)).getText().toString() : null;
    }

    @Test
    public void playlistIsExpandedAndSavedOnFirstStartThenLoaded() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.album_titles);
        // First round: no saved file yet, so the activity asks for LOAD and then EXPAND; second
        // round: the expanded playlist was saved, so LOAD alone fills the list.
        for (String[] actions : new String[][] {{"LOAD", "EXPAND"}, {"LOAD"}}) {
            // Clearing the in-memory playlist makes the second activity read the file again.
            Audio548706_PlaylistManager.setCurrentPlaylist(null);
            Audio548706 a = Robolectric.buildActivity(Audio548706.class).setup().get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.loading_panel).getVisibility());
            runPlaylistService(actions);
            ListView list = a.findViewById(R.id.track_list);
            assertEquals(titles.length, list.getCount());
            for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list.getItemAtPosition(i));
            assertEquals(View.GONE, a.findViewById(R.id.loading_panel).getVisibility());
        }
    }

    @Test
    public void tapPlaysAndMenuReachesTheCache() throws Exception {
        Audio548706 a = start();
        AudioItem item = Audio548706_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        // The first pass plays the remote URL; the second marks the track cached at a local path
        // with the keep flag, so a tap must play that path.
        for (String path : new String[] {item.url, "/c/1.mp3"}) {
            // Comparing references works because the first array entry is item.url itself.
            if (path != item.url) {
                AudioCacheService.getCacheMap(Audio548706.CACHE_FILE).setPath(item.url, path);
                cache.setKeepFlag(item.url, true);
            }
            shadowOf((ListView) a.findViewById(R.id.track_list)).performItemClick(0);
            Intent i = shadowOf(app).getNextStartedService();
            assertEquals("com.mirono.newalbum.soundboard.action.URL", i.getAction());
            assertEquals(path, i.getStringExtra(X + "URL"));
            assertEquals(item.title, i.getStringExtra(X + "TITLE"));
        }
        menu(a, 2);
        // Menu item 2 removes the cached copy even though its keep flag is set.
        assertFalse(cache.isCached(item.url));
        menu(a, 1);
        assertEquals(item.url, shadowOf(app).getNextStartedService().getStringExtra(X + "FROM_URI"));
    }

    @Test
    @Config(shadows = SlowRetriever.class)
    public void fileTrackInfo() throws Exception {
        Audio548706 a = start();
        AudioItem item = Audio548706_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        menu(a, 0);
        // While tags are fetched on a worker, the activity shows a progress dialog with id 3.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        await(() -> a.isShowingTrackInfo);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(item.title, row(d, R.id.info_title));
        assertEquals(item.description, row(d, R.id.info_description));
        assertEquals("Ann", row(d, R.id.info_artist));
        assertEquals("2024", row(d, R.id.info_year));
        d.dismiss();
        idle(0);
        assertFalse(a.isShowingTrackInfo);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network no tags are fetched: the same info dialog is shown again with the
        // title but no artist row.
        menu(a, 0);
        assertTrue(d.isShowing());
        assertEquals(item.title, row(d, R.id.info_title));
        assertNull(row(d, R.id.info_artist));

        shadowOf(cm).setActiveNetworkInfo(network);
        SlowRetriever.latch = new CountDownLatch(1);
        // The latch keeps the fetch waiting past the time-out T, so a toast replaces the info and
        // the progress dialog is removed; countDown then frees the waiting worker.
        menu(a, 0);
        idle(T);
        SlowRetriever.latch.countDown();
        SlowRetriever.latch = null;
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void streamTrackInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/page" answers as HTML; any other path answers as MPEG audio and adds an icy-name
        // header only when the request sends Icy-MetaData: 1; each body is the 13 bytes of
        // "<html></html>", matching the declared length.
        server.createContext("/", x -> {
            boolean page = x.getRequestURI().getPath().equals("/page");
            x.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            if (!page && "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"))) x.getResponseHeaders().add("icy-name", "Loop FM");
            x.sendResponseHeaders(200, 13);
            x.getResponseBody().write("<html></html>".getBytes());
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Audio548706 a = start();
        stream(base + "radio");
        menu(a, 0);
        await(() -> a.isShowingTrackInfo);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Loop FM", row(d, R.id.info_shoutcast));
        // Once the info dialog shows, running out the time-out gives no toast.
        idle(T);
        assertNull(ShadowToast.getTextOfLatestToast());
        d.dismiss();
        idle(0);

        stream(base + "page");
        menu(a, 0);
        // An HTML answer instead of audio ends up in lastBadHtml.
        await(() -> a.lastBadHtml != null);
        server.stop(0);
        assertEquals("<html></html>", a.lastBadHtml);

        // With the server stopped the fetch can only fail, so whichever ends it first, the refused
        // connection or the time-out, no info shows and the toast appears.
        menu(a, 0);
        Thread.sleep(200);
        idle(T);
        assertFalse(a.isShowingTrackInfo);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static void stream(String url) {
        Playlist p = new Playlist("radio", "Radio");
        // A single track with "stream" as its type replaces the current playlist.
        p.tracks.add(new AudioItem(url, "Radio", "", "stream"));
        Audio548706_PlaylistManager.setCurrentPlaylist(p);
    }
}
