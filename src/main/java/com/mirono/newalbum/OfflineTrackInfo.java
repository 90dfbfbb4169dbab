/*
 * A Runnable that shows track info for an item without fetched metadata. It removes dialog 3,
 * stops the buffer countdown and fills the activity's track-info fields from the item's title and
 * description, leaving the rest empty. It then shows dialog 2.
 */
package com.mirono.newalbum;

final class OfflineTrackInfo implements Runnable {
    OfflineTrackInfo(Audio548706 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio548706 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        activity.stopBufferCountdownTimer();
        activity.setScreenOn();
        this.activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.positionTrackInfo();
        activity.isShowingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
