package com.cyvinex.passengercollectionalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Registry of cache maps by cache file name, static so it outlives a single service instance
     * and is shared by every instance in the process. putCache creates it on first use as a
     * ConcurrentHashMap, and because putCache and getCache reject null or empty names and putCache
     * removes an entry instead of storing null, it never receives a null key or value.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file the current map belongs to. It stays empty until setCurrentCache or
     * selectCache picks one, and while it is empty, saves and loads that fall back to it do
     * nothing because startSaver and startLoader ignore empty names.
     */
    private String currentFilename = "";
    /**
     * Cache file to load once a running save settles. The saver receiver hands a non-empty value
     * to startLoader and clears it, and startLoader and the loader receiver also clear it when
     * that same name is loaded, so it is loaded at most once.
     */
    private String nextFilename = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder built around this instance, through which clients reach
        // the AudioCacheInterface methods.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first because every receiver registered below and every broadcast this service
        // sends goes through it; local broadcasts only reach receivers inside this process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a channel. The id "audio_cache" must match
        // the one getNotificationBuilder uses. The channel is kept quiet: low importance, hidden
        // on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left from an earlier lifetime is reused. Only a missing map or the shared EMPTY
        // placeholder is replaced, so the placeholder is never made current. The new map is built
        // with mapListener so that delete results it produces get reported.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // The status listener is attached even to a reused map, because onDestroy detaches it.
        // Without it, item changes would neither stamp lastChangeTime nor be re-broadcast.
        this.cacheMap.statusListener = this.itemStatusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same object cannot register it twice, and onDestroy unregisters and nulls each one. The
        // receivers read cacheMap without a null check. That holds because cacheMap is set above
        // before registration and is nulled in onDestroy only after they are unregistered.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.ERROR");
            // Every broadcast in this code adds CATEGORY_DEFAULT, and an intent matches a filter
            // only if the filter lists each category the intent carries, so each filter here adds
            // it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // No save is in flight yet. startSaver compares against this name, and the saver
                // receiver accepts results only for it.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // No load is in flight yet. startLoader skips a name equal to this one, and the
                // loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR results only for it.
                this.loadingFilename = "";
            }
        }

        // Updater results report items marked downloaded on behalf of another cache file. They
        // share the pending and counter bookkeeping of direct downloads.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no result broadcast can touch the map while it is saved and
        // detached. The save and load guard names are reset so the save below is not skipped as
        // already running.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save must run before cacheMap is nulled, since startSaver needs the map and
        // registers it in the static registry under currentFilename, where it outlives this
        // instance. Its SAVED result is no longer heard here, so lastSaveTime is not updated.
        this.saveIfChanged();

        // The map may stay in the static registry after this instance is gone, so its callbacks
        // into this service are cut to keep a later status change or delete result from reaching a
        // destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch only starts work or updates state and then returns; outcomes arrive later
        // through the inner receivers as broadcasts.
        String action = intent.getAction();

        if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.START")) {
        } else if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.SAVE_CACHE")) {
            // The FILENAME extra picks which cache file to save to. A missing or empty one falls
            // back to currentFilename, and if that is empty too, the save quietly does nothing.
            String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
            // use current if not specified
            if (((filename == null) || (filename.length() == 0)) && ((this.currentFilename != null) && (this.currentFilename.length() > 0))) {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is newer than
            // lastSaveTime; without it, the current map is saved even when unchanged. A save
            // already running under the same name makes startSaver drop this request.
            boolean only_if_changed = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving. startLoader then ignores the request if a load for that
            // name is already in flight, and the result is applied only if the name still equals
            // currentFilename when LOADED arrives.
            String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
            // use current if not specified
            if (((filename == null) || (filename.length() == 0)) && ((this.currentFilename != null) && (this.currentFilename.length() > 0))) {
                filename = this.currentFilename;
            }

            this.startLoader(filename);
        } else if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.DOWNLOAD")) {
            // The download extras map straight onto download(). Its boolean result, false when
            // offline or with no map or URI, is not reported back to the sender.
            String url = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT");

            this.download(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.cyvinex.passengercollectionalbum.AudioCache.action.DELETE")) {
            // DELETE takes the item's source URI, which is the key deleteFile looks up in the
            // current map, and removes the cached copy.
            String url = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");

            this.deleteFile(url);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redeliver these commands.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Always request a rebind
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. The KEY extra is the item's source URI. Each terminal
     * result removes the key from the pending set and, if it was pending, lowers activeDownloads.
     * The result that drains the counter saves any changes and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           if ("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
               // KEY carries the source URI and PATH the local file. A missing or empty key leaves
               // nothing to match, so the broadcast is dropped.
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.KEY");
               if ((filename != null) && (filename.length() > 0)) {
                   String filepath = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.PATH");

                   boolean autoplay = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", false);
                   // The autoplay callback fires as soon as the file is recorded. A PendingIntent
                   // cancelled by its owner throws CanceledException, which is swallowed so the
                   // bookkeeping below still runs.
                   if (autoplay) {
                       PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT");

                       try {
                           if (pendingIntent != null) {
                               pendingIntent.send();
                           }
                       } catch (PendingIntent.CanceledException ex) {
                       }
                   }

                   // Only a pending key lowers the counter, so a result for a download this
                   // instance never counted cannot push it down. The set is dropped to null once
                   // empty, which isPending treats as no downloads.
                   if (AudioCacheService.this.isPending(filename)) {
                       if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(filename);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                               AudioCacheService.this.pendingDownloads = null;
                           }
                       }

                       broadcastDownloaded(filename, filepath);

                       // Clamping at zero and acting only when the count reaches zero gives one
                       // save per batch. For example, two pending downloads give counts 2, 1 and
                       // 0, and only the drop to 0 starts the save and calls stopForeground(true),
                       // which also removes the progress notification.
                       AudioCacheService.this.activeDownloads--;
                       if (AudioCacheService.this.activeDownloads <= 0) {
                           AudioCacheService.this.activeDownloads = 0;
                           AudioCacheService.this.saveIfChanged();
                           AudioCacheService.this.stopForeground(true);
                       }
                   } else {
                       // An untracked result is still announced so listeners see the file as
                       // downloaded, but the counter and the foreground state do not change.
                       broadcastDownloaded(filename, filepath);
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
               // A cancelled update gets the same pending, counter, save and foreground
               // bookkeeping as a finished one, but nothing is sent to listeners.
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.KEY");
               if ((filename != null) && (filename.length() > 0)) {
                   if (AudioCacheService.this.isPending(filename)) {
                       if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(filename);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                               AudioCacheService.this.pendingDownloads = null;
                           }
                       }
                       AudioCacheService.this.activeDownloads--;
                       if (AudioCacheService.this.activeDownloads <= 0) {
                           AudioCacheService.this.activeDownloads = 0;
                           AudioCacheService.this.saveIfChanged();
                           AudioCacheService.this.stopForeground(true);
                       }
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
               // Errors are silent here as well; only the pending set, the counter, the save and
               // the foreground state are settled.
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.KEY");
               if ((filename != null) && (filename.length() > 0)) {
                   if (AudioCacheService.this.isPending(filename)) {
                       if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(filename);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                               AudioCacheService.this.pendingDownloads = null;
                           }
                       }
                       AudioCacheService.this.activeDownloads--;
                       if (AudioCacheService.this.activeDownloads <= 0) {
                           AudioCacheService.this.activeDownloads = 0;
                           AudioCacheService.this.saveIfChanged();
                           AudioCacheService.this.stopForeground(true);
                       }
                   }
               }
           }
       }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheSaver. Each action is honoured only when its FILENAME equals
     * savingFilename, so a late result from an earlier save under another name is ignored. Every
     * honoured result clears savingFilename so the next save under that name can start, and then
     * starts any load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           if ("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
               if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                   // Stamping the save time at completion makes hasUnsavedChanges false until a
                   // later change. For example, lastChangeTime 1000 and a save finishing at 1500
                   // gives 1000 > 1500, which is false.
                   AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                   Intent broadcast = new Intent();
                   broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.SAVED");
                   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
                   broadcastManager.sendBroadcast(broadcast);
                   // Cleared after the broadcast so that startSaver accepts a new save under the
                   // same name from here on.
                   AudioCacheService.this.savingFilename = "";

                   if ((AudioCacheService.this.nextFilename !=  null) && (AudioCacheService.this.nextFilename.length() > 0)) {
                       AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                       AudioCacheService.this.nextFilename = "";
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
               if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                   // A cancelled save leaves lastSaveTime alone, so hasUnsavedChanges stays true
                   // and the next saveIfChanged tries again.
                   AudioCacheService.this.broadcastCancelled(filename);
                   AudioCacheService.this.savingFilename = "";

                   if ((AudioCacheService.this.nextFilename !=  null) && (AudioCacheService.this.nextFilename.length() > 0)) {
                       AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                       AudioCacheService.this.nextFilename = "";
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
               if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                   // The error goes out without the file name, since broadcastError sends an empty
                   // FILE extra. lastSaveTime is untouched, so the changes still count as unsaved.
                   AudioCacheService.this.broadcastError();
                   AudioCacheService.this.savingFilename = "";

                   if ((AudioCacheService.this.nextFilename !=  null) && (AudioCacheService.this.nextFilename.length() > 0)) {
                       AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                       AudioCacheService.this.nextFilename = "";
                   }
               }
           }
       }
    }

    /**
     * Handles results from AudioCacheLoader in two modes, chosen by the MERGE_AND_DELETE extra. A
     * plain load applies only to the current cache file and is settled against loadingFilename. A
     * merge load, started by requestMergeAndDelete, folds another cache file's map into the
     * current one, deletes that file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           if ("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
               // The flag tells a merge request from a plain load. requestMergeAndDelete sets it
               // and leaves loadingFilename alone, so merge results are never matched against that
               // name.
               boolean merge_and_delete = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", false);

               if (merge_and_delete) {
                   boolean cancelled = true;

                   // A merge needs a non-empty name other than the current one and a map for that
                   // name in the static registry. If either is missing, cancelled stays true and
                   // nothing is changed, deleted or broadcast.
                   if ((filename != null) && (filename.length() > 0) && !filename.equals(AudioCacheService.this.currentFilename)) {
                       AudioCacheMap cache = getCache(filename);
                       if (cache != null) {
                           cancelled = false;

                           // The loaded map is reattached to this service's delete and status
                           // callbacks before it becomes current, so later changes to it are
                           // reported and stamped.
                           cache.deleteCallback = AudioCacheService.this.mapListener;
                           cache.statusListener = AudioCacheService.this.itemStatusListener;

                           // The current map's items are merged into the loaded map, not the other
                           // way round, and the loaded map object then replaces cacheMap and is
                           // registered under currentFilename.
                           if ((cache != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                               // merge changes from current cache
                               cache.mergeFrom(AudioCacheService.this.cacheMap);
                           }

                           // use merged cache
                           AudioCacheService.this.cacheMap = cache;
                           // associate merged cache with current filename
                           putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                           // The merged file's contents now live under the current name, so its
                           // own file is removed. getFileStreamPath resolves the name inside the
                           // app's private files directory. The delete runs in the background and
                           // its result is ignored.
                           File file = AudioCacheService.this.getFileStreamPath(filename);
                           String fullpath = file.getAbsolutePath();
                           if (file.exists()) {
                               FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                   @Override
                                   public void onDeleteResult(boolean deleted) {
                                       // ignore result
                                   }
                               });
                               deleter.execute(fullpath);
                           }

                           // The name is recorded as not found even if the delete fails, so
                           // requestMergeAndDelete skips it later. For example, merging "b" into
                           // current "a" leaves "a" holding both maps' items, "b" deleted,
                           // "notfound_b" set and "b" gone from the registry.
                           AudioCacheService.markNotFound(AudioCacheService.this, filename);

                           // remove cache from static map so it will not be used again
                           if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                               // Dropped from the registry so that a later getCache for that name
                               // returns null, and selectCache builds a fresh map instead of
                               // reusing the object that is now current under another name.
                               cacheMaps.remove(filename);
                           }
                       }
                   }

                   // The merge counts as a change, so the next saveIfChanged writes the merged
                   // map. The LOADED broadcast names the merged-in file, not the current one.
                   if (!cancelled) {
                       AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                       AudioCacheService.this.broadcastLoaded(filename);
                   }
               } else {
                   // A plain load is applied only if its file is still current; a load that
                   // finishes after setCurrentCache has moved on is dropped.
                   if ((filename != null) && (filename.length() > 0) && filename.equals(AudioCacheService.this.currentFilename)) {
                       // With merging on, selectCache takes whatever map the registry holds under
                       // this name, folds in the current map's items if it is a different object,
                       // and makes it current. If the registry has no map for the name, it builds
                       // one and starts another load.
                       AudioCacheService.this.selectCache(filename, true);

                       if ((filename != null) && filename.equals(AudioCacheService.this.nextFilename)) {
                           AudioCacheService.this.nextFilename = "";
                       }

                       // Stamped as a change so the merged result is saved later. loadingFilename
                       // is then cleared so the same file can be loaded again.
                       AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                       AudioCacheService.this.broadcastLoaded(filename);
                       AudioCacheService.this.loadingFilename = "";
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");
               // A cancellation counts only for the load in flight; a stale one for another name
               // is ignored.
               if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                   AudioCacheService.this.broadcastCancelled(filename);
                   AudioCacheService.this.loadingFilename = "";
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");

               boolean merge_and_delete = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", false);
               // For a merge, a missing file is only recorded as not found, so
               // requestMergeAndDelete stops asking for it. Neither the broadcasts nor the loading
               // state change.
               if (merge_and_delete) {
                   AudioCacheService.markNotFound(AudioCacheService.this, filename);
               } else {
                   // For a plain load, the missing file is reported as a generic error and the
                   // load slot is freed. The map that selectCache made stays current, empty or
                   // holding only the items merged into it.
                   if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                       AudioCacheService.this.broadcastError();
                       AudioCacheService.this.loadingFilename = "";
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME");

               boolean merge_and_delete = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", false);

               // Errors from a merge load are dropped without marking the file, so a later
               // requestMergeAndDelete will try it again.
               if (!merge_and_delete) {
                   if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                       AudioCacheService.this.broadcastError();
                       AudioCacheService.this.loadingFilename = "";
                   }
               }
           }
       }
    }

    /**
     * Handles FileDownloader results. A result is acted on only if its AUDIO_CACHE_FILENAME equals
     * currentFilename or the current map already reports the URI as downloaded. Other results are
     * ignored, except DOWNLOADED, which is handed to AudioCacheUpdater for the cache file that
     * asked for it. Each terminal result settles the pending set and activeDownloads, and the
     * result that drains the counter saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           String caller = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME");
           // download() stamps each request with the currentFilename of that moment, so a download
           // that finishes after the current cache changed no longer counts as this cache's. For
           // example, a request made under "a" that finishes while "b" is current is routed to the
           // updater for "a".
           boolean current_cache_download = (caller != null) && caller.equals(AudioCacheService.this.currentFilename);

           if ("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
               if ((filename != null) && (filename.length() > 0)) {
                   // if this download was started by a different caller and never added to our cache, we are not interested in it
                   if (current_cache_download || AudioCacheService.this.cacheMap.isDownloaded(filename)) {
                       String filepath = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH");

                       AudioCacheService.this.cacheMap.setStatus(filename, CacheStatus.DOWNLOADING);

                       // A download started elsewhere becomes tracked here, and is counted, as its
                       // end lowers activeDownloads.
                       if (!AudioCacheService.this.isPending(filename)) {
                           AudioCacheService.this.activeDownloads++;
                       }
                       // The pending set is a Set, so adding is idempotent: a repeated DOWNLOADING
                       // broadcast neither adds a second entry nor, given the check above, counts
                       // twice.
                       AudioCacheService.this.addPendingDownload(filename);

                       AudioCacheService.this.broadcastDownloading(filename, filepath);
                   }
               }
           }

           // This is a plain if rather than an else-if, but an intent carries one action, so at
           // most one of the branches below runs.
           if ("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
               if ((filename != null) && (filename.length() > 0)) {
                   // if this download was started by a different caller and never added to our cache, we are not interested in it
                   if (current_cache_download || AudioCacheService.this.cacheMap.isDownloaded(filename)) {
                       String filepath = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH");

                       AudioCacheService.this.cacheMap.setFlag(filename, true);
                       AudioCacheService.this.cacheMap.setStatus(filename, CacheStatus.DOWNLOADED);

                       boolean autoplay = intent.getBooleanExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", false);
                       if (autoplay) {
                           PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT");

                           try {
                               if (pendingIntent != null) {
                                   pendingIntent.send();
                               }
                           } catch (PendingIntent.CanceledException ex) {
                           }
                       }

                       // tracked must be read before the key is removed below, since removal makes
                       // isPending false. A download requested for this cache counts even when its
                       // key is not in the pending set.
                       boolean tracked = current_cache_download || AudioCacheService.this.isPending(filename);
                       if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(filename);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                               AudioCacheService.this.pendingDownloads = null;
                           }
                       }

                       broadcastDownloaded(filename, filepath);

                       // For example, with activeDownloads at 1, a tracked finish drops it to 0,
                       // which starts a save of any unsaved changes and calls
                       // stopForeground(true).
                       if (tracked) {
                           AudioCacheService.this.activeDownloads--;
                           if (AudioCacheService.this.activeDownloads <= 0) {
                               AudioCacheService.this.activeDownloads = 0;
                               AudioCacheService.this.saveIfChanged();
                               AudioCacheService.this.stopForeground(true);
                           }
                       }
                   }
                   // This runs even when the filter above skipped the item. A download requested
                   // under another cache name is handed to AudioCacheUpdater with that name as
                   // AUDIO_CACHE_FILENAME, so the item can be recorded in that cache.
                   if (!current_cache_download) {
                       String filepath = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH");

                       // if this download was started by a different caller and not found in this cache, we need to update that cache
                       if ((caller != null) && !caller.isEmpty() && (filename != null) && !filename.isEmpty() && (filepath != null) && !filepath.isEmpty()) {
                           // handle marking the item as downloaded in the proper cache
                           Context appContext = AudioCacheService.this.getApplicationContext();
                           // The updater gets every extra of the original broadcast, including any
                           // autoplay flag and callback, plus the caller's cache name and the URI
                           // and local path under KEY and PATH, which are the keys
                           // AudioCacheUpdaterReceiver reads from its results.
                           Intent updater = new Intent("com.cyvinex.passengercollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
                           if (intent != null) {
                               updater.putExtras(intent.getExtras());
                           }

                           updater.putExtra("com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME", caller);
                           updater.putExtra("com.cyvinex.passengercollectionalbum.extra.KEY", filename);
                           updater.putExtra("com.cyvinex.passengercollectionalbum.extra.PATH", filepath);

                           // From Android O on, a service started from the background must be
                           // started with startForegroundService, and that service must then call
                           // startForeground itself within the platform's time limit.
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                               AudioCacheService.this.startForegroundService(updater);
                           } else {
                               AudioCacheService.this.startService(updater);
                           }
                       }
                   }
               }
           }

           if ("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
               if ((filename != null) && (filename.length() > 0)) {
                   // if this download was started by a different caller and never added to our cache, we are not interested in it
                   if (current_cache_download || AudioCacheService.this.cacheMap.isDownloaded(filename)) {
                       long progress = intent.getLongExtra("com.cyvinex.passengercollectionalbum.extra.PROGRESS_BYTES", 0);
                       long total = intent.getLongExtra("com.cyvinex.passengercollectionalbum.extra.TOTAL_BYTES", 0);

                       String filepath = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH");
                       // The notification text is the last path segment; for example,
                       // "/data/files/audio/track.mp3" gives "track.mp3". A backslash is tried
                       // when there is no slash, a path with neither is shown whole, and a missing
                       // path leaves the text empty.
                       String notification_subtext = "";
                       if (filepath != null) {
                           notification_subtext = filepath;
                           int index = filepath.lastIndexOf('/');
                           if (index < 0) {
                               index = filepath.lastIndexOf('\\');
                           }
                           if (index >= 0) {
                               notification_subtext = filepath.substring(index + 1);
                           }
                       }

                       // The shared builder posts under the same notification id that
                       // startForeground used, so progress replaces the foreground notification in
                       // place instead of adding a second one, and setOnlyAlertOnce keeps each
                       // update from alerting again.
                       NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                       Notification notification = builder.setContentText(notification_subtext)
                                                          .setProgress((int) total, (int) progress, false)
                                       .build();
                       AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
               if ((filename != null) && (filename.length() > 0)) {
                   // if this download was started by a different caller and never added to our cache, we are not interested in it
                   if (current_cache_download || AudioCacheService.this.cacheMap.isDownloaded(filename)) {
                       // A cancelled download keeps its entry with status CANCELLED; the file path
                       // already recorded for it stays in the map.
                       AudioCacheService.this.cacheMap.setStatus(filename, CacheStatus.CANCELLED);

                       // tracked is read before the key is removed so that the isPending check
                       // still sees it; only a tracked result lowers the counter.
                       boolean tracked = current_cache_download || AudioCacheService.this.isPending(filename);
                       if (tracked) {
                           if (AudioCacheService.this.pendingDownloads != null) {
                               AudioCacheService.this.pendingDownloads.remove(filename);
                               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                   AudioCacheService.this.pendingDownloads = null;
                               }
                           }

                           AudioCacheService.this.activeDownloads--;
                           if (AudioCacheService.this.activeDownloads <= 0) {
                               AudioCacheService.this.activeDownloads = 0;
                               AudioCacheService.this.saveIfChanged();
                               AudioCacheService.this.stopForeground(true);
                           }
                       }
                   }
               }
           } else if ("com.cyvinex.passengercollectionalbum.FileDownloader.broadcast.ERROR".equals(action)) {
               String filename = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI");
               if ((filename != null) && (filename.length() > 0)) {
                   // if this download was started by a different caller and never added to our cache, we are not interested in it
                   if (current_cache_download || AudioCacheService.this.cacheMap.isDownloaded(filename)) {
                       AudioCacheService.this.cacheMap.setStatus(filename, CacheStatus.ERROR);

                       // A non-empty ERROR_MESSAGE from the downloader goes out through the
                       // one-argument broadcastErrorMessage, which puts the text in the FILE
                       // extra. Otherwise a generic error with an empty FILE is sent.
                       String message = intent.getStringExtra("com.cyvinex.passengercollectionalbum.extra.ERROR_MESSAGE");
                       if ((message != null) && (message.length() > 0)) {
                           broadcastErrorMessage(message);
                       } else {
                           broadcastError();
                       }

                       boolean tracked = current_cache_download || AudioCacheService.this.isPending(filename);
                       if (tracked) {
                           if (AudioCacheService.this.pendingDownloads != null) {
                               AudioCacheService.this.pendingDownloads.remove(filename);
                               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                   AudioCacheService.this.pendingDownloads = null;
                               }
                           }

                           AudioCacheService.this.activeDownloads--;
                           if (AudioCacheService.this.activeDownloads <= 0) {
                               AudioCacheService.this.activeDownloads = 0;
                               AudioCacheService.this.saveIfChanged();
                               AudioCacheService.this.stopForeground(true);
                           }
                       }
                   }
               }
           }
       }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate and never cleared, so broadcasts sent from callbacks that run after
     * onDestroy still have a manager.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * The map for currentFilename. It is set in onCreate, replaced by selectCache and the merge
     * path, and nulled in onDestroy, and the receivers rely on it being non-null while they are
     * registered.
     */
    AudioCacheMap cacheMap;

    /**
     * Raised by each download() call that sends a request, and by a download started elsewhere
     * that becomes tracked here. Lowered by tracked completions, cancellations and errors. While
     * it is above zero, the service stays in the foreground.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads in flight that this instance counts. It is kept null rather than
     * empty: created on the first add and dropped when the last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }
    /**
     * Returns false when there is no set or no key, so callers need no null checks of their own.
     */
    final boolean isPending(String key) {
        if ((this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * Cache file with a plain load in flight. It stops startLoader from starting the same load
     * twice and lets the loader receiver discard results for other names.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Wall-clock time of the last completed save, compared with lastChangeTime; it stays 0 until a
     * save completes in this instance.
     */
    private long lastSaveTime;
    /**
     * Cache file with a save in flight, or empty. startSaver will not start a second save under
     * the same name until the saver receiver clears it.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Registers a map under a cache file name in the static registry, or unregisters the name when
     * the map is null, creating the registry on first use. A null or empty name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Looks up a map by cache file name. It returns null for a null or empty name, before the
     * registry exists, or when nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Wall-clock time of the last change to the current map, stamped by itemStatusListener and by
     * applied loads; a save is due while it is newer than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a cache file should not be merged again; requestMergeAndDelete reads the same key.
     * apply() writes in the background, so this returns before the value reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Starts a save of the current map under currentFilename when a change is newer than the last
     * completed save. It does nothing if currentFilename is empty or the map is null, since
     * startSaver rejects both.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap );
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds the download notification once and reuses it, so text and progress set by one caller
     * stay on it until the next caller overwrites them; download() resets the text to empty before
     * going foreground. The channel id matches the one created in onCreate, and the notification
     * is ongoing, so the user cannot swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                            .setContentTitle(getString(R.string.status_downloading))
                                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                            .setSmallIcon(android.R.drawable.stat_sys_download)
                                            .setTicker("")
                                            .setOnlyAlertOnce(true)
                                            .setOngoing(true)
                                            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * If no map is registered under filename, a new map becomes current at once and is
     * registered, and a load is started; with merge_changes it holds the current map's items. If
     * a map exists, it is reattached to this service's callbacks and optionally absorbs the
     * current map's items.
     */
    private void selectCache(String filename, boolean merge_changes) {
        AudioCacheMap new_cache = AudioCacheService.getCache(filename);
        if (new_cache == null) {
            new_cache = new AudioCacheMap(this.mapListener);
            new_cache.statusListener = this.itemStatusListener;
            if (merge_changes && (this.cacheMap != null)) {
                // keep the current cache's items until the load merges them again
                new_cache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = new_cache;
            putCache(filename, new_cache);

            // The load runs in the background. Until LOADED arrives for this name, the new map
            // serves queries with only the merged items, and LOADED then calls selectCache again
            // with merging on.
            this.startLoader(filename);
        } else {
            new_cache.deleteCallback = AudioCacheService.this.mapListener;
            new_cache.statusListener = AudioCacheService.this.itemStatusListener;

            if (merge_changes && (this.cacheMap != null) && (new_cache != this.cacheMap)) {
                // merge changes from current cache
                new_cache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = new_cache;
        }

        // Set in both branches after cacheMap is replaced, so once this returns, the name and the
        // map refer to the same cache.
        this.currentFilename = filename;
    }

    /**
     * Receives the result of a delete carried out by the map itself and reports it: DELETED with
     * the name and path on success, or ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleteFinished(final String filename, final String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current. Each item status change stamps lastChangeTime, so
     * hasUnsavedChanges turns true; it is broadcast as STATUS_CHANGE with the enum name and the
     * item key, and passed on to statusListener if one is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onItemStatusChanged(String filename, CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.STATUS", status.name());
            broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILE", filename);

            broadcastManager.sendBroadcast(broadcast);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onItemStatusChanged(filename, status);
            }
        }
    };

    private StatusListener statusListener;

    /**
     * Starts AudioCacheLoader for a cache file unless the name is empty or that file is already
     * loading. loadingFilename is set before the start so that a repeat call for the same name is
     * dropped, and a matching nextFilename is cleared because its load is now under way.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);

                this.loadingFilename = filename;

                startService(intent);

                if (filename.equals(this.nextFilename)) {
                    this.nextFilename = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename, for
     * example the old name during setCurrentCache.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or a save under that name
     * is still in flight. The intent carries only the name, and the map is registered under it in
     * the static registry just before the start. savingFilename is set so that only results for
     * this save are accepted. On O and later the saver is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);

                intent.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);

                this.savingFilename = filename;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    // changes made since the last completed save
    private boolean hasUnsavedChanges() {
        // For example, a status change at 2000 after a save completed at 1500 gives true. Both
        // fields start at 0, so a fresh service has nothing to save.
        return (this.lastChangeTime > this.lastSaveTime);
    }


    /**
     * Switches the service to another cache file, and returns at once for the current name. If the
     * current file has a name, its map is registered and saved under that name, and the new cache
     * is selected without merging. If no name is set yet, the unnamed map's items are merged into
     * the new cache, so items downloaded before any file was chosen carry over. If there is no map
     * at all, the new cache is selected plainly.
     */
    @Override
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if ((this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    putCache(this.currentFilename, this.cacheMap);
                    this.saveCache(this.currentFilename);
                    this.selectCache(filename, false);
                } else {
                    this.selectCache(filename, true);
                }
            } else {
                this.selectCache(filename, false);
            }
        }
    }

    /**
     * The broadcast helpers all send through the local manager with CATEGORY_DEFAULT, so only
     * in-process receivers whose filters list that category get them. The URI travels as FROM_URI
     * and the local path as TO_PATH.
     */
    private void broadcastDownloading(String filename, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", filename);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String filename, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", filename);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String filename, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", filename);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * A generic error carries an empty FILE extra, so receivers cannot tell which file or
     * operation failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The one-argument form puts the message text in the FILE extra, while the two-argument form
     * below uses ERROR_MESSAGE for the text and FILE for the name, so receivers of ERROR see both
     * shapes.
     */
    private void broadcastErrorMessage(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The item accessors below forward to the current map and fall back when it is null, that is,
     * before onCreate or after onDestroy. Setters then change nothing, and queries give
     * CacheItem.empty(), false or an empty path.
     */
    @Override
    public final void setItemStatus(String id, CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(id, status);
        }
    }
    @Override
    public final void setItemProgress(String id, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(id, progress);
        }
    }
    @Override
    public final void setItemFlag(String id, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(id, downloaded);
        }
    }
    @Override
    public final CacheItem getCacheItem(String id) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(id);
        } else {
            return CacheItem.empty();
        }

    }
    @Override
    public final boolean isDownloaded(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(filename);
        } else {
            return false;
        }
    }
    @Override
    public final boolean isInCache(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(filename);
        } else {
            return false;
        }
    }
    @Override
    public final String getCachePath(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(filename);
        } else {
            return "";
        }
    }

    /**
     * Starts a download of src into the current map's directory and returns whether the request
     * was accepted. A URI that is already pending returns true at once without a second request.
     * Without overwrite, an item whose recorded file exists is marked READY and announced as
     * ALREADY_IN_CACHE instead. Being offline, having no map or passing an empty URI gives false
     * with nothing changed.
     */
    public final boolean download(String src, boolean overwrite, boolean autoplay, PendingIntent callback) {
        if (this.isPending(src)) {
            return true;
        }

        if ((this.cacheMap == null)|| (src == null) || (src.length() <= 0)) {
            return false;
        }

        // For example, with overwrite false and a record that points at an existing file, the
        // result is true with no network use. An empty recorded path or a missing file falls
        // through to a fresh download.
        if (!overwrite) {
            // We have a record of the file in the cache and the file exists
            if (this.cacheMap.isInCache(src)) {
                String filepath = this.cacheMap.getFilePath(src);
                File file = new File(filepath);
                boolean empty = filepath.isEmpty();
                boolean exists = (!empty && file.exists());
                if (exists) {
                    this.cacheMap.setStatus(src, CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyvinex.passengercollectionalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", src);
                    broadcast.putExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
        }

        // The online check comes before any state change, so a false result leaves the item, the
        // counter and the foreground state as they were.
        if (!NetworkChecker.isOnline()) {
            return false;
        }

        // The shared builder's text is cleared so that a previous file's name is not shown for
        // this one. startForeground uses the same id as the progress notification, so later
        // progress updates edit this notification.
        NotificationCompat.Builder builder = this.getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        // Raised after the checks above, so a call that returns early leaves it alone.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // The item stays QUEUED until FileDownloader reports DOWNLOADING; cancelDownload acts only
        // on QUEUED or DOWNLOADING items.
        this.cacheMap.setStatus(src, CacheStatus.QUEUED);

        File dir = new File(this.cacheMap.getDirectory());
        // The mkdirs result is not checked; a directory that already exists is fine.
        dir.mkdirs();

        // A path is created and recorded before the request, and the intent reads it back from the
        // map, so the map and the downloader name the same target.
        String filepath = this.cacheMap.createFilePath(src);
        this.cacheMap.setFilePath(src, filepath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", src);
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.TO_PATH", this.cacheMap.getFilePath(src));
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY", autoplay);
        // The current cache name is stamped on the request and read back from the downloader's
        // broadcasts, where FileDownloaderReceiver compares it with currentFilename to decide
        // whether the result belongs to this cache.
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

        long now = System.currentTimeMillis();
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.TIMESTAMP", now);

        // The autoplay callback goes along only when one is given; the receivers fire it on
        // success only if the AUTOPLAY flag is set.
        if (callback != null) {
            intent.putExtra("com.cyvinex.passengercollectionalbum.extra.AUTOPLAY_INTENT", callback);
        }
        intent.putExtra("com.cyvinex.passengercollectionalbum.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.cyvinex.passengercollectionalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // The key becomes pending only after the request is sent. From then on, isPending at the
        // top of this method turns away repeat calls until a result removes the key.
        this.addPendingDownload(src);

        return true;
    }

    /**
     * Convenience form with no overwrite, no autoplay and no callback.
     */
    public final boolean downloadFile(String file) {
        return this.download(file, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel a download of this URI, but only while the current map shows
     * it as QUEUED or DOWNLOADING. Nothing is changed here; the status, pending set and counter
     * are settled by the receiver's CANCELLED handling.
     */
    public final void cancelDownload(String file) {
        if ((this.cacheMap != null) && (file != null) && (file.length() > 0)) {
            CacheStatus status = this.cacheMap.getStatus(file);
            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.cyvinex.passengercollectionalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.cyvinex.passengercollectionalbum.extra.FROM_URI", file);

                long now = System.currentTimeMillis();
                cancelIntent.putExtra("com.cyvinex.passengercollectionalbum.extra.TIMESTAMP", now);

                cancelIntent.putExtra("com.cyvinex.passengercollectionalbum.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Removes the local copy of a cached item and returns whether the item was handled. It returns
     * false when there is no map, the name is empty, the device is offline or the item has no
     * cache record. An existing file is deleted in the background and true is returned at once,
     * with the outcome following as DELETED or ERROR. A missing file is marked not downloaded and
     * READY on the spot, and an empty recorded path returns true with no change.
     */
    @Override
    public final boolean deleteFile(final String filename) {
        if ((this.cacheMap != null) && (filename != null) && (filename.length() > 0)) {
            if (NetworkChecker.isOnline()) {
                if (this.cacheMap.isInCache(filename)) {
                    final String path = this.cacheMap.getFilePath(filename);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        // The callback reads cacheMap when the delete finishes, so
                                        // the flag and status go to whichever map is current at
                                        // that time.
                                        AudioCacheService.this.cacheMap.setFlag(filename, false);
                                        AudioCacheService.this.cacheMap.setStatus(filename, CacheStatus.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                            return true;
                        } else {
                            this.cacheMap.setFlag(filename, false);
                            this.cacheMap.setStatus(filename, CacheStatus.READY);
                        }
                    }
                    // consider a non-existent file a success
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one; the
     * loader receiver then merges it, deletes it and marks it. Names already marked not found, and
     * the current file itself, are skipped. loadingFilename is not set, so this neither blocks a
     * plain load nor is blocked by one.
     */
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    if (prefs.getBoolean("notfound_" + filename, false)) {
                        return;
                    }
                }
            }

            if (!filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyvinex.passengercollectionalbum.extra.FILENAME", filename);
                intent.putExtra("com.cyvinex.passengercollectionalbum.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

}
