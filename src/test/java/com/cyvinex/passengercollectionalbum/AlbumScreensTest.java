/*
 * start builds an activity through setup, records its controller in STARTED for teardown, and then
 * drains started services by calling each IntentService's protected onHandleIntent on this thread,
 * so loads, saves and downloads have finished before any assertion. Tests that need a download
 * first save a one-track playlist pointing at a loopback HttpServer whose request path decides the
 * answer. Tag reads are steered by ShadowMediaMetadataRetriever data keyed by file path, and
 * several helpers are static so AlbumScreenHelpersTest reuses them.
 */
package com.cyvinex.passengercollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The six album screens, each started as the launcher starts it, with the services it starts run
 * in turn as the system would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {

    /**
     * Bytes the loopback server sends as every body and downloaded writes into a track's file; a
     * finished download must leave exactly these.
     */
    static final byte[] AUDIO = { 'I', 'D', '3', 1, 2, 3 };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio471013.class }, { Audio472452.class }, { Audio472455.class },
                { Audio472457.class }, { Audio472459.class }, { Audio472461.class } });
    }

    private final Class<? extends AlbumActivity> screen;
    private HttpServer server;

    public AlbumScreensTest(Class<? extends AlbumActivity> screen) {
        this.screen = screen;
    }

    /** Screens started by a test; LocalBroadcastManager outlives a test, so they are destroyed. */
    static final List<ActivityController<? extends AlbumActivity>> STARTED = new ArrayList<>();

    @After
    public void stopServerAndScreens() {
        if (this.server != null) {
            this.server.stop(0);
        }
        destroyStarted();
    }

    static void destroyStarted() {
        for (ActivityController<? extends AlbumActivity> started : STARTED) {
            started.destroy();
        }
        // Cleared after destroying, so a later teardown does not destroy the same screens again.
        STARTED.clear();
    }

    @Test
    public void listsTheAlbumExpandedFromTheResourcesAndSavesIt() throws Exception {
        // With no saved playlist, the screen lists its album from resources and saves it under its
        // simple class name plus .playlist.
        AlbumActivity activity = start(this.screen);
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(activity));
        assertTrue(activity.getFileStreamPath(this.screen.getSimpleName() + ".playlist").exists());
    }

    @Test
    public void listsASavedPlaylistAndDownloadsATrackOnALongTap() throws Exception {
        AlbumActivity activity = startWithTrackAt("/song.mp3");
        assertEquals(Arrays.asList("Song"), titles(activity));
        assertFalse(row(activity, 0).isChecked());

        // longTap runs the download service, so the row's check reflects the finished download
        // once the list lays out again.
        longTap(activity, 0);
        assertTrue(row(activity, 0).isChecked());
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(activity.items.get(0).path).toPath())));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRefusedDownloadShowsItsMessage() throws Exception {
        // /page.html is answered 200 with text/html, so the toast names that refused type.
        AlbumActivity activity = startWithTrackAt("/page.html");
        longTap(activity, 0);
        assertFalse(row(activity, 0).isChecked());
        assertEquals(activity.getString(R.string.unacceptable_content_type, "text/html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorIsNotShown() throws Exception {
        // Any other path is answered 404, which the screen does not report.
        AlbumActivity activity = startWithTrackAt("/missing.mp3");
        longTap(activity, 0);
        assertFalse(row(activity, 0).isChecked());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingADownloadedTrackShowsItsTags() throws Exception {
        AlbumActivity activity = start(this.screen);
        String path = downloaded(activity.items.get(0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        tap(activity, 0);
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Track 1", shadowOf(dialog).getTitle());
        // Artist and album appear on consecutive lines of the message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("The Artist\nThe Album"));
    }

    @Test
    public void tappingATrackNotDownloadedShowsTheDialogWithoutTags() throws Exception {
        AlbumActivity activity = start(this.screen);
        // Tags are registered for the track's path but no file is written there, so they must not
        // show.
        ShadowMediaMetadataRetriever.addMetadata(activity.items.get(0).path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        tap(activity, 0);
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Track 1", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).getMessage().toString().contains("The Artist"));
    }

    @Test
    public void anUnreadableFileShowsAToast() throws Exception {
        AlbumActivity activity = start(this.screen);
        String path = downloaded(activity.items.get(0));
        // Setting this data source throws, so the tag read fails and the screen must report it as
        // a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));

        tap(activity, 0);
        // Polls up to 200 times, 10 ms apart, because the tag read runs on another thread and its
        // toast appears only after the main looper is idled.
        for (int i = 0; (i < 200) && (ShadowToast.getLatestToast() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Starts a screen and runs the services that it starts. */
    static <T extends AlbumActivity> T start(Class<T> screen) throws Exception {
        // setup runs create, start, postCreate, resume and visible, bringing the screen up as the
        // launcher does.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        STARTED.add(controller);
        T activity = controller.get();
        runStartedServices();
        return activity;
    }

    /**
     * Runs each service started so far, and those that they start, on this thread.
     */
    static void runStartedServices() throws Exception {
        // onHandleIntent is protected, so it is opened by reflection once and invoked on each new
        // service.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each pass idles the main looper first so services started from posted callbacks are
        // queued, then handles one intent; the loop ends when no started service is left.
        for (Intent next = null; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            Class<?> service = Class.forName(next.getComponent().getClassName());
            // Each intent gets a fresh service of the class its component names, built with create
            // before the intent is handled.
            handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), next).create().get(), next);
        }
    }

    /**
     * Starts the screen with its saved playlist of one track on a server on this machine, which
     * serves audio, an HTML page, and nothing else.
     */
    private AlbumActivity startWithTrackAt(String path) throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().equals("/song.mp3");
            boolean page = exchange.getRequestURI().getPath().equals("/page.html");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // Every answer has the AUDIO bytes as body, with their length as Content-Length, even
            // for the page and the 404.
            exchange.sendResponseHeaders((audio || page) ? 200 : 404, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        this.server.start();
        String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
        // Saved before the screen starts, under the file name the screen reads, so it lists this
        // track instead of its resource album.
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved")
                .addTracks(new String[] { url }, new String[] { "Song" }, new String[] { "A song" }, new String[] { "audio" })
                .build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), this.screen.getSimpleName() + ".playlist");
        return start(this.screen);
    }

    static String downloaded(AudioItem item) throws Exception {
        // Writes AUDIO where the item expects its file, as a finished download would; the path is
        // returned for keying shadow metadata.
        Files.write(new File(item.path).toPath(), AUDIO);
        return item.path;
    }

    static List<String> titles(AlbumActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : activity.items) {
            titles.add(item.title);
        }
        return titles;
    }

    /** A row as the list lays it out: a row is bound again only when the list is told of a change. */
    static CheckedTextView row(AlbumActivity activity, int position) {
        ListView list = activity.findViewById(R.id.tracks);
        // Measuring and laying out at a fixed 480x800 makes the list create its row views, which
        // getChildAt counts from the first visible row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (CheckedTextView) list.getChildAt(position);
    }

    static void tap(AlbumActivity activity, int position) {
        ListView list = activity.findViewById(R.id.tracks);
        list.performItemClick(null, position, position);
    }

    private static void longTap(AlbumActivity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.tracks);
        // Calls the long-click listener directly with a null view, then runs the download service
        // it started.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        runStartedServices();
    }

    /** Waits for the tag look-up's thread, and gives the info dialog that it shows. */
    static AlertDialog awaitInfoDialog() throws Exception {
        // Up to 200 rounds of 10 ms, idling the main looper each round so the result from the
        // look-up's thread is delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so a showing progress dialog is passed over.
            if ((dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No info dialog");
    }
}
