package com.mirono.newalbum;

// SKELETON: to be filled in
class StreamResolver {
    interface TrackCallback {
        void onError(String page, int code);
        void onResolved(StreamStatus streamStatus);
    }
}
