package com.mirono.newalbum;

/**
 * Callback for a stream lookup started from the track info request for one item.
 */
final class Audio548706$16 implements StreamResolver.TrackCallback {
    Audio548706$16(Audio548706 audio548706, AudioItem audioItem) {
        this.activity = audio548706;
        this.item = audioItem;
    }

    final Audio548706 activity;
    final AudioItem item;

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 keep the returned text on the activity; any other error code is dropped.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }

    @Override
    public final void onResolved(StreamStatus streamStatus) {
        activity.showTrackInfoDialog(this.item, streamStatus);
    }
}
