/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and records each step's PlaylistStatus both in a volatile field and in SharedPreferences
 * so that other components can query it through the static readStatus helpers. A load reads a file
 * through PlaylistLoader, rejects it when it is older than the allowed age, stores the result in
 * the static currentPlaylist and reports the outcome over LocalBroadcastManager. An expand adds
 * tracks from resource string arrays to currentPlaylist through PlaylistExpander, replaces
 * currentPlaylist with the result and can then save it to a file. A cancel is acted on in
 * onStartCommand on the main thread, before it is queued, so it can reach a loader or expander
 * that is still running. The worker then checks the cancel flag and the loader and expander states
 * when the work returns.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinex.passengercollectionalbum.Playlist.PlaylistExpander;
import com.cyvinex.passengercollectionalbum.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast action is built from this prefix.
     */
    private static final String ACTION_PREFIX = "com.cyvinex.passengercollectionalbum.Audio472452.PlaylistManager.";
    /**
     * These four actions choose the branch in onHandleIntent, and ACTION_CANCEL is also checked in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The extra keys use a different prefix from ACTION_PREFIX, with no Audio472452 segment, so
     * receivers must use these exact strings and cannot build them from actionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * PREF_STATUS holds a PlaylistStatus name(), which readStatus turns back into the enum with
     * valueOf.
     */
    private static final String PREFS_NAME = "com.cyvinex.passengercollectionalbum.Audio472452.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * This field is static, so the playlist outlives a service instance and is what the static
     * getCurrentPlaylist returns and the SAVE and EXPAND actions work on.
     */
    private static Playlist currentPlaylist;
    // sends broadcasts within the app
    private LocalBroadcastManager broadcastManager;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent without the extra gets
     * the 24-hour default in onHandleIntent instead.
     */
    static Intent loadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is not found, stale, cancelled, failed or hits an IOException. A
     * cancelled loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if(loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the load
                // began.
                long currentTime = System.currentTimeMillis();
                //load from the filename using the playlist loader
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // For example, with savedAt one hour ago and a max age of 86,400,000 ms,
                        // the age is 3,600,000 and the playlist is read. A savedAt in the future
                        // gives a negative age, which counts as STALE unless the max age is 0 or
                        // less.
                        long playlistAge = currentTime - loader.savedAt;

                        if (maxAgeMilliSecs <= 0 ||
                                (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {

                            //read the playlist from the loader
                            playlist = loader.read(this);

                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist here, before onHandleIntent
                            // sends the PLAYLIST_LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of IOException because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status comes from preferences rather than the instance field, so it can be read from any
     * context even when no service instance exists. It is UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers use this prefix to build the broadcast actions, for example actionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return keeps the method from falling through into that error
     * path. An IOException does fall through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, and onDestroy leaves
            // that loader alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                //send broadcast to listeners
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //sets current playlist state
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                //commit the new sharedPreference
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status name, so every caller sets the failing status before
     * calling. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // gets the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled. Otherwise a running or
        // pending loader is marked CANCELLED, and the expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;
                if(filename != null && !"".equals(filename)) {
                    //loads playlist from the file with given filename
                    //runs a playlist loader
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel that arrives during the load turns any result, even a loaded
                    // playlist, into CANCELLED_LOADING with an error broadcast instead of
                    // PLAYLIST_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // do not return a playlist that has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here means loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING
                // as the status, and PLAYLIST_NOT_LOADED passes that status on.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // Expanding works only on currentPlaylist. When there is none, ERROR_EXPANDING is
                // broadcast with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource extras default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    //Expand Playlist
                    else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            //create a playlist expander using id and title
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                //add tracks to the playlist expander
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    // On success the status goes to EXPANDED, AudioService is told,
                    // currentPlaylist is replaced and the expanded broadcast is sent. An optional
                    // save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds, so with no loaded or expanded
                // playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flag and cancel calls reach a loader or expander
        // that onHandleIntent may still be running. super.onStartCommand still queues the cancel
        // intent, and its branch in onHandleIntent does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
