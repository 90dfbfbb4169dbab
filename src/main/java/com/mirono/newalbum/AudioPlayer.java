package com.mirono.newalbum;

import android.media.MediaPlayer;

/**
 * The MediaPlayer an AudioService drives; it knows the type of the track it plays, as a live
 * stream cannot seek. seekTo(int) is MediaPlayer's.
 */
public class AudioPlayer extends MediaPlayer {
    enum Capability { SEEK_TO }

    /** The type of the current track: "stream" for a live stream. */
    String trackType;

    /**
     * The capability argument is ignored: seeking follows the track type only, and a null type
     * counts as seekable.
     */
    boolean supports(Capability capability) {
        return !"stream".equals(trackType);
    }
}
