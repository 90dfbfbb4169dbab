package com.mirono.newalbum;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;

// SKELETON: to be filled in
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State { Stopped, Preparing, Playing, Paused }
    enum AudioFocus { NoFocus, Focused }

    State state = State.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;

    static void onPlaylistLoaded(Playlist playlist) {}
    static void onPlaylistExpanded(Playlist playlist) {}

    void processPlayRequest(Intent intent) {}
    void processUrlRequest(Intent intent) {}
    void processPauseRequest(boolean ignoreIfStopped) {}
    void processPauseIfPlayingRequest() {}
    void processPlayIfPausedRequest(Intent intent) {}
    void processSkipRequest() {}
    void processRewindRequest() {}
    void processStopRequest() {}
    void setState(State state) {}
    void updateNotification(String text) {}
    void updatePlaybackStatus() {}
    String getTrackTitle() { return ""; }
    AudioAttributes getAudioAttributes() { return null; }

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

    @Override
    public void onCompletion(MediaPlayer mp) {}
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) { return false; }
}
