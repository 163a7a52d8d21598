package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one, and saves that cache.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService on 8.0 and later. The channel is AudioCacheService's;
        // the id is this service's own, so stopping it leaves the other notifications alone.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    /**
     * Marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME: the registered map, else
     * the one in the file, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cyvinex.passengercollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.KEY");
        String path = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.PATH");

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException ex) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);

            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.PATH", path);
            broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", false));
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT", pendingIntent);
        } catch (IOException | JSONException ex) {
            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
