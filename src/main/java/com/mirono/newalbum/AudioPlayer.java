package com.mirono.newalbum;

import android.media.MediaPlayer;

// SKELETON: to be filled in
public class AudioPlayer extends MediaPlayer {
    enum Capability { SEEK_TO }

    boolean supports(Capability capability) { return true; }
}
