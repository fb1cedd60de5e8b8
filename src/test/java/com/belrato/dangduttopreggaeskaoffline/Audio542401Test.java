package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The album screen Audio542401 opened from the launcher: playing, its track-info paths, refresh and its mended intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio542401Test {
    private static final byte[] SONG = new byte[40000];

    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542401 screen;
    private String[] titles;
    private String base;

    @Before
    public void setUp() throws Exception {
        host.serve("7.html", null, "no status here".getBytes());
        base = host.serve("song.mp3", null, SONG);
        screen = host.open(Audio542401.class, R.string.Audio542401_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542401_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playsATrackAndShowsTheTagsOfItsAsset() throws Exception {
        host.tapRow(1);
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text)); // the screen's own callback blanked the tags
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = host.addTrack(new AudioItem("missing.mp3", "Lost", "", AudioItem.TrackType.ASSET));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Lost", host.dialogText(R.id.title_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        int row = host.addTrack(new AudioItem(base + "stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        host.tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices(); // the manager rebuilds the list; the service takes the new one
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(titles[2], audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, host.trackList().getChildAt(2).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void alarmSoundAsksForTheWriteSettingsPermissionThenSetsTheTrack() throws Exception {
        host.allowMediaStoreWrites();
        host.allowWriteSettings(false);
        host.choose(0, R.string.audio_context_menu_alarm_sound);
        host.pressPositiveButton();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.runStartedServices();
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT)
                .startsWith("content://media/"));
    }

    @Test
    public void downloadsATrackToTheCache() throws Exception {
        String uri = base + "song.mp3";
        int row = host.addTrack(new AudioItem(uri, "Remote song", "", AudioItem.TrackType.FILE));
        host.selectContextItem(12, row);
        host.runServicesUntil(() -> host.service(AudioCacheService.class) != null
                && host.service(AudioCacheService.class).isInCache(uri));
        File cached = new File(host.service(AudioCacheService.class).getFilePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));
    }
}
