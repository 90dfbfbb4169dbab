/*
 * Runs on IntentService's worker thread: it finds the named cache file among the app's private
 * files, reads it into a new map and registers that map with the cache service. It then reports
 * the outcome by local broadcast.
 */
package com.mirono.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it with AudioCacheService; broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed on.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // A name the cache service marks as not found is reported as missing without reading the
        // file, even if the file exists.
        if (AudioCacheService.isMarkedNotFound(this, filename) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(file);
                AudioCacheService.registerMap(filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.mirono.newalbum.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mirono.newalbum.extra.FILENAME", filename);
        // Passed through unchanged, defaulting to false, for the broadcast's receiver.
        done.putExtra("com.mirono.newalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mirono.newalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
