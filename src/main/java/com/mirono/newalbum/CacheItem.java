package com.mirono.newalbum;

/**
 * One entry of an audio cache map: where the track is stored, whether it is kept, and how its
 * download stands.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty until a storage path is set.
     */
    String path = "";
    boolean keep;
    CacheState state = CacheState.READY;
    int progress;

    /**
     * A fresh entry: empty path, not kept, READY, progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
