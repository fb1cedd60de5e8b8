/*
 * Exercises the album screen Audio531493 through ScreenHost. Each test calls open() itself, so
 * that one test can prepare the playlist manager before the screen exists. The load test saves the
 * album's playlist file, starts the manager's load and marks its shared status LOADING. It then
 * opens the screen without running services, checking that no list shows until the started
 * services run, after which the list fills and playback begins. The rest check playback with tags,
 * share text, the one-time stream lookup and the notification-sound permission.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531493 opened from the launcher; a stream's server is on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio531493Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531493 screen;

    /** Opens the screen from the launcher and runs what it starts: opened afresh, it plays its first track. */
    private void open() throws Exception {
        screen = host.openAndRun(Audio531493.class, R.string.Audio531493_activity_title);
    }

    @Test
    public void playsATrackSharesItAndShowsItsTags() throws Exception {
        open();
        // Index 1 of the title resource array is the label expected for row 1.
        String title = screen.getResources().getStringArray(R.array.Audio531493_track_titles)[1];
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("3:05", host.text(R.id.time_total));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Only the artist tag is set, so the dialog must show it while keeping the album row
        // hidden.
        host.tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ska Band");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(title, host.dialogText(R.id.title_text));
        assertEquals("Ska Band", host.dialogText(R.id.artist_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.album_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        open();
        host.checkLiveStreamWithoutStatusPageAskedOnce();
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void whileItsManagerLoadsTheListTheScreenWaitsForIt() throws Exception {
        // Builds a playlist from the album's four track resource arrays, with the path given next,
        // and saves it under the file name the load intent below refers to.
        Playlist.PlaylistExpander album = new Playlist.PlaylistExpander(host.app);
        album.path = "Audio531493/playlist_972270_855081_531493";
        new Playlist.PlaylistLoader(album.withResources(host.app, R.array.Audio531493_track_files,
                R.array.Audio531493_track_titles, R.array.Audio531493_track_descriptions,
                R.array.Audio531493_track_types).build()).save(host.app, "Audio531493_playlist.json");
        host.app.startService(Audio531493_PlaylistManager.createLoadIntent(host.app, "Audio531493_playlist.json"));
        // Marks the manager's shared status as LOADING before the screen opens; commit() writes it
        // synchronously, so the status is already stored when the screen reads its preferences.
        host.app.getSharedPreferences(Audio531493_PlaylistManager.MANAGER_PREFS_KEY, Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Uses open rather than openAndRun, so the started load service has not run yet and the
        // list adapter is still null.
        screen = host.open(Audio531493.class, R.string.Audio531493_activity_title);
        assertNull(host.trackList().getAdapter());
        host.runStartedServices();
        // Once the services have run, the list holds the three tracks of the saved album and
        // playback has begun.
        assertEquals(3, host.trackList().getAdapter().getItemCount());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void notificationSoundAsksForTheWriteSettingsPermissionOfThisApp() throws Exception {
        open();
        host.checkSoundIsSetOnceWriteSettingsAreAllowed(R.string.audio_context_menu_notification_sound,
                Settings.System.NOTIFICATION_SOUND);
    }
}
