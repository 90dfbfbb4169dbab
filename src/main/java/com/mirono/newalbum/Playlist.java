package com.mirono.newalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the playlist's flags, options, attributes and extras.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final int flags;
    public final int options;
    public final int attributes;
    public final String extras;
    public final List<AudioItem> tracks;

    /**
     * An empty playlist, to be expanded later.
     */
    public Playlist(String id, String name) {
        // Each empty playlist gets its own list.
        this(id, name, 0, 0, 0, "", new ArrayList<>());
    }

    /**
     * The playlist that the loader read (the context is not needed by this implementation).
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Takes the loader's playlist fields and its track list as is. loader.playlist must be
        // set, by the other loader constructor or a successful load.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.flags, loader.playlist.options,
                loader.playlist.attributes, loader.playlist.extras, loader.playlist.tracks);
    }

    private Playlist(String id, String name, int flags, int options, int attributes, String extras,
            List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.flags = flags;
        this.options = options;
        this.attributes = attributes;
        this.extras = extras;
        // The list is kept, not copied: changes to it show in this playlist. final fixes only the
        // reference.
        this.tracks = tracks;
    }

    /**
     * Reads a playlist from, or writes one to, a file: the time of writing, the playlist's fields,
     * the track count, then each track's url, title, description and type.
     */
    static class PlaylistLoader {
        /**
         * CANCELLED is set only from outside; load and write never set it.
         */
        enum LoadState { READING, WRITING, COMPLETED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /** The playlist to write, or the one read. */
        private Playlist playlist;

        /**
         * For load; playlist stays null until a load reads one.
         */
        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read the playlist from the app's private file, stopping once the state is CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.READING;
            // openFileInput reads from the app's private files directory. A missing file throws
            // FileNotFoundException, which is an IOException, so state becomes FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Every string is read with readUTF, so write must use writeUTF for the same
                // fields in the same order.
                final String id = in.readUTF();
                final String name = in.readUTF();
                final int flags = in.readInt();
                final int options = in.readInt();
                final int attributes = in.readInt();
                final String extras = in.readUTF();
                // The count comes from the file; a cancel stops the loop early, leaving fewer
                // tracks.
                final int count = in.readInt();
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Built even after a cancel, with the tracks read so far.
                playlist = new Playlist(id, name, flags, options, attributes, extras, tracks);
            } catch (IOException e) {
                // Set before rethrowing, replacing CANCELLED if a cancel came first.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled load keeps CANCELLED, so callers can tell its playlist is partial.
            if (!isCancelled()) {
                state = LoadState.COMPLETED;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Write the time of writing and the playlist, in the order load reads them.
         */
        void write(DataOutputStream out) throws IOException {
            // Stored as the time of this write and written first, as load reads it.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeInt(playlist.flags);
            out.writeInt(playlist.options);
            out.writeInt(playlist.attributes);
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes and
            // NullPointerException for null, so no field may be null.
            out.writeUTF(playlist.extras);
            // The count goes before the tracks so load knows how many to read.
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                out.writeUTF(item.url);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    static class PlaylistBuilder {
        enum ExpandState { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * volatile so a cancel from another thread is seen by the adding loop.
         */
        volatile ExpandState state = ExpandState.PENDING;
        int flags;
        int options;
        int attributes;
        String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Add a track per file; a missing title, description or type is empty. Stops on cancel.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancelled builder stays cancelled; further calls
            // add to the same list.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // files sets the track count. With 3 files and 2 titles, the third track's title is
            // "". The arrays themselves must not be null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A null entry also becomes "".
            return i < values.length && values[i] != null ? values[i] : "";
        }

        /**
         * The playlist built, or null once cancelled.
         */
        Playlist build() {
            // A cancelled builder gives null, never a partial playlist.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.COMPLETED;
            // tracks is shared with the returned playlist, so adding tracks to this builder later
            // changes that playlist too.
            return new Playlist(id, name, flags, options, attributes, extras, tracks);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
