package com.mirono.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A service that plays one track at a time in the foreground: a URL it is given, or a track of the
 * playlist the playlist service loaded or expanded. Subclasses name the actions and the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String EXTRA_URL = "com.mirono.newalbum.extra.URL";
    public static final String EXTRA_TITLE = "com.mirono.newalbum.extra.TITLE";
    /** Local broadcast of the playback status, with the track URL, position (ms) and mode. */
    public static final String BROADCAST_PLAYBACK_STATUS = "com.mirono.newalbum.soundboard.broadcast.PLAYBACK_STATUS";
    public static final String EXTRA_TRACK_URL = "com.mirono.newalbum.soundboard.extra.TRACK_URL";
    public static final String EXTRA_POSITION = "com.mirono.newalbum.soundboard.extra.POSITION";
    /** getPlayMode() when playing, getPauseMode() when paused, 0 otherwise. */
    public static final String EXTRA_MODE = "com.mirono.newalbum.soundboard.extra.MODE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    enum State { Stopped, Preparing, Playing, Paused }
    enum AudioFocus { NoFocus, Focused }

    /** The playlist PLAY (when stopped without a URL) and SKIP play from. */
    static volatile Playlist playlist;

    State state = State.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /** The track being played, and the index of the playlist's current track. */
    private AudioItem track;
    /**
     * Starts at 0; playUrl moves it when the URL is in the playlist.
     */
    private int trackIndex;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    /** Resumes when paused; when stopped plays the intent's URL, else the playlist's current track. */
    void processPlayRequest(Intent intent) {
        // Preparing or Playing: nothing to do.
        if (state == State.Paused) {
            resume();
        } else if (state == State.Stopped) {
            String url = intent.getStringExtra(EXTRA_URL);
            if (url != null) {
                playUrl(url, intent.getStringExtra(EXTRA_TITLE));
            } else {
                playTrackAt(trackIndex);
            }
        }
    }

    void processUrlRequest(Intent intent) {
        playUrl(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
    }

    /** Pauses when playing; when stopped, ends the service unless told to ignore that. */
    void processPauseRequest(boolean ignoreIfStopped) {
        if (state == State.Playing) {
            pause();
        } else if (state == State.Stopped && !ignoreIfStopped) {
            // Pausing a stopped service ends it unless ignoreIfStopped.
            processStopRequest();
        }
    }

    void processPauseIfPlayingRequest() {
        if (state == State.Playing) {
            pause();
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (state == State.Paused) {
            resume();
        }
    }

    void processSkipRequest() {
        // Wraps through playTrackAt: with 3 tracks, index 2 skips to 3 % 3 = 0.
        playTrackAt(trackIndex + 1);
    }

    /** Plays the track from its start: seeks back when it can, else prepares it again. */
    void processRewindRequest() {
        // A live stream cannot seek, so it is prepared again from its URL.
        if ((state == State.Playing || state == State.Paused) && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
            resume();
        } else if (track != null) {
            playTrack(track);
        }
    }

    void processStopRequest() {
        // State first, so the player is not touched while it is released below.
        setState(State.Stopped);
        // Released and nulled so the next playTrack creates a new player.
        if (player != null) {
            player.release();
            player = null;
        }
        abandonAudioFocus();
        onPlaybackStopped();
        updatePlaybackStatus();
        // The notification is removed before the service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Records the state; the player prepares, starts or pauses to match. */
    void setState(State newState) {
        state = newState;
        // With no player only the state is recorded.
        if (player == null) {
            return;
        }
        if (newState == State.Preparing) {
            // Returns at once; the prepared callback follows.
            player.prepareAsync();
        } else if (newState == State.Playing) {
            player.start();
        } else if (newState == State.Paused) {
            player.pause();
        }
    }

    /** Shows the foreground notification with that text and the playback buttons. */
    void updateNotification(String text) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true)
                .addAction(action(android.R.drawable.ic_media_rew, R.string.audio_rewind, getRewindAction()));
        // Pause while playing, Play in every other state.
        if (state == State.Playing) {
            builder.addAction(action(android.R.drawable.ic_media_pause, R.string.audio_pause, getPauseAction()));
        } else {
            builder.addAction(action(android.R.drawable.ic_media_play, R.string.audio_play, getPlayAction()));
        }
        builder.addAction(action(android.R.drawable.ic_media_next, R.string.audio_skip, getSkipAction()))
                .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, R.string.audio_stop, getStopAction()));
        // Each update replaces the notification with the same id.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private Notification.Action action(int icon, int label, String action) {
        // All actions share request code 0; their intent actions differ, so each gets its own
        // PendingIntent. getClass() targets the concrete subclass.
        PendingIntent intent = PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(label), intent).build();
    }

    /** Broadcasts (locally) the track URL, position and mode. */
    void updatePlaybackStatus() {
        String url = track == null ? null : track.url;
        // Position 0 without a player.
        int position = player == null ? 0 : player.getCurrentPosition();
        onTrackProgress(url, position);
        Intent intent = new Intent(BROADCAST_PLAYBACK_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_URL, url);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_MODE, state == State.Playing ? getPlayMode() : state == State.Paused ? getPauseMode() : 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    String getTrackTitle() {
        return track == null ? "" : track.title;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Plays a URL; when the playlist holds it, it becomes the current track and gives the type. */
    private void playUrl(String url, String title) {
        String trackType = "file";
        Playlist list = playlist;
        // No break: a URL listed twice takes the last match. A URL not in the playlist plays as
        // "file".
        for (int i = 0; list != null && i < list.tracks.size(); i++) {
            if (list.tracks.get(i).url.equals(url)) {
                trackIndex = i;
                trackType = list.tracks.get(i).trackType;
            }
        }
        playTrack(new AudioItem(url, title, "", trackType));
    }

    /** Plays the playlist's track at that index (wrapping past the end); nothing without tracks. */
    private void playTrackAt(int index) {
        Playlist list = playlist;
        if (list != null && !list.tracks.isEmpty()) {
            // The index must be non-negative; the modulo wraps past the end.
            trackIndex = index % list.tracks.size();
            playTrack(list.tracks.get(trackIndex));
        }
    }

    /** Prepares the track from its start; onPrepared starts it. */
    private void playTrack(AudioItem item) {
        // Focus is requested before preparing.
        requestAudioFocus();
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // Reset returns a reused player to idle so setDataSource is allowed again.
            player.reset();
            onPlaybackReset();
        }
        // Set before setDataSource, so a failure's stop broadcast carries this track's URL.
        track = item;
        player.trackType = item.trackType;
        // Attributes must be set before prepare.
        player.setAudioAttributes(getAudioAttributes());
        try {
            player.setDataSource(item.url);
        } catch (IOException e) {
            // A bad data source stops the whole service.
            processStopRequest();
            return;
        }
        onTrackChanged(item.url);
        // Preparing makes setState call prepareAsync.
        setState(State.Preparing);
    }

    private void pause() {
        // The player pauses before the notification and status say paused.
        setState(State.Paused);
        onPlaybackPaused();
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        updatePlaybackStatus();
    }

    private void resume() {
        // Asked again on each resume, as a lasting loss sets audioFocus back to NoFocus.
        requestAudioFocus();
        setState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackStatus();
    }

    abstract int getPlayMode();
    abstract int getPauseMode();
    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();
    abstract AudioFocusRequest getAudioFocusRequest();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();
    protected abstract void onTrackChanged(String trackUrl);
    protected abstract void onTrackProgress(String trackUrl, long position);
    protected abstract void onPlaybackReset();
    protected abstract void onPlaybackStopped();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackCompleted();

    /** The track ended: playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Playback ends here rather than moving to the next track.
        processStopRequest();
    }

    /** The player failed: playback stops. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        processStopRequest();
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
