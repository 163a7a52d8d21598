/*
 * On the IntentService worker thread, onHandleIntent looks the map up by name with
 * AudioCacheService.getCache and writes it with save, which serializes it through toJson. It then
 * sends one local broadcast, SAVED or ERROR, carrying FILENAME. AudioCacheUpdater calls save
 * directly for maps it loaded itself.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files area.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService on 8.0 and later. The channel is AudioCacheService's;
        // the id is this service's own, so stopping it leaves the other notifications alone.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        Intent broadcast = new Intent();
        // ERROR is set first so that both a null map and a caught failure fall through to it; only
        // a completed save replaces it.
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.ERROR");
        if (cache != null) {
            try {
                save(this, filename, cache);
                broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | JSONException ex) {
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // Serializing before openFileOutput means a JSONException leaves the existing file as it
        // was; MODE_PRIVATE then replaces the file's contents rather than appending to them.
        byte[] bytes = cache.toJson().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }
}
