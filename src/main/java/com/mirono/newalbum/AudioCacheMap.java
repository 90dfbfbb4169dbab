/*
 * Keeps one cache record per track key in a synchronized, insertion-ordered map and reads or
 * writes it as a binary file: an entry count, then for each entry the key, path, keep flag, state
 * name and progress. Writers go through entry(), which creates a missing item, while getItem()
 * never adds one. A path change deletes the replaced file and reports it to the delete listener; a
 * state change is reported to the status listener.
 */
package com.mirono.newalbum;

import android.app.ActivityThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache record of one cache file: track URL to CacheItem. Reads and writes itself for
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * A shared map with no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public DeleteListener deleteListener;
    public CacheServiceHolder.StatusListener statusListener;
    /**
     * LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * added; iterating over it needs the map's own lock.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<>());

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item for key, added when missing. */
    private CacheItem entry(String key) {
        // Holding the lock makes the lookup and the insert one step, so two threads cannot create
        // two items for one key.
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }

    boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).keep;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /** Sets key's path; a different old path whose file exists is deleted and reported. */
    void setPath(String key, String path) {
        CacheItem item = entry(key);
        String old = item.path;
        item.path = path;
        // Deletes only when the old path was set, differs from the new one and still exists on
        // disk. For example, moving an entry from a temp path to a final path deletes the temp
        // file and reports whether that worked.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean success = new File(old).delete();
            if (deleteListener != null)
                deleteListener.onDeleted(key, old, success);
        }
    }

    /** A file in getDirectory() named from the key. */
    String createPath(String key) {
        return new File(getDirectory(), key.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /** The app's external cache folder for audio. */
    String getDirectory() {
        return new File(ActivityThread.currentApplication().getExternalCacheDir(), "audio").getPath();
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A lookup of an unknown key gets CacheItem.empty() and leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null)
            statusListener.setStatus(key, state);
    }

    void setKeepFlag(String key, boolean keep) {
        entry(key).keep = keep;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Takes the entries of other that this map lacks. */
    void mergeFrom(AudioCacheMap other) {
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                items.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Entries merge into those already present: a key read again has its fields
            // overwritten, and a count of zero or less reads nothing.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = entry(in.readUTF());
                item.path = in.readUTF();
                item.keep = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
    }

    void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Holding the lock for the whole loop keeps the count written first equal to the
            // number of entries that follow.
            synchronized (items) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.keep);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        }
    }
}
