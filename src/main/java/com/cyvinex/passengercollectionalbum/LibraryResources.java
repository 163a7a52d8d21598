package com.cyvinex.passengercollectionalbum;

/**
 * Resource ids that the library's views read, taken from the app's R.
 */
final class LibraryResources {

    static final class Styleable {
        /** Read by index: 0 fit, 1 heightRatio, 2 ratioParent, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
