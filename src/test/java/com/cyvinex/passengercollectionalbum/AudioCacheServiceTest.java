/*
 * Each test drives AudioCacheService by hand: start hands an action intent to onStartCommand, next
 * picks the started intent meant for one service class, and run builds that service and runs its
 * onHandleIntent on this thread, idling the main looper after each step so local broadcasts
 * arrive. A loopback HttpServer answers .mp3 paths with audio, .html paths with an empty page and
 * anything else with 404, and pauses /slow.mp3 halfway on the halfSent and resume latches so a
 * cancel lands mid-download. A receiver keeps every broadcast but progress ones in broadcasts,
 * which received searches, and awaitDeletes drains the executor that deletes run on.
 */
package com.cyvinex.passengercollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs each service the way AudioCacheService starts it: the started intent is taken from the
 * application's shadow and handed to the service's onHandleIntent. Cache file names differ per
 * test, because AudioCacheService keeps its maps in a static field.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes to which the tests append a name, as EXTRA + "TO_PATH" or BROADCAST + "SAVED".
     */
    private static final String EXTRA = "com.cyvinex.passengercollectionalbum.extra.";
    private static final String ACTION = "com.cyvinex.passengercollectionalbum.AudioCache.action.";
    private static final String BROADCAST = "com.cyvinex.passengercollectionalbum.AudioCache.broadcast.";
    /**
     * Tests that use this key fill its map entries directly; none downloads it.
     */
    private static final String KEY = "http://music.example/album/01.mp3";
    /**
     * 40000 zero bytes, written in two halves of 20000 so /slow.mp3 can stop between them.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * halfSent opens once the server has flushed the first half of /slow.mp3; resume releases the
     * server to send the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The download notification as it stood at the latest progress broadcast.
     */
    private Notification progressNotification;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A progress broadcast is not recorded; instead it snapshots the notification
                // posted under R.id.audio_download_notification.
                AudioCacheServiceTest.this.progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            } else {
                AudioCacheServiceTest.this.broadcasts.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Loopback address with port 0, so the system picks a free port that url reads back.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // Content-Length is the full 40000 even for /slow.mp3, so the client keeps waiting
                // for the second half instead of seeing the body end.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        this.halfSent.countDown();
                        // Waits at most 10 seconds; on timeout the rest is still sent.
                        this.resume.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
                } catch (InterruptedException ex) {
                }
            } else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // A length of 0 means a chunked body, closed at once with nothing in it.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().close();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        this.server.start();

        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // Only create is run; everything after it happens through the calls each test makes.
        this.service = this.controller.get();

        // Registered after the service's receivers, so it sees each broadcast after the service.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        // One action per broadcast name the tests look for, all under the BROADCAST prefix.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent filter matches only when it has every category the intent carries, so the
        // default category lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    /**
     * LocalBroadcastManager is a static singleton, so every receiver is unregistered here.
     */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        this.controller.destroy();
        // Opened here too, so a handler still parked on it does not hold up the server's stop.
        this.resume.countDown();
        this.server.stop(0);
    }

    private String url(String path) throws Exception {
        InetSocketAddress address = this.server.getAddress();
        return new URL("http", address.getAddress().getHostAddress(), address.getPort(), path).toString();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        // Start id 1; idling then delivers what the service posted to the main looper.
        this.service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started intent for type; intents for other services before it are dropped. */
    private Intent next(Class<?> type) {
        Intent intent;
        do {
            // Intents for other services are taken off the queue and cannot be fetched later.
            intent = shadowOf(this.app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private void run(Class<? extends IntentService> type) {
        Intent intent = this.next(type);
        IntentService started = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so ReflectionHelpers calls it; idling afterwards delivers
        // the broadcasts it sent.
        ReflectionHelpers.callInstanceMethod(started, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for FileDeleteTask's background work, then delivers its result. */
    private void awaitDeletes() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so the marker completes only
        // after every task queued before it, including the delete's background work.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // Idling then delivers the delete task's result on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String action) {
        // Returns the first match, so a test expecting a later broadcast of the same action clears
        // the list first.
        for (Intent intent : this.broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " in " + this.broadcasts);
    }

    @Test
    public void downloadEndsDownloadedAndIsThenAlreadyInCache() throws Exception {
        String uri = this.url("/album/track.mp3");
        // Makes job1 the current cache, the name the saver is later expected to get.
        this.service.setCurrentCache("job1");
        this.start("DOWNLOAD", "FROM_URI", uri);
        this.run(FileDownloader.class);

        assertEquals(CacheStatus.DOWNLOADED, this.service.getCacheItem(uri).status);
        assertTrue(this.service.isDownloaded(uri));
        String path = this.service.getCachePath(uri);
        assertTrue(path.startsWith(this.service.cacheMap.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, this.received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, this.progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The status changes marked the cache unsaved, so the finished download saved it.
        assertEquals("job1", this.next(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));

        this.start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, this.received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A file already in the cache needs no download, so the service does not go back to the foreground.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void cancelDuringDownloadEndsCancelledAndLeavesNoFile() throws Exception {
        String uri = this.url("/slow.mp3");
        this.start("DOWNLOAD", "FROM_URI", uri);
        Intent request = this.next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread because the server blocks mid-body; the test waits
        // until half is sent.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        assertTrue(this.halfSent.await(10, TimeUnit.SECONDS));

        this.service.cancelDownload(uri);
        // cancelDownload queued another FileDownloader intent; it is handed to the running
        // downloader's onStartCommand, as the system would deliver a second start, before the
        // server is released.
        downloader.onStartCommand(this.next(FileDownloader.class), 0, 2);
        this.resume.countDown();
        // Joins for at most 10 seconds, then idles to deliver the downloader's broadcasts.
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheStatus.CANCELLED, this.service.getCacheItem(uri).status);
        // TO_PATH of the first request is the file the download was writing to.
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    public void refusedAnswersEndInErrorAndLeaveNoFile() throws Exception {
        String page = this.url("/page.html");
        this.start("DOWNLOAD", "FROM_URI", page);
        this.run(FileDownloader.class);
        Intent refused = this.received(FileDownloader.BROADCAST_ERROR);
        assertEquals(-3, refused.getIntExtra(FileDownloader.EXTRA_ERROR_CODE, 0));
        // The message carries the whole Content-Type header, charset included.
        assertEquals("Not an audio file: text/html; charset=utf-8", refused.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(CacheStatus.ERROR, this.service.getCacheItem(page).status);
        assertFalse(new File(this.service.getCachePath(page)).exists());

        // Cleared so received finds this request's error rather than the first one's.
        this.broadcasts.clear();
        String missing = this.url("/missing");
        this.start("DOWNLOAD", "FROM_URI", missing);
        this.run(FileDownloader.class);
        // For an HTTP failure the error code is the status itself.
        assertEquals(404, this.received(FileDownloader.BROADCAST_ERROR).getIntExtra(FileDownloader.EXTRA_ERROR_CODE, 0));
        assertEquals(CacheStatus.ERROR, this.service.getCacheItem(missing).status);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        File file = new File(this.app.getCacheDir(), "01.mp3");
        Files.write(file.toPath(), AUDIO);
        // The item is marked downloaded at a real file path without any download.
        this.service.cacheMap.setFilePath(KEY, file.getPath());
        this.service.setItemFlag(KEY, true);
        this.service.setItemStatus(KEY, CacheStatus.DOWNLOADED);

        this.start("DELETE", "FROM_URI", KEY);
        this.awaitDeletes();

        assertFalse(file.exists());
        assertFalse(this.service.isDownloaded(KEY));
        // A delete resets the item's status to READY as well as clearing its flag.
        assertEquals(CacheStatus.READY, this.service.getCacheItem(KEY).status);
        assertEquals(file.getPath(), this.received(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedAnswersErrorAndStaysDownloaded() throws Exception {
        // A folder that holds a file cannot be deleted as a file.
        File folder = new File(this.app.getCacheDir(), "folder.mp3");
        // Creating a child inside both makes the folder and keeps it non-empty.
        assertTrue(new File(folder, "inside").mkdirs());
        this.service.cacheMap.setFilePath(KEY, folder.getPath());
        this.service.setItemFlag(KEY, true);

        this.start("DELETE", "FROM_URI", KEY);
        this.awaitDeletes();

        assertTrue(this.service.isDownloaded(KEY));
        // The error broadcast carries the app's formatted message with the folder's path.
        assertEquals(this.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                this.received(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheIsLoadedBack() throws Exception {
        // The file is not there yet, so the first load answers ERROR.
        this.service.setCurrentCache("job4");
        this.run(AudioCacheLoader.class);
        this.received(BROADCAST + "ERROR");

        this.service.cacheMap.setFilePath(KEY, "/music/01.mp3");
        this.service.setItemFlag(KEY, true);
        // An explicit save request writes the map held in memory to job4 through AudioCacheSaver.
        this.start("SAVE_CACHE", "FILENAME", "job4");
        this.run(AudioCacheSaver.class);
        assertEquals("job4", this.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Forget the map in memory, as a new process would.
        AudioCacheService.putCache("job4", null);
        // An empty map replaces the one in memory, so the asserts after loading can only pass from
        // the file.
        this.service.cacheMap = new AudioCacheMap(null);
        this.start("LOAD_CACHE", "FILENAME", "job4");
        this.run(AudioCacheLoader.class);
        assertEquals("job4", this.received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.service.isDownloaded(KEY));
        assertEquals("/music/01.mp3", this.service.getCachePath(KEY));
    }

    @Test
    public void boundClientSwitchesCaches() throws Exception {
        // onBind returns a CacheBinder whose service is used through AudioCacheInterface, as a
        // bound client would.
        AudioCacheInterface cache = (AudioCacheInterface) ((CacheBinder<?>) this.service.onBind(new Intent())).getService();
        cache.setCurrentCache("job5a");
        cache.setItemFlag(KEY, true);
        cache.setItemProgress(KEY, 40);
        cache.setItemStatus(KEY, CacheStatus.DOWNLOADED);

        cache.setCurrentCache("job5b");
        // A switch shows job5b's own map, in which KEY is absent, and starts a saver for job5a,
        // whose SAVED broadcast names it.
        assertFalse(cache.isInCache(KEY));
        this.run(AudioCacheSaver.class);
        assertEquals("job5a", this.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        cache.setCurrentCache("job5a");
        // Switching back restores the flag, the progress of 40 and the status from job5a.
        assertTrue(cache.isDownloaded(KEY));
        assertEquals(40, cache.getCacheItem(KEY).progress);
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(KEY).status);
    }

    @Test
    public void mergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath(KEY, "/music/01.mp3");
        other.setFlag(KEY, true);
        // Written straight to the job6 file, apart from the service's map.
        AudioCacheSaver.save(this.app, "job6", other);
        this.service.setItemFlag("own", true);

        // The merge runs a loader over job6 and then a delete that awaitDeletes waits for; the
        // current map keeps its own entry and gains KEY.
        this.service.requestMergeAndDelete("job6");
        this.run(AudioCacheLoader.class);
        this.awaitDeletes();

        assertTrue(this.service.isDownloaded(KEY));
        assertTrue(this.service.isDownloaded("own"));
        assertEquals("/music/01.mp3", this.service.getCachePath(KEY));
        assertFalse(this.app.getFileStreamPath("job6").exists());
        this.received(BROADCAST + "LOADED");
    }

    @Test
    public void missingMergeSourceIsNotAskedForAgain() {
        this.service.requestMergeAndDelete("job6missing");
        this.run(AudioCacheLoader.class);

        // The first request ran a loader that found no file; the same request again starts no
        // service.
        this.service.requestMergeAndDelete("job6missing");
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        String uri = this.url("/other.mp3");
        this.service.setCurrentCache("job7a");
        this.start("DOWNLOAD", "FROM_URI", uri);
        // The download was asked for while job7a was current, but job7b is current when it
        // finishes, so job7b does not record it.
        this.service.setCurrentCache("job7b");
        this.run(FileDownloader.class);
        assertFalse(this.service.isDownloaded(uri));

        // AudioCacheUpdater writes the result into job7a's file instead, which
        // AudioCacheLoader.load reads back.
        this.run(AudioCacheUpdater.class);
        String path = this.received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap saved = AudioCacheLoader.load(this.app, "job7a");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getFilePath(uri));
    }
}
