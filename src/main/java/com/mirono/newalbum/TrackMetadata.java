package com.mirono.newalbum;

// SKELETON: to be filled in
class TrackMetadata {
    String artist;
    String album;
    String year;
}
