package com.cyvinex.passengercollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        this.server.start();

        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FileDownloaderTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private Intent download(String name, File to) throws Exception {
        InetSocketAddress address = this.server.getAddress();
        Intent request = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        request.putExtra(FileDownloader.EXTRA_FROM_URI, new URL("http", address.getAddress().getHostAddress(), address.getPort(), name).toString());
        request.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        request.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, "cache");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.broadcasts.size());
        Intent result = this.broadcasts.get(0);
        assertEquals("cache", result.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME));
        return result;
    }

    @Test
    public void downloadsToPath() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        Intent result = this.download("/track.mp3", to);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, result.getAction());
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void httpErrorIsReportedWithItsStatus() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
        Intent result = this.download("/missing.mp3", to);
        assertEquals(FileDownloader.BROADCAST_ERROR, result.getAction());
        assertEquals(404, result.getIntExtra(FileDownloader.EXTRA_ERROR_CODE, 0));
        assertFalse(to.exists());
    }
}
