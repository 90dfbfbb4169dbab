package com.mirono.newalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground: writes AudioCacheService's map for FILENAME to that file and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The small notification a cache service started in the foreground shows while it works. */
    static void startForeground(Service service) {
        // Used by AudioCacheSaver and AudioCacheUpdater; both show notification id 1.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground from creation, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered for the file.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent done = new Intent("com.mirono.newalbum.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mirono.newalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
