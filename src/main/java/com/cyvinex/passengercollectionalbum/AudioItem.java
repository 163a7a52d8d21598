package com.cyvinex.passengercollectionalbum;

import java.io.File;

/**
 * One track of an album: its remote url and the local file it is downloaded to.
 */
final class AudioItem {

    final String title;
    final String description;
    final String url;
    String path;

    AudioItem(String title, String description, String url, String path) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.path = path;
    }

    boolean isDownloaded() {
        return (this.path != null) && new File(this.path).exists();
    }

    /**
     * The list shows the title.
     */
    @Override
    public String toString() {
        return this.title;
    }
}
