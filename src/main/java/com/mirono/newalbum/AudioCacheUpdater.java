package com.mirono.newalbum;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled in
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
