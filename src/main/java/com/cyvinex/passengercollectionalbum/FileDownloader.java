/*
 * Each request passes through onStartCommand on the main thread, which records its URI in
 * requested. onHandleIntent then runs it on the single worker thread through download, and
 * afterwards clears the URI from requested and cancelled. A cancel request only adds its URI to
 * cancelled, which download checks before starting and before writing each chunk. A download that
 * returns normally sends DOWNLOADING, any number of PROGRESS reports and one of DOWNLOADED,
 * CANCELLED or ERROR; a cancel seen before starting makes CANCELLED the only broadcast.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a local
 * broadcast. A cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel is an intent with this action carrying the URI to stop in EXTRA_FROM_URI;
     * onHandleIntent skips it, so it never reaches download.
     */
    static final String ACTION_CANCEL = "com.cyvinex.passengercollectionalbum.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.cyvinex.passengercollectionalbum.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.cyvinex.passengercollectionalbum.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.cyvinex.passengercollectionalbum.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyvinex.passengercollectionalbum.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.cyvinex.passengercollectionalbum.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.cyvinex.passengercollectionalbum.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.cyvinex.passengercollectionalbum.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.cyvinex.passengercollectionalbum.extra.ERROR_MESSAGE";
    static final String EXTRA_ERROR_CODE = "com.cyvinex.passengercollectionalbum.extra.ERROR_CODE";

    /**
     * URIs queued or being downloaded. A cancel is accepted only for one of these, so a late cancel
     * cannot stop a later download of the same URI.
     */
    private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Holds URIs whose cancel was accepted. onStartCommand writes it on the main thread while
     * download reads it on the worker thread, which is why the set is concurrent.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is busy with the
     * download. The cancel intent still goes to the queue, where it is skipped, so that the
     * service stops itself after the last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            // Recording the URI here, before the intent waits in the queue, lets a cancel that
            // arrives while the request is still queued be accepted; download then sends only
            // CANCELLED without connecting.
            this.requested.add(uri);
        } else if (this.requested.contains(uri)) {
            this.cancelled.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // The URI is added again because an earlier request for the same URI removes it in its
        // finally block; without this, a cancel sent while this later request runs would be
        // dropped.
        this.requested.add(uri);
        try {
            this.download(intent, uri);
        } finally {
            // These removals run even when download throws, so neither set keeps the URI past this
            // request.
            this.requested.remove(uri);
            this.cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri) {
        if (this.cancelled.contains(uri)) {
            this.send(this.newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }
        this.send(this.newBroadcast(BROADCAST_DOWNLOADING, request));

        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        // The file is deleted only when this download wrote to it and did not finish.
        boolean opened = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the download. For example, a 404 gives code 404
            // and the message "404 Not Found" when the server sends that reason phrase.
            if ((code < 200) || (code >= 300)) {
                String message = connection.getResponseMessage();
                this.sendError(request, (message != null) ? (code + " " + message) : String.valueOf(code), code);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // With no Content-Type header or no refused list the check is skipped, so the body is
            // saved whatever its type.
            if ((contentType != null) && (unacceptable != null)) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptable) {
                    // Case is ignored, so "Text/HTML" is refused as well. The error message shows
                    // the full header, parameters included, with code -3.
                    if (refused.equalsIgnoreCase(mimeType)) {
                        this.sendError(request, getString(R.string.unacceptable_content_type, contentType), -3);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, and that value goes out
            // unchanged as TOTAL_BYTES, so receivers can see -1.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            boolean finished;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // This is set only after both streams are open, so a failure to reach the body or
                // to create the file leaves any existing file at TO_PATH in place.
                opened = true;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so the chunk read after a cancel is
                    // dropped and the loop ends with count still positive.
                    if (this.cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;

                    // At most two progress reports a second. The first chunk is always reported.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = this.newBroadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        this.send(progress);
                    }
                }
                // read on a non-empty buffer returns at least one byte or -1, so count is -1 only
                // when the whole body was read.
                finished = (count == -1);
            }

            if (finished) {
                this.send(this.newBroadcast(BROADCAST_DOWNLOADED, request));
            } else {
                file.delete();
                this.send(this.newBroadcast(BROADCAST_CANCELLED, request));
            }
        } catch (IOException ex) {
            // An I/O failure after opening, including one while closing the streams, removes the
            // partial file; the message falls back to ex.toString() when getMessage gives null.
            if (opened) {
                file.delete();
            }
            String message = ex.getMessage();
            this.sendError(request, (message != null) ? message : ex.toString(), -1);
        } finally {
            if (connection != null) {
                // This runs on every exit, including the early returns for a refused status or
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast echoes the request's URI, path, cache file name and autoplay extras.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list it to match,
        // as Downloader's does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // A request without AUTOPLAY_INTENT yields null here, which is passed on as a null extra.
        PendingIntent pendingIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
        return broadcast;
    }

    private void sendError(Intent request, String message, int code) {
        Intent error = this.newBroadcast(BROADCAST_ERROR, request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_ERROR_CODE, code);
        this.send(error);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
