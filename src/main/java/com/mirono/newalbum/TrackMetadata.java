package com.mirono.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track: artist, album and year.
 */
class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a cached file (an absolute path) or a URL on a new thread, and hands them
     * to the callback on the main thread: null when the track has no tags or cannot be read.
     */
    static void read(final String source, final MetadataCallback callback) {
        // Made on the calling thread but bound to the main looper, so read may be called from any
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            TrackMetadata metadata = null;
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                // A leading slash means a local path. Anything else is used as a URL, with no
                // extra request headers.
                if (source.startsWith("/")) {
                    retriever.setDataSource(source);
                } else {
                    retriever.setDataSource(source, new HashMap<String, String>());
                }
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // The result is null only when all three tags are missing.
                if (artist != null || album != null || year != null) {
                    metadata = new TrackMetadata(artist, album, year);
                }
            } catch (RuntimeException | IOException e) {
                // Unreadable: delivered as no tags.
            }
            // The lambda can capture only an effectively final variable, and metadata is
            // reassigned.
            final TrackMetadata result = metadata;
            // Posted on failure too, so the callback always runs exactly once.
            handler.post(() -> callback.onMetadata(result));
        }, "TrackMetadata").start();
    }
}
