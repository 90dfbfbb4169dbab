/*
 * Plays soundboard sounds on top of AudioService, using its own action strings for the base
 * class's request handlers. Intents arrive through onStartCommand, which picks a handler by action
 * alone. The noisy-audio receiver, registered in onCreate and unregistered in onDestroy, feeds a
 * PAUSE intent straight into that method. Audio focus is transient with ducking. On API 26 and
 * later it uses a lazily built AudioFocusRequest; older versions use the stream-based call. The
 * audioFocus field tracks the result. Playback lifecycle and progress hooks are left empty.
 */
package com.mirono.newalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built on first use by getAudioFocusRequest and then reused, so requesting and abandoning
     * focus pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is not sent through the system. It is handed to this instance's
                // onStartCommand, which dispatches on the action string, so the named component
                // class plays no part in routing.
                Intent pauseIntent = new Intent("com.mirono.newalbum.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                pauseIntent.putExtra("com.mirono.newalbum.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void processPlayRequest(Intent intent) {
        // Restart the sound from the beginning when it is already playing.
        if (state == AudioService.State.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.processPlayRequest(intent);
    }

    @Override
    protected final void onTrackProgress(String trackUrl, long position) {
    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onTrackChanged(String trackUrl) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mirono.newalbum.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mirono.newalbum.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mirono.newalbum.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mirono.newalbum.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mirono.newalbum.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Transient focus that allows ducking. Delayed gain is accepted, so a request may be
            // granted later. Because the request says it will pause when ducked, the system does
            // not lower the volume itself and reports the change to the listener instead.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Focus is marked lost only when the helper reports that the abandon succeeded; a failed
        // abandon leaves the state Focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = AudioService.AudioFocus.NoFocus;
                return;
            }
        } else if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioService.AudioFocus.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister through the same
            // context. Any exception is swallowed, so a failure here does not stop the service
            // from starting.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws; swallowing it keeps
            // onDestroy from failing when registration failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state becomes Playing as soon as the player is prepared. The notification shows the
        // track title followed by the localized playing label in parentheses.
        setState(AudioService.State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed below, does nothing, and the method still returns
        // START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mirono.newalbum.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.mirono.newalbum.soundboard.action.PAUSE".equals(action)) {
                // Every PAUSE intent, including the one from the noisy receiver, reaches the
                // handler with true.
                processPauseRequest(true);
            } else if ("com.mirono.newalbum.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.mirono.newalbum.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.mirono.newalbum.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.mirono.newalbum.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mirono.newalbum.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mirono.newalbum.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is asked for when focus is already held. The field changes only when the
            // helper reports that the request was granted.
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = AudioService.AudioFocus.Focused;
                return;
            }
        } else if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioService.AudioFocus.Focused;
        }
    }
}
