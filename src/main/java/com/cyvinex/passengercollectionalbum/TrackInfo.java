package com.cyvinex.passengercollectionalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is empty.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String genre;
    final String year;

    private TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * Reads the tags of a file. Call it off the main thread.
     *
     * @return the tags, or null when the file has none
     * @throws IOException when the file cannot be read
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String[] tags = new String[5];
            int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
                    MediaMetadataRetriever.METADATA_KEY_YEAR };
            boolean tagged = false;
            for (int i = 0; i < keys.length; i++) {
                String tag = retriever.extractMetadata(keys[i]);
                tagged |= (tag != null);
                tags[i] = (tag != null) ? tag : "";
            }
            return tagged ? new TrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]) : null;
        } catch (RuntimeException e) {
            throw new IOException("Cannot read the tags of " + path, e);
        } finally {
            retriever.release();
        }
    }
}
