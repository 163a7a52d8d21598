/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through readStatus and the isLoading, isExpanding and isSaving helpers without
 * binding to the service. A successful load or expand replaces the static currentPlaylist, which
 * later expand and save intents read, so a playlist must be loaded or set with setCurrentPlaylist
 * before expanding or saving. Cancel intents are caught in onStartCommand on the main thread,
 * which sets volatile flags and cancel states that the worker checks.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Prefix for both intent actions and broadcast actions; getActionPrefix exposes it to other
     * components.
     */
    private static final String ACTION_PREFIX = "com.cyvinex.passengercollectionalbum.Audio472457.PlaylistManager.";

    // broadcast actions
    public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    // intent actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    // intent extras
    public  static final String EXTRA_PREFIX            = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    public  static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    public  static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public  static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
    public  static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The status is stored under PREFS_KEY_STATUS in this private preferences file as the enum
     * constant's name, and readStatus parses it back with valueOf.
     */
    public  static final String PREFS_NAME = "com.cyvinex.passengercollectionalbum.Audio472457.PlaylistManager";
    public  static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, since an IntentService stops itself when its
     * queue empties, and so the static getters can reach it; replaced on a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus    status         = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    private volatile Playlist.PlaylistLoader    playlistLoader;

    /**
     * Set by a cancel intent in onStartCommand; the worker checks it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the Service lifecycle runs before any onStartCommand or
     * onHandleIntent, so every broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472457_PlaylistManager() {
        super(Audio472457_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the saved copy is fresh enough. Every other path returns null, and each of them except
     * cancellation records why in the status (ERROR_LOADING, STALE or NOT_FOUND). The loader is
     * kept in the field so that onStartCommand and onDestroy can cancel it while it loads.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured against the moment the request began
                // rather than when loading ended.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancellation leaves the status at LOADING here; onHandleIntent then sees the
                // loader's cancelled state and records CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                    playlist = null; // if cancelled, return null
                } else if (playlistLoader.isFailed()) {
                    playlist = null; // if loading failed, return null
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge at one day (86,400,000 ms) and savedAt two days ago,
                    // prevSavedMillis is 172,800,000, so the playlist is STALE; with maxAge 0 any
                    // age is accepted.
                    long prevSavedMillis = now - playlistLoader.savedAt;
                    // if maxAge is specified and the previously saved playlist has 
                    // a negative age or is older than maxAge, it has become stale
                    if (maxAge > 0 && (prevSavedMillis < 0 || prevSavedMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.read(this);
                    // FRESH is recorded and AudioService gets the playlist here, before
                    // onHandleIntent stores it as currentPlaylist and sends
                    // BROADCAST_PLAYLIST_LOADED.
                    setStatus(PlaylistStatus.FRESH);
                    // deliver the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last persisted status from any context and returns UNKNOWN when nothing has been
     * stored yet; since setStatus commits synchronously, any status written before this call is
     * visible here.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status    = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when it has a non-null playlist and a non-empty filename. On success it records
     * SAVED and broadcasts BROADCAST_PLAYLIST_SAVED with the filename. Bad arguments and an
     * IOException both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is already SAVING when this loader is stored, so onDestroy leaves the
            // save alone instead of marking it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, so the stored value is written before
     * this returns and pollers see each transition in order.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell failures such as
     * ERROR_SAVING and CANCELLED_EXPANDING apart under one action; set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

     static Playlist getCurrentPlaylist()
     {
        return currentPlaylist;
     }

    static boolean isExpanding(ContextWrapper context) 
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so callers treat an expand
     * as busy either way.
     */
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING  || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not touched, while a loader or expander that is still running or
        // pending is cancelled, so the worker's current job can stop when the service goes away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
        // make sure loading is cancelled but not saving
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
        // make sure expansion is cancelled
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
     }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; cancel
     * intents also arrive here, but onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day, while createLoadIntent always sends 0, which
            // skips the age check.
            final long maxAge = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename fails before the loader is created and is reported with
            // ERROR_LOADING in the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, from the service flag or from either worker
                // object, so a playlist that loaded anyway is discarded and reported as
                // CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                                 (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, which makes it the input for later expand
                            // and save intents.
                            currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null playlist without cancellation goes out as
                    // BROADCAST_PLAYLIST_NOT_LOADED and carries the status loadPlaylist set:
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current static playlist; if none has been loaded or set, it
            // ends in ERROR_EXPANDING with an error broadcast that carries no ids.
            final Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist  = null;
            if (playlist != null) {
                final String  playlistId = playlist.id;
                // Each of the four resource-id extras must name a string-array resource, because a
                // missing extra turns into 0 and is passed to getStringArray as is.
                final int     filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int     titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int     descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int     trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag is set. An empty filename blocks it, but a
                // null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =  
                    (!"".equals(filename) && 
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before the expander is built, so a cancel that arrived earlier skips the
                // work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
                                                                playlist.title);
                        if (playlistExpander != null) {
                            final String[] filenames =
                                resources.getStringArray(filesResId);
                            final String[] titles =
                                resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // The expander, created with the current id and title, starts from the
                            // current playlist's track arrays before the resource arrays go to
                            // addTracks, and build returns the new playlist.
                            playlistExpander.files = playlist.files;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = playlistExpander.addTracks(
                                filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled during addTracks or build from onStartCommand or onDestroy
                // overrides any result; a null result without cancellation becomes
                // ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes currentPlaylist,
                    // before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // The save runs in this same worker pass, so its SAVING, then SAVED or
                        // ERROR_SAVING status, follows EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled by onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while earlier work is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if loading or expanding, cancel it
                if (playlistLoader != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while it is saving.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which ends in onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still handed on and queued, which is why onHandleIntent has an
        // empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
