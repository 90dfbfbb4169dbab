package com.mirono.newalbum;

// SKELETON: to be filled in
class StreamStatus {
}
