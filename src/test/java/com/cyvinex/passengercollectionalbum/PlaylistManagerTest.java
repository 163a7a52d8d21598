/*
 * Runs one set of tests against each of six playlist manager services, which load, expand, save
 * and cancel a playlist and report each outcome by local broadcast. Each parameter row names a
 * manager class and the names of its static members, and every helper reaches those members by
 * reflection. setUp clears the static current playlist and registers a receiver that turns each
 * broadcast into a short string in heard. run feeds intents to a fresh service, drains the main
 * looper and returns those strings, which the tests check along with the stored status, the
 * current playlist and the saved files.
 */
package com.cyvinex.passengercollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The six playlist managers, driven as Android drives an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.cyvinex.passengercollectionalbum";
    /**
     * Extra keys carry no manager name, unlike actions and broadcasts, which go through prefix();
     * key STATUS is ...PlaylistManager.extra.STATUS for all six managers.
     */
    private static final String X = PKG + ".PlaylistManager.extra.";
    private static final long HOUR = 3600000L;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Row order: class name before _PlaylistManager, suffix of the static get/set playlist
        // pair, status reader, loading check, saving check; the first value also names each
        // parameterized run.
        return Arrays.asList(new Object[][] {
                {"Audio471013", "CurrentPlaylist", "getStatus", "isLoading", "isSaving"},
                {"Audio472452", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio472455", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio472457", "CurrentPlaylist", "readStatus", "isLoading", "isSaving"},
                {"Audio472459", "LoadedPlaylist", "getStatus", "isLoading", "isSaving"},
                {"Audio472461", "LastPlaylist", "readStatus", "isLoading", "isSaving"}});
    }

    private final String name;
    private final String playlist;
    private final String status;
    private final String loading;
    private final String saving;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver from setUp, in delivery order, and emptied at the start of each
     * run.
     */
    private final List<String> heard = new ArrayList<>();
    private Class<?> manager;

    public PlaylistManagerTest(String name, String playlist, String status, String loading, String saving) {
        this.name = name;
        this.playlist = playlist;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
    }

    @Before
    public void setUp() throws Exception {
        // For row Audio471013 this loads Audio471013_PlaylistManager in this package, while its
        // intents use the prefix Audio471013.PlaylistManager.
        manager = Class.forName(PKG + "." + name + "_PlaylistManager");
        // The current playlist is held statically, so it is reset here to keep one test's playlist
        // out of the next.
        setCurrent(null);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Everything up to and including "broadcast." is cut, so an action ending in
                // broadcast.ERROR is recorded as "ERROR:".
                StringBuilder s = new StringBuilder(intent.getAction().replaceFirst(".*broadcast\\.", "")).append(':');
                for (String key : new String[] {"STATUS", "PLAYLIST_ID", "FILENAME"}) {
                    String value = intent.getStringExtra(X + key);
                    // Null and empty extras are skipped, which is why a LOAD with an empty file
                    // name is heard as just "ERROR:ERROR_LOADING".
                    if (value != null && !value.isEmpty()) {
                        s.append(value).append(' ');
                    }
                }
                // Trimming drops the space after the last value, and leaves "ERROR:" when no extra
                // was set.
                heard.add(s.toString().trim());
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent with no categories still matches a filter that lists one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private String prefix() {
        // Ends with a dot; the status test strips it to get the shared preferences name.
        return PKG + "." + name + ".PlaylistManager.";
    }

    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // The first declared method with this name and argument count wins; inherited methods
            // are not searched.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A null receiver means only static methods can be called this way.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private void setCurrent(Playlist p) throws Exception {
        // With suffix CurrentPlaylist this calls the static setCurrentPlaylist(p).
        call("set" + playlist, p);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get" + playlist);
    }

    private PlaylistStatus stored() throws Exception {
        // Calls the row's status reader, such as readStatus(app), which reads the manager's stored
        // status.
        return (PlaylistStatus) call(status, app);
    }

    private static Playlist one() {
        // A one-track playlist with id "p"; the tests check that id and these arrays after
        // loading, expanding and saving.
        return new Playlist("p", "Mine", new String[] {"f0"}, new String[] {"t0"}, new String[] {"d0"}, new String[] {"k0"});
    }

    /** An intent for action, with extras given as key, value pairs (keys without their prefix). */
    private Intent intent(String action, Object... extras) {
        Intent i = new Intent(prefix() + "action." + action);
        // Extras come as key, value pairs, so an odd count throws on the missing value.
        for (int k = 0; k < extras.length; k += 2) {
            String key = X + extras[k];
            Object v = extras[k + 1];
            // Boxed Longs such as HOUR and 0L become long extras; any value of another type is
            // cast to String.
            if (v instanceof Long) i.putExtra(key, (Long) v);
            else if (v instanceof Integer) i.putExtra(key, (Integer) v);
            else if (v instanceof Boolean) i.putExtra(key, (Boolean) v);
            else i.putExtra(key, (String) v);
        }
        return i;
    }

    private Intent expand(Object... extras) {
        Intent i = intent("EXPAND", extras);
        // These four resource arrays supply the three tracks that expansion appends in the expand
        // test.
        i.putExtra(X + "FILES_RES_ID", R.array.album_files);
        i.putExtra(X + "TITLES_RES_ID", R.array.album_titles);
        i.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.album_descriptions);
        i.putExtra(X + "TRACK_TYPES_RES_ID", R.array.album_track_types);
        return i;
    }

    /** Runs the intents on one new service: CANCEL through onStartCommand, the rest on onHandleIntent. */
    private List<String> run(Intent... intents) throws Exception {
        heard.clear();
        // create() runs the service's onCreate before any intent is handled; each run gets its own
        // instance.
        Object service = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent i : intents) {
            // CANCEL goes through onStartCommand, as Android delivers it, while LOAD, EXPAND and
            // SAVE are handled synchronously on this thread; tests send CANCEL first so the next
            // intent meets it.
            if (i.getAction().endsWith("CANCEL")) {
                ((android.app.Service) service).onStartCommand(i, 0, 1);
            } else {
                handle.invoke(service, i);
            }
        }
        // LocalBroadcastManager delivers through the main looper, so the looper is drained before
        // heard is read.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    private void write(String file, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeSavedAt(String file, long savedAt) throws Exception {
        // savedAt is in milliseconds since the epoch, matched against System.currentTimeMillis();
        // a loaded file reports id "old".
        write(file, "{\"savedAt\":" + savedAt + ",\"id\":\"old\",\"title\":\"T\",\"files\":[\"f\"],"
                + "\"titles\":[\"t\"],\"descriptions\":[\"d\"],\"trackTypes\":[\"k\"]}");
    }

    private Playlist readBack(String file) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load parses the file, then read returns the playlist.
        loader.load(app, file);
        return loader.read(app);
    }

    @Test
    public void loadReadsASavedPlaylistAndMakesItCurrent() throws Exception {
        new Playlist.PlaylistLoader(one()).save(app, "pl.json");
        // The broadcast carries the playlist id then the file name.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:p pl.json"), run(intent("LOAD", "FILENAME", "pl.json", "MAX_AGE_MILLISECS", HOUR)));
        assertEquals("p", current().id);
        assertArrayEquals(new String[] {"f0"}, current().files);
        assertEquals(PlaylistStatus.FRESH, stored());
    }

    @Test
    public void failedLoadsSayWhyAndKeepTheCurrentPlaylist() throws Exception {
        Playlist before = one();
        setCurrent(before);
        write("bad.json", "not a playlist");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND none.json"), run(intent("LOAD", "FILENAME", "none.json")));
        // An empty file name is reported as a general error and not as PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(intent("LOAD", "FILENAME", "")));
        // A corrupt file is a failed load, not a cancelled one.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING bad.json"), run(intent("LOAD", "FILENAME", "bad.json", "MAX_AGE_MILLISECS", 0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, stored());
        // assertSame: a failed load must not replace or copy the current playlist.
        assertSame(before, current());
    }

    @Test
    public void staleIsOlderThanTheMaximumAgeOrInTheFutureAndMaximumAgeZeroTurnsItOff() throws Exception {
        long now = System.currentTimeMillis();
        // With MAX_AGE_MILLISECS HOUR, a file saved two hours ago is one hour past the limit.
        writeSavedAt("old.json", now - 2 * HOUR);
        writeSavedAt("day.json", now - 25 * HOUR);
        writeSavedAt("future.json", now + 2 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE old.json"), run(intent("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", HOUR)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE future.json"), run(intent("LOAD", "FILENAME", "future.json", "MAX_AGE_MILLISECS", HOUR)));
        // Without a maximum age the limit is one day.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE day.json"), run(intent("LOAD", "FILENAME", "day.json")));
        assertNull(current());
        // Maximum age zero accepts the 25 hour old file, which the default limit rejected.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:old day.json"), run(intent("LOAD", "FILENAME", "day.json", "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandAppendsTheResourceTracksAndThenSaves() throws Exception {
        setCurrent(one());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:p", "PLAYLIST_SAVED:x.json"),
                run(expand("FILENAME", "x.json", "SAVE_AFTER_EXPANDING", true)));
        Playlist p = current();
        assertEquals("p", p.id);
        // The three resource tracks are appended after the existing track f0, so the arrays grow
        // from 1 to 4 entries.
        assertArrayEquals(new String[] {"f0", "http://localhost:8080/track1.mp3", "http://localhost:8080/track2.mp3", "http://localhost:8080/track3.mp3"}, p.files);
        assertArrayEquals(new String[] {"t0", "Track 1", "Track 2", "Track 3"}, p.titles);
        assertArrayEquals(new String[] {"d0", "First track", "Second track", "Third track"}, p.descriptions);
        assertArrayEquals(new String[] {"k0", "audio", "audio", "audio"}, p.trackTypes);
        assertArrayEquals(p.files, readBack("x.json").files);
        // Expansion also hands the same playlist instance to AudioService.
        assertSame(p, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, stored());
    }

    @Test
    public void expandFailsWithoutAPlaylistAndSavesOnlyWithAFileName() throws Exception {
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(expand()));
        setCurrent(one());
        // An empty file name skips the save without an error, leaving status EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:p"), run(expand("FILENAME", "", "SAVE_AFTER_EXPANDING", true)));
        assertEquals(PlaylistStatus.EXPANDED, stored());
        setCurrent(one());
        // A missing FILENAME extra, unlike an empty one, yields ERROR_SAVING after the expansion.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:p", "ERROR:ERROR_SAVING"), run(expand("SAVE_AFTER_EXPANDING", true)));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(one());
        assertEquals(Arrays.asList("PLAYLIST_SAVED:s.json"), run(intent("SAVE", "FILENAME", "s.json")));
        assertArrayEquals(one().titles, readBack("s.json").titles);
        assertEquals(PlaylistStatus.SAVED, stored());
    }

    @Test
    public void saveFailsWithoutAFileNameOrAPlaylist() throws Exception {
        setCurrent(one());
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(intent("SAVE")));
        setCurrent(null);
        // With no playlist the error still names the file, and no file is written.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING s.json"), run(intent("SAVE", "FILENAME", "s.json")));
        assertFalse(Arrays.asList(app.fileList()).contains("s.json"));
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        new Playlist.PlaylistLoader(one()).save(app, "pl.json");
        // A cancelled load reports the file name and leaves the current playlist null.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING pl.json"), run(intent("CANCEL"), intent("LOAD", "FILENAME", "pl.json", "MAX_AGE_MILLISECS", 0L)));
        assertNull(current());
        Playlist before = one();
        setCurrent(before);
        // A cancelled expansion reports the playlist id and keeps the same playlist instance.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING p"), run(intent("CANCEL"), expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, stored());
        assertSame(before, current());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, stored());
        String[] states = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are loading, saving, expanding; EXPANDING is expected to count as loading and
        // saving too for all six managers.
        boolean[][] loadingSavingExpanding = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int s = 0; s < states.length; s++) {
            // Writes the status straight into the manager's preferences, named by prefix() without
            // its dot, under key STATUS.
            app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).edit().putString("STATUS", states[s]).commit();
            assertEquals(PlaylistStatus.valueOf(states[s]), stored());
            // The loading and saving checks differ by row, while isExpanding has the same name in
            // every manager.
            boolean[] got = {(Boolean) call(loading, app), (Boolean) call(saving, app), (Boolean) call("isExpanding", app)};
            assertArrayEquals(states[s], loadingSavingExpanding[s], got);
        }
    }
}
