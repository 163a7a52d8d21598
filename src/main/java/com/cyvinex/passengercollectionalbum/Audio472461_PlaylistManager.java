/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Load reads a playlist file through a PlaylistLoader,
 * checks how old it is and keeps the result in the static lastPlaylist. Expand appends tracks from
 * string-array resources to that kept playlist and can then save it, while save writes
 * lastPlaylist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * elsewhere. A cancel request is caught in onStartCommand on the main thread, where it flags the
 * loader and expander of work already running.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead, before
     * the intent reaches the worker queue.
     */
    public static final String ACTION_PREFIX =
            "com.cyvinex.passengercollectionalbum.Audio472461.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME =
            "com.cyvinex.passengercollectionalbum.Audio472461.PlaylistManager";
    private static final String EXTRA_PREFIX =
            "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Private key, so outside callers can set it only through createLoadIntent; when the extra is
     * absent, onHandleIntent uses the default of 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            24 * 60L * 60L * 1000L;  // i.e. 1 day

    private static final String BROADCAST_PREFIX =
        "com.cyvinex.passengercollectionalbum.Audio472461.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so it outlives this service instance and is shared by load, expand, save and
     * setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared in this class, so later load and expand
     * requests on the same instance also see it.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcaster;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from the specified file in the app files area.
     * If maxAgeMillis is positive and the file is older than that, the file
     * is considered stale, and this method will return null.
     *
     * @param filename the name of the playlist file
     * @return the Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel request or onDestroy can mark it
        // cancelled while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null, and onHandleIntent then reports CANCELLED_LOADING.
            if (loader.isCancelled()) {
                return playlist;
            }
            // Example: with maxAgeMillis 86,400,000 and a file saved 25 hours ago, the age is
            // 90,000,000 and exceeds the limit, giving STALE. A negative age, meaning a save time
            // after now, is also stale, and a maxAgeMillis of 0 skips both tests.
            long playlistAgeMillis = now - loader.savedAt;
            if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) ||
                                        (playlistAgeMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The playlist is read only after the age test passes, and AudioService is told before
            // onHandleIntent broadcasts the result.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text is a constant name
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio472461_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // any file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any previous loader with one holding the playlist to write. While the status is
        // SAVING, onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast goes out only after save returns without an IOException.
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance and the preference serves readStatus callers. commit writes
     * synchronously, which is acceptable here because the callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so callers set the status before calling
     * this.
     */
    private void broadcastError(String playlistFilename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so the file write can finish; a pending or
        // running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);
            // The LOADING status is already stored when a missing filename is reported as
            // ERROR_LOADING.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading. It covers a cancel request, a cancelled
            // loader, or an expander left cancelled by an earlier expand.
            if (cancelRequested
                || (loader != null) && loader.isCancelled()
                || (expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent actionIntent = new Intent();
                // The status in this broadcast tells receivers why there is no playlist, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                actionIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                actionIntent.putExtra(EXTRA_STATUS, status.name());
                actionIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(actionIntent);
            }
            else {
                if (playlist != null) {
                    // send a broadcast
                    Intent actionIntent = new Intent();
                    actionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before the broadcast, so a receiver calling
                    // getLastPlaylist gets the new playlist.
                    lastPlaylist = playlist;
                    actionIntent.putExtra(EXTRA_FILENAME, filename);
                    actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(actionIntent);
                }
            }
        }
        else if(ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            // uses the last-loaded playlist
            final Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured here so error broadcasts can name the playlist that failed to
            // expand.
            final String playlistId = playlist.id;
            Playlist newPlaylist = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename keeps the extra's value, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                   false));
            // A cancel that arrived before expansion starts stops it before any resources are
            // read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                                                             playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // The existing tracks are placed in the expander first, so addTracks
                        // appends the resource arrays after them. The built playlist keeps the old
                        // id and title.
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;
                        newPlaylist = expander.addTracks(files, titles, descriptions,
                                                         trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while the tracks were being added.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The status is stored and AudioService is told before the broadcast, and lastPlaylist
            // then becomes the expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
                Intent actionIntent = new Intent();
                actionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = newPlaylist;
                actionIntent.putExtra(EXTRA_PLAYLIST_ID,
                                      newPlaylist.id);
                broadcaster.sendBroadcast(actionIntent);
            }
            // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist was last loaded, expanded or set through setLastPlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Handled here on the main thread, so the cancel takes effect at once instead of waiting
        // behind queued work. stopSelf leads to onDestroy, which cancels again, and the intent
        // still reaches onHandleIntent, where the CANCEL branch does nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
