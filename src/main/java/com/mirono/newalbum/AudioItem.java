/*
 * Holds a track's URL, title, description and type, all of them final; a trackType of "stream"
 * marks a live stream for the main screen and the player.
 */
package com.mirono.newalbum;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
