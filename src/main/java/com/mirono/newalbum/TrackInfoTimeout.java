/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mirono.newalbum;

import android.widget.Toast;

final class TrackInfoTimeout implements Runnable {
    TrackInfoTimeout(Audio548706 activity) {
        this.activity = activity;
    }

    final Audio548706 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
