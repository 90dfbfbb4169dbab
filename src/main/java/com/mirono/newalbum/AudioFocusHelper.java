package com.mirono.newalbum;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService: a loss pauses the service, a gain resumes it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // True only when granted.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26. */
    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26. */
    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain resumes only a paused service.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.processPlayIfPausedRequest(null);
        } else if (focusChange < 0) {
            // A lasting loss gives the focus up: the next play asks for it again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.audioFocus = AudioService.AudioFocus.NoFocus;
            }
            service.processPauseIfPlayingRequest();
        }
    }
}
