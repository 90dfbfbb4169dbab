/*
 * Tests Audio548706_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL jobs through Manager, a
 * subclass whose worker thread can be parked. A run starts the service, releases hold, waits on
 * done, then idles the main looper so the local broadcasts reach the receiver from listen(), which
 * appends them to sent. Parking the worker at `at` lets a test read the status flags mid-job or
 * send CANCEL before the job goes on. Each check compares one string made of getStatus and the
 * broadcasts.
 */
package com.mirono.newalbum;

import static com.mirono.newalbum.Audio548706_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix; the receiver cuts P plus the ten characters of
     * "broadcast.", so ".broadcast.PLAYLIST_LOADED" after P becomes "PLAYLIST_LOADED".
     */
    private static final String P = "com.mirono.newalbum.Audio548706.PlaylistManager.";
    private static final String X = "com.mirono.newalbum.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The last run's broadcasts and playlist ids. */
    private String sent;

    /** Its worker can be held where LOAD opens the file or EXPAND reads the arrays. */
    public static class Manager extends Audio548706_PlaylistManager {
        /**
         * done gets a permit per finished intent, at one per pause reached; hold starts empty, so
         * the worker blocks until the test releases it.
         */
        final Semaphore done = new Semaphore(0), at = new Semaphore(0), hold = new Semaphore(0);

        void pause() {
            // Only the worker thread parks; calls on the main thread, such as those while the
            // service is created, go straight on.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                at.release();
                hold.acquireUninterruptibly();
                // Giving the permit back lets later pauses in the same run pass at once.
                hold.release();
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            pause();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            pause();
            return super.getResources();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
            done.release();
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : "ERROR PLAYLIST_NOT_LOADED PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent += intent.getAction().substring(P.length() + 10) + ' ' + intent.getStringExtra(X + "PLAYLIST_ID") + ';';
            }
        }, filter);
        setCurrentPlaylist(null);
    }

    /** Starts the service as Android does; its worker waits in pause() for hold. */
    private ServiceController<Manager> start(Intent intent) {
        sent = "";
        return Robolectric.buildService(Manager.class, intent).create().startCommand(0, 1);
    }

    /** The stored status and the broadcasts, once the worker is done. */
    private String finish(ServiceController<Manager> c) throws InterruptedException {
        // The 10 second limit fails the test instead of hanging it; the idle that follows delivers
        // the broadcasts posted to the main looper.
        assertTrue(c.get().done.tryAcquire(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        c.destroy();
        return getStatus(app) + " " + sent;
    }

    private String run(Intent intent) throws InterruptedException {
        ServiceController<Manager> c = start(intent);
        c.get().hold.release();
        return finish(c);
    }

    private static Intent job(String action, String file) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", file);
    }

    private static String show(Playlist p) {
        String s = "";
        for (AudioItem a : p.tracks) {
            s += a.url + '|' + a.title + '|' + a.description + '|' + a.trackType + '|';
        }
        return s;
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        int[] ids = {R.array.album_files, R.array.album_titles, R.array.album_descriptions, R.array.album_track_types};
        Intent expand = job("EXPAND", "album.dat");
        for (int i = 0; i < 4; i++) {
            expand.putExtra(X + "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")[i] + "_RES_ID", ids[i]);
        }
        // With no current playlist EXPAND fails, with an ERROR broadcast carrying no playlist id.
        assertEquals("ERROR_EXPANDING ERROR null;", run(expand));

        setCurrentPlaylist(new Playlist("album", "Album"));
        ServiceController<Manager> c = start(expand);
        // The worker is parked where it reads the arrays, so all three status checks must report
        // expanding.
        c.get().at.acquire();
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
        c.get().hold.release();
        assertEquals("EXPANDED PLAYLIST_EXPANDED album;", finish(c));
        String want = "";
        // The expected string runs track by track: file, title, description and type of track i,
        // the same order show() writes.
        for (int i = 0; i < 3; i++) {
            for (int id : ids) {
                want += app.getResources().getStringArray(id)[i] + '|';
            }
        }
        assertEquals(want, show(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        // SAVE_AFTER_EXPANDING adds a save, so status becomes SAVED and a PLAYLIST_SAVED broadcast
        // follows.
        assertEquals("SAVED PLAYLIST_EXPANDED album;PLAYLIST_SAVED null;", run(expand.putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        setCurrentPlaylist(null);
        assertEquals("FRESH PLAYLIST_LOADED album;", run(createLoadIntent(app, "album.dat")));
        assertEquals(want, show(getCurrentPlaylist()));
        Thread.sleep(2); // the file is now older than 1 ms
        // A 1 ms maximum age on a file at least 2 ms old makes the load STALE.
        assertEquals("STALE PLAYLIST_NOT_LOADED null;", run(createLoadIntent(app, "album.dat").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void loadFailures() throws Exception {
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED null;", run(createLoadIntent(app, "none.dat")));
        new File(app.getFilesDir(), "bad.dat").createNewFile();
        // An empty file fails to load with PLAYLIST_NOT_LOADED, while an empty file name below
        // gives an ERROR broadcast.
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED null;", run(createLoadIntent(app, "bad.dat")));
        assertEquals("ERROR_LOADING ERROR null;", run(createLoadIntent(app, "")));
    }

    @Test
    public void saveThenCancelLoadAndExpand() throws Exception {
        setCurrentPlaylist(new Playlist("p", "P"));
        assertEquals("ERROR_SAVING ERROR null;", run(job("SAVE", "")));
        assertEquals("SAVED PLAYLIST_SAVED null;", run(job("SAVE", "p.dat")));
        ServiceController<Manager> c = start(createLoadIntent(app, "p.dat"));
        c.get().at.acquire();
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app) || isSavingOrExpanding(app));
        // CANCEL arrives as a second start command while the load is parked, so the load ends as
        // cancelled once released.
        c.withIntent(job("CANCEL", null)).startCommand(0, 2);
        c.get().hold.release();
        assertEquals("CANCELLED_LOADING ERROR null;", finish(c));
        c = start(job("CANCEL", null));
        // hold is never released here, so the queued EXPAND can finish only because the earlier
        // CANCEL stops it before it reads the arrays; the first permit of done belongs to the
        // CANCEL job.
        c.withIntent(job("EXPAND", null)).startCommand(0, 2);
        assertTrue(c.get().done.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals("CANCELLED_EXPANDING ERROR p;", finish(c));
    }
}
