package com.mirono.newalbum;

/**
 * Receives the tags read for a track, or null when it has none.
 */
interface MetadataCallback {
    /**
     * TrackMetadata.read calls this on the main thread; check for null first.
     */
    void onMetadata(TrackMetadata trackMetadata);
}
