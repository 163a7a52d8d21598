package com.cyvinex.passengercollectionalbum;

/**
 * How a download ended: the downloaded file's path, or null when the download failed.
 */
final class DownloadResult {

    final String path;

    DownloadResult(String path) {
        this.path = path;
    }
}
