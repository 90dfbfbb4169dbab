/*
 * Declares what clients of the bound audio cache service may call: query, download, delete and
 * flag cached files, look up their path and entry, and record download progress and state.
 */
package com.mirono.newalbum;

import android.app.PendingIntent;

/**
 * What a bound audio cache service offers its clients.
 */
public interface CacheServiceHolder {
    interface StatusListener {
        void setStatus(String key, CacheItem.CacheState state);
    }

    boolean isCached(String filename);

    boolean download(String filename);

    boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteCache(String key);

    void setKeepFlag(String filename, boolean keep);

    String getCachePath(String filename);

    CacheItem getCacheItem(String filename);

    void updateProgress(String filename, int pos);

    void setStatus(String filename, CacheItem.CacheState state);
}
