package com.cyvinex.passengercollectionalbum;

import android.net.Uri;
import android.os.Environment;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files of one cache file, keyed by their URI. The saver, loader and updater
 * services read and write it on their own threads, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleteFinished(String filename, String path, boolean success);
    }

    /**
     * Stands for "no map yet". AudioCacheService replaces it with a new map in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every status change. */
    StatusListener statusListener;
    /**
     * Where the owner hears of file deletions. AudioCacheService attaches and detaches it; the map
     * itself deletes no files.
     */
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * True when the map holds a record of the URI, whether or not its file is there.
     */
    public boolean isInCache(String key) {
        return this.items.containsKey(key);
    }

    public void setStatus(String key, CacheStatus status) {
        CacheItem item = this.itemToChange(key);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onItemStatusChanged(key, status);
            }
        }
    }

    public CacheStatus getStatus(String key) {
        return this.getItem(key).status;
    }

    public void setFlag(String key, boolean downloaded) {
        this.itemToChange(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        this.itemToChange(key).progress = progress;
    }

    /**
     * An unknown URI gives an empty item that is not added to the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public String getFilePath(String key) {
        return this.getItem(key).path;
    }

    public void setFilePath(String key, String path) {
        this.itemToChange(key).path = (path != null) ? path : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * The file for a URI in getDirectory(): its last path segment, prefixed with the URI's hash so
     * that equal names from different places do not share a file.
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(this.getDirectory(), Integer.toHexString(key.hashCode()) + "-" + ((name != null) ? name : "")).getPath();
    }

    /**
     * Items of other replace this map's items for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        this.items.putAll(other.items);
    }

    private CacheItem itemToChange(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * One JSON object: each URI maps to {"path": ..., "downloaded": ...}. Statuses are not kept.
     */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("path", entry.getValue().path);
            item.put("downloaded", entry.getValue().downloaded);
            json.put(entry.getKey(), item);
        }
        return json.toString();
    }

    /**
     * A read item is DOWNLOADED when its flag is set, else READY.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap cache = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.status = item.downloaded ? CacheStatus.DOWNLOADED : CacheStatus.READY;
            cache.items.put(key, item);
        }
        return cache;
    }
}
