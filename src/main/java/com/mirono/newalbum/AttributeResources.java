package com.mirono.newalbum;

/**
 * The styleable arrays the custom views read, as aapt writes them in R.
 */
final class AttributeResources {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
