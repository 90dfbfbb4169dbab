package com.mirono.newalbum;

// SKELETON: to be filled in
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public DeleteListener deleteListener;
    public CacheServiceHolder.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    boolean hasEntry(String key) { return false; }
    boolean isCached(String key) { return false; }
    String getPath(String key) { return ""; }
    void setPath(String key, String path) {}
    String createPath(String key) { return ""; }
    String getDirectory() { return ""; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    void setStatus(String key, CacheItem.CacheState state) {}
    void setKeepFlag(String key, boolean keep) {}
    void setProgress(String key, int progress) {}
    void mergeFrom(AudioCacheMap other) {}
}
