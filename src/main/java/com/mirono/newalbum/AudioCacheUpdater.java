/*
 * Runs each request on IntentService's worker thread in the foreground, with the notification that
 * AudioCacheSaver builds. It marks the key as downloaded and kept at its new path in the cache
 * map, writes the whole map back to the named private file and reports the outcome by local
 * broadcast, echoing the autoplay extras.
 */
package com.mirono.newalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH) in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else read from its file), saves that file and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mirono.newalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mirono.newalbum.extra.KEY");
        String path = intent.getStringExtra("com.mirono.newalbum.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The service's registered map is changed in place so its in-memory copy stays
            // current; otherwise a fresh map is read from the file, or starts empty when there is
            // no file.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists())
                    map.read(file);
            }
            // setPath runs first because it may delete a file at the key's previous path; a map
            // built here has no delete listener to report that to.
            map.setPath(key, path);
            map.setKeepFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The autoplay extras are echoed even on ERROR, and AUTOPLAY defaults to false.
        Intent done = new Intent("com.mirono.newalbum.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mirono.newalbum.extra.KEY", key);
        done.putExtra("com.mirono.newalbum.extra.PATH", path);
        done.putExtra("com.mirono.newalbum.extra.AUTOPLAY", intent.getBooleanExtra("com.mirono.newalbum.extra.AUTOPLAY", false));
        done.putExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
