/*
 * Downloads one URL to a file path per intent and reports each stage as a local broadcast.
 * onHandleIntent stores the intent in request and broadcasts DOWNLOADING. It then checks the HTTP
 * status and content type and streams the body to the file, sending throttled PROGRESS broadcasts.
 * It ends with DOWNLOADED, or with ERROR on any IOException. broadcast copies the request's
 * identifying extras into each of these, so receivers can match a broadcast to its download.
 */
package com.mirono.newalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, sending ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES; broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * The intent being handled; broadcast reads its extras, so it must be set before the first
     * broadcast.
     */
    private Intent request;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        request = intent;
        String to = intent.getStringExtra("com.mirono.newalbum.extra.TO_PATH");
        broadcast(new Intent("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.mirono.newalbum.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200 fails, including other 2xx codes; the thrown message reaches the
            // ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_failed, code));
            String type = connection.getContentType();
            // Keeps the bare type: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing header
            // becomes empty.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mirono.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException(getString(R.string.download_refused_type, type));
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at zero makes the first chunk always broadcast progress.
            long last = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two progress broadcasts a second
                    if (System.currentTimeMillis() - last >= 500) {
                        last = System.currentTimeMillis();
                        broadcast(new Intent("com.mirono.newalbum.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.mirono.newalbum.extra.PROGRESS_BYTES", done)
                                .putExtra("com.mirono.newalbum.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Sent only after try-with-resources has closed both streams.
            broadcast(new Intent("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            broadcast(new Intent("com.mirono.newalbum.FileDownloader.broadcast.ERROR")
                    .putExtra("com.mirono.newalbum.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Sends intent with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and autoplay extras. */
    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match, as the test's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            intent.putExtra("com.mirono.newalbum.extra." + name, request.getStringExtra("com.mirono.newalbum.extra." + name));
        // False when the request has no AUTOPLAY extra.
        intent.putExtra("com.mirono.newalbum.extra.AUTOPLAY", request.getBooleanExtra("com.mirono.newalbum.extra.AUTOPLAY", false));
        intent.putExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
