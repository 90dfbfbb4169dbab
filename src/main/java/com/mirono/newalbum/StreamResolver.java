package com.mirono.newalbum;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream server, off the main thread, what it streams: an HTTP GET with
 * {@code Icy-MetaData: 1}, answered by its icy-* headers.
 */
class StreamResolver {
    /** An HTML page came back instead of a stream. */
    static final int ERROR_HTML = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECT = -2;
    /** The answer has no stream headers. */
    static final int ERROR_NOT_A_STREAM = -3;
    /** The most of a page's text kept for onError. */
    private static final int MAX_PAGE_CHARS = 8192;

    /** Told the result on the main thread. */
    interface TrackCallback {
        void onError(String page, int code);
        void onResolved(StreamStatus streamStatus);
    }

    private final String url;
    private final TrackCallback callback;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread resolves.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    StreamResolver(String url, TrackCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /** Starts the request on a new thread. */
    void start() {
        // Each call starts one new thread and sends one callback.
        new Thread(this::resolve, "StreamResolver").start();
    }

    private void resolve() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Asks the stream server to answer with its icy-* headers.
            connection.setRequestProperty("Icy-MetaData", "1");
            // 10 seconds for the connect and for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // For 400 and above, getInputStream throws, so the error body is read instead.
            // getErrorStream can give null, which readPage turns into "".
            final InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String type = connection.getContentType();
            final String name = connection.getHeaderField("icy-name");
            final String genre = connection.getHeaderField("icy-genre");
            final String bitrate = connection.getHeaderField("icy-br");
            final String description = connection.getHeaderField("icy-description");
            // HTML is checked first, so a page with icy headers is still an error. Lower-casing
            // lets "Text/HTML; charset=utf-8" match.
            if (type != null && type.toLowerCase().startsWith("text/html")) {
                final String page = readPage(in);
                handler.post(() -> callback.onError(page, ERROR_HTML));
            } else if (name == null && genre == null && bitrate == null && description == null) {
                final String body = readPage(in);
                handler.post(() -> callback.onError(body, ERROR_NOT_A_STREAM));
            } else {
                final StreamStatus status = new StreamStatus(name, genre, bitrate, description);
                handler.post(() -> callback.onResolved(status));
            }
        } catch (IOException e) {
            // Any IOException, a timeout or a failed page read included, is reported as
            // ERROR_CONNECT with no page.
            handler.post(() -> callback.onError(null, ERROR_CONNECT));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads up to MAX_PAGE_CHARS of the answer's text. */
    private static String readPage(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        final StringBuilder page = new StringBuilder();
        // Closing the reader also closes the stream.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            final char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the text can pass it by less than one
            // buffer: at most 8191 + 1024 = 9215 chars.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }
}
