package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio531486 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio531486Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531486 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio531486.class, R.string.Audio531486_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio531486_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String text(Audio531486 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], text(screen, R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio531486/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Melayu");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, "track info"));
        ScreenHost.idle();
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("Orkes Melayu", dialogText(R.id.artist_text));
        assertEquals("1975", dialogText(R.id.year_text)); // the helper read a "genre" into the year
        assertEquals(item.description, dialogText(R.id.description_text));
    }

    /** Here the service's isPlaying() stood for "has a track": a paused track must still show its times. */
    @Test
    public void screenOpenedOnAPausedTrackShowsItsTimes() throws Exception {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(audio.isPaused());

        Audio531486 again = host.open(Audio531486.class, R.string.Audio531486_activity_title);
        assertEquals(titles[0], text(again, R.id.track_title));
        assertEquals("0:02", text(again, R.id.time_current));
        assertEquals("3:05", text(again, R.id.time_total));
        assertEquals(ScreenHost.DURATION, ((SeekBar) again.findViewById(R.id.seekbar)).getMax());
    }

    /** The progress dialog with no track to look up used to stay: it is removed, with a toast. */
    @Test
    public void lookupWithoutATrackRemovesItsProgressWithAToast() {
        screen.showDialog(3);
        ScreenHost.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
