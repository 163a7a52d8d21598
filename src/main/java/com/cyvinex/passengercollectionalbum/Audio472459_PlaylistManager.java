/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving
 * queries can read it from any component. LOAD reads a file through a PlaylistLoader and puts the
 * result in the static loadedPlaylist. EXPAND appends tracks from four string-array resources to
 * that playlist, so it needs a successful LOAD first. SAVE writes the current loadedPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, which flags and cancels whatever the
 * worker is doing.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Broadcasts sent by this service use action names made from this prefix plus "broadcast." and
     * an event name, which is why getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.cyvinex.passengercollectionalbum.Audio472459.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Only the status is stored here, as an enum constant name under PREFS_KEY_STATUS; getStatus
     * turns it back into a constant with valueOf.
     */
    private static final String PREFS_NAME = "com.cyvinex.passengercollectionalbum.Audio472459.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 24 hours. Used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so a CANCEL or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND read it after or before their
     * work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across intents and with other classes through the static accessors, with no locking;
     * LOAD and EXPAND replace it only on success.
     */
    private static Playlist loadedPlaylist;


    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when the
     * limit is above 0; an intent without this extra gets the 24-hour default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // broadcast admin

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // *************************
    // loaded playlist management
    // *************************

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // *************************

    static PlaylistStatus getStatus(ContextWrapper context) {
        // A status that was never stored reads as UNKNOWN.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                                            PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
           currentStatus = PlaylistStatus.valueOf(preferences.getString(
                                                       PREFS_KEY_STATUS, currentStatus.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as both loading and saving, since an expansion may end with a save.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    // *******************
    // worker methods
    // *******************

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before use so onStartCommand can cancel this load while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return null;

        try {
            // The time is taken before load, so the age covers the moment the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);  // loads savedAt timestamp
            // A cancelled loader returns null without changing the status; onHandleIntent then
            // reports CANCELLED_LOADING.
            if ((loader.isFailed() || loader.isCancelled())) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = (now - loader.savedAt);
            // A negative age means savedAt is later than now; it counts as stale. Example:
            // with the 86400000 limit, a file saved 25 hours ago is stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The body is read only after the saved-at check passes, so a stale file is never
            // fully parsed.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // signal the service
            AudioService.onPlaylistLoaded(playlist);
        }

        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, such as SAVE before any LOAD, or a null or empty name ends as
        // ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field as well; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // notify any receivers
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    // ******************
    // broadcasters & admin
    // ******************

    private void setStatus(PlaylistStatus state) {
        // The field keeps the status for broadcastError and onDestroy; the preference keeps it for
        // the static queries.
        status = state;

        SharedPreferences preferences = getSharedPreferences(
                                            PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, state.name());
                // commit writes synchronously, so the stored status is current when setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers call setStatus before this; null filename or ID
        // extras are left out.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action has its own if, but an intent has one action, so at most one branch runs per
        // intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String pathname = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; newLoadIntent sets 0, which
                // skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (pathname != null && !"".equals(pathname)) {
                    playlist = loadPlaylist(pathname, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathname, null);
                    return;
                }

                // Checked even after a successful load: a cancelled request drops the playlist and
                // reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(pathname, null);
                    return;
                }

                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, as set
                // in loadPlaylist.
                if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, pathname);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }

                // notify any listening receivers
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set just before PLAYLIST_LOADED goes out, so a receiver that calls
                    // getLoadedPlaylist sees this playlist.
                    loadedPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, pathname);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }


            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left here; with none it ends
                // as ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource IDs must be supplied; a missing extra gives 0, which names no
                // array for getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpansion = false;
                String pathname = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename keeps saving off; a null filename still lets the flag through,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(pathname)) {
                    saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpansion);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the loaded playlist's lists, then addTracks
                            // adds the resource arrays.
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during addTracks discards the expanded playlist even if it
                // was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // With saving on, the status then moves from EXPANDED to SAVING and SAVED, or
                    // to ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // notify any listeners
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpansion) {
                        // Saves the expanded playlist, which is now also loadedPlaylist.
                        savePlaylist(expandedPlaylist, pathname);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }


            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the shared loadedPlaylist; the intent supplies only the filename.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }


            // A CANCEL does its work in onStartCommand; the copy queued to the worker does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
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

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write in progress is not
        // cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }


}
