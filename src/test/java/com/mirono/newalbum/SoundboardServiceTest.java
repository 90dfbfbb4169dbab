/*
 * Tests SoundboardService's playback states through start intents, Robolectric's ShadowMediaPlayer
 * and the audio manager's shadow. setUp registers media for the three URLs, creates one service
 * per test and records every playback status broadcast. send() hands an action to the service as
 * Android does and runs what it posted; play() moves looper time forward, which also moves a
 * started shadow player's position. assertPlaying checks the service's state, the player's state,
 * source and position together.
 */
package com.mirono.newalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.mirono.newalbum.AudioService.State.*;

import android.app.Notification;
import android.content.*;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mirono.newalbum.soundboard.action.";
    private static final String A = "a.mp3", B = "b.mp3", C = "http://127.0.0.1/live";
    private final List<Intent> statuses = new ArrayList<>();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String url : new String[] {A, B, C}) {
            // Each URL lasts 60000 ms and prepares with no delay, so playback starts within the
            // same send().
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PLAYBACK_STATUS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, filter);
    }

    /** Starts the service with an action (and URL) as Android does; runs what it posts. */
    private void send(String action, String... url) {
        Intent intent = new Intent(ACTION + action, null, service, SoundboardService.class);
        if (url.length > 0) {
            intent.putExtra(AudioService.EXTRA_URL, url[0]).putExtra(AudioService.EXTRA_TITLE, "Bell");
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Zero time runs the posted work without moving the player's position.
        play(0);
    }

    /** Runs the main looper for that long. */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(AudioService.State state, String url, int position) {
        assertEquals(state, service.state);
        // Any state other than Playing is expected as a paused player, so only Playing and Paused
        // fit this helper.
        assertEquals(state == Playing ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PAUSED,
                shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
        assertEquals(position, service.player.getCurrentPosition());
    }

    private String text() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void urlPlaysInForegroundWithFocusAndStatus() {
        send("URL", A);
        assertPlaying(Playing, A, 0);
        assertSame(service.audioFocusRequest, shadowOf(service.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest);
        // The text is the title extra followed by the state, as "Bell (paused)" shows below.
        assertEquals("Bell (playing)", text());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        String[] buttons = {"REWIND", "PAUSE", "SKIP", "STOP"};
        assertEquals(buttons.length, notification.actions.length);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(ACTION + buttons[i], shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }
        Intent status = statuses.get(statuses.size() - 1);
        assertEquals(A, status.getStringExtra(AudioService.EXTRA_TRACK_URL));
        // Mode 1 while playing and 2 once paused; 0 means the extra is missing.
        assertEquals(1, status.getIntExtra(AudioService.EXTRA_MODE, 0));
    }

    @Test
    public void playAndPauseRequestsActOnlyWhenTheySay() {
        // With no track given, none of these starts playback.
        for (String action : new String[] {"PAUSE", "PAUSE_IF_PLAYING", "PLAY_IF_PAUSED"}) {
            send(action);
            assertEquals(Stopped, service.state);
        }
        send("URL", A);
        play(1000);
        send("PLAY_IF_PAUSED");
        assertPlaying(Playing, A, 1000);
        // PLAY while playing restarts the track from 0, while PLAY while paused, at the end,
        // resumes at 1000.
        send("PLAY");
        assertPlaying(Playing, A, 0);
        play(1000);
        send("PAUSE_IF_PLAYING");
        assertPlaying(Paused, A, 1000);
        send("PAUSE");
        // Both requests on a paused player leave it paused at the same position.
        send("PAUSE_IF_PLAYING");
        assertPlaying(Paused, A, 1000);
        send("PLAY_IF_PAUSED");
        assertPlaying(Playing, A, 1000);
        send("PAUSE");
        assertPlaying(Paused, A, 1000);
        assertEquals("Bell (paused)", text());
        assertEquals(2, statuses.get(statuses.size() - 1).getIntExtra(AudioService.EXTRA_MODE, 0));
        send("PLAY");
        assertPlaying(Playing, A, 1000);
    }

    @Test
    public void stopReleasesAbandonsFocusAndEndsTheService() {
        send("URL", A);
        // The reference is kept because STOP releases this player, which then ends in the END
        // state.
        AudioPlayer player = service.player;
        send("STOP");
        assertEquals(Stopped, service.state);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(service.audioFocusRequest, shadowOf(service.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playlistPlaySkipAndRewind() {
        Playlist loaded = new Playlist("id", "name");
        loaded.tracks.add(new AudioItem(A, "a", "", "file"));
        loaded.tracks.add(new AudioItem(B, "b", "", "file"));
        AudioService.onPlaylistLoaded(loaded);
        // PLAY with no URL starts the first track of the loaded playlist.
        send("PLAY");
        assertPlaying(Playing, A, 0);
        send("SKIP");
        assertPlaying(Playing, B, 0);
        play(1000);
        // REWIND one second in goes back to 0 of the same track, not to the one before.
        send("REWIND");
        assertPlaying(Playing, B, 0);
        Playlist expanded = new Playlist("id", "name");
        expanded.tracks.addAll(loaded.tracks);
        expanded.tracks.add(new AudioItem(C, "c", "", "stream"));
        AudioService.onPlaylistExpanded(expanded);
        // The expanded playlist replaces the loaded one, so SKIP from B now reaches the third
        // track, a stream, which cannot seek.
        send("SKIP");
        assertPlaying(Playing, C, 0);
        assertFalse(service.player.supports(AudioPlayer.Capability.SEEK_TO));
    }

    @Test
    public void noisyOrFocusLossPausesAndGainResumes() {
        send("URL", A);
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast goes through the service's context, so the looper must run to
        // deliver it.
        play(0);
        assertEquals(Paused, service.state);
        send("PLAY");
        AudioManager.OnAudioFocusChangeListener listener = service.audioFocusRequest.getOnAudioFocusChangeListener();
        // No time has passed since PLAY, so a transient loss pauses at 0 and regaining focus
        // resumes there.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPlaying(Paused, A, 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(Playing, A, 0);
    }
}
