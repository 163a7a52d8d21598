/*
 * Each load intent is handled on the IntentService worker thread. onHandleIntent calls load, which
 * reads the whole file as UTF-8 text and parses it with AudioCacheMap.fromJson. It then sends
 * exactly one local broadcast, LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and the request's
 * MERGE_AND_DELETE flag (false when absent) so the receiver knows what to do with the map.
 * AudioCacheUpdater also calls load directly.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads FILENAME from the app's files area into a new map and registers it with
 * AudioCacheService.putCache under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");

        Intent broadcast = new Intent();
        try {
            // load runs before putCache, so a failed read or parse registers nothing; only the
            // broadcast action tells the caller what happened.
            AudioCacheService.putCache(filename, load(this, filename));
            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException ex) {
            // This clause must precede the IOException clause, since FileNotFoundException is its
            // subclass; it is how a missing file, thrown by openFileInput, is told apart from a
            // read or parse failure.
            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException ex) {
            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(text.toString());
    }
}
