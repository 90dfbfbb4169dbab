/*
 * A metadata callback that removes dialog 3, stops the buffer countdown and fills the activity's
 * track-info fields. It takes the title and description from the item and artist, album and year
 * from the metadata, then shows dialog 2.
 */
package com.mirono.newalbum;

final class TrackInfoMetadataCallback implements MetadataCallback {
    TrackInfoMetadataCallback(Audio548706 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio548706 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        activity.stopBufferCountdownTimer();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.positionTrackInfo();
        activity.isShowingTrackInfo = true;
        activity.setScreenOn();
        this.activity.showDialog(2);
    }
}
