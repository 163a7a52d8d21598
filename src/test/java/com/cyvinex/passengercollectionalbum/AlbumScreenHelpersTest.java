/*
 * Each test starts one screen through AlbumScreensTest.start, seeds Robolectric's media shadows
 * with data keyed by the track's URL or downloaded file path, taps the first row and waits for the
 * info dialog on the main looper before checking views and fields.
 */
package com.cyvinex.passengercollectionalbum;

import static com.cyvinex.passengercollectionalbum.AlbumScreensTest.awaitInfoDialog;
import static com.cyvinex.passengercollectionalbum.AlbumScreensTest.downloaded;
import static com.cyvinex.passengercollectionalbum.AlbumScreensTest.start;
import static com.cyvinex.passengercollectionalbum.AlbumScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * What single album screens do beside the others: Audio472455 plays the tapped track, Audio472459
 * shows its ad stand-in only while no track detail shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenHelpersTest {

    @After
    public void destroyScreens() {
        // Screens from the shared start helper are kept in AlbumScreensTest.STARTED, so they are
        // destroyed here too, not only in that class's own teardown.
        AlbumScreensTest.destroyStarted();
    }

    @Test
    public void audio472455PlaysTheTappedTrackAndTheTimeOutNoLongerRunsOnceTheTagsCame() throws Exception {
        Audio472455 activity = start(Audio472455.class);
        AudioItem item = activity.items.get(0);
        // The shadow player needs media info for the URL before it can prepare it: here a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(downloaded(item), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        tap(activity, 0);
        // Checked right after the tap, while the tag look-up's thread has not yet answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        awaitInfoDialog();
        MediaPlayer player = activity.player;
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Advancing the clock by the whole timeout runs any timeout still pending; the same player
        // and the kept genre show that none ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio472455.TRACK_INFO_TIMEOUT_MILLIS));
        assertSame(player, activity.player);
        assertEquals("Jazz", activity.genre);
    }

    @Test
    public void audio472459ShowsItsAdOnlyWhileNoTrackDetailShows() throws Exception {
        Audio472459 activity = start(Audio472459.class);
        View ad = activity.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ShadowMediaMetadataRetriever.addMetadata(downloaded(activity.items.get(0)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");

        tap(activity, 0);
        AlertDialog dialog = awaitInfoDialog();
        // Hidden while the info dialog shows.
        assertEquals(View.GONE, ad.getVisibility());

        dialog.dismiss();
        // Idling runs the dismissal's callbacks before visibility is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
    }
}
