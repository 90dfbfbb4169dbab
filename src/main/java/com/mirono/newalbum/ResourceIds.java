package com.mirono.newalbum;

/**
 * The styleable arrays the custom views read, as aapt writes them in R.
 */
final class ResourceIds {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
