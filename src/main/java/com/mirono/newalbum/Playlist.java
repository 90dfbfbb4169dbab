package com.mirono.newalbum;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be filled in
public class Playlist {
    public final String id;
    public final String name;
    public final int flags;
    public final int options;
    public final int attributes;
    public final String extras;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name) {
        this.id = id; this.name = name; flags = 0; options = 0; attributes = 0; extras = ""; tracks = new ArrayList<>();
    }

    Playlist(PlaylistLoader loader, Context context) {
        this((String) null, null);
    }

    static class PlaylistLoader {
        enum LoadState { READING, WRITING, COMPLETED, FAILED, CANCELLED }
        public volatile LoadState state;
        public long timestamp;
        PlaylistLoader() {}
        PlaylistLoader(Playlist playlist) {}
        void load(Context context, String filename) throws IOException {}
        boolean isCancelled() { return false; }
        void write(DataOutputStream out) throws IOException {}
    }

    static class PlaylistBuilder {
        enum ExpandState { PENDING, RUNNING, COMPLETED, CANCELLED }
        volatile ExpandState state;
        int flags;
        int options;
        int attributes;
        String extras;
        PlaylistBuilder(String id, String name) {}
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        Playlist build() { return null; }
        void cancel() {}
        boolean isCancelled() { return false; }
    }
}
