package com.mirono.newalbum;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled in
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
