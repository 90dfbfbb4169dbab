package com.mirono.newalbum;

import android.app.Activity;

// SKELETON: to be filled in
public class Audio548706 extends Activity {
    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean isShowingTrackInfo;

    void showTrackInfoDialog(AudioItem item, StreamStatus streamStatus) {}
    void stopBufferCountdownTimer() {}
    void positionTrackInfo() {}
    void setScreenOn() {}
}
