package com.mirono.newalbum;

/**
 * Callback for a stream lookup started from the track info request for one item.
 */
final class TrackInfoStreamCallback implements StreamResolver.TrackCallback {
    TrackInfoStreamCallback(Audio548706 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio548706 activity;
    final AudioItem item;

    @Override
    public final void onError(String page, int code) {
        // The text of a page that is no stream, or of an HTML page, is kept on the activity; any
        // other error is dropped.
        if (code == StreamResolver.ERROR_NOT_A_STREAM || code == StreamResolver.ERROR_HTML) {
            // Replaces any earlier page. ERROR_CONNECT leaves it and shows nothing.
            this.activity.lastBadHtml = page;
        }
    }

    @Override
    public final void onResolved(StreamStatus streamStatus) {
        // Runs on the main thread, where StreamResolver posts it.
        activity.showTrackInfoDialog(this.item, streamStatus);
    }
}
