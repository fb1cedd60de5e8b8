package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the album screens' tests and the start runner, what Android itself would do:
 * the player shadows get their media, AsyncTasks run at once (results still come through the main
 * looper), screens bind to one real AudioService and one AudioCacheService, and the services a screen
 * starts are run on request.
 * Below that, what the album screens' tests share: the user's taps and menus on the screen last opened,
 * the tags of its assets, a server on 127.0.0.1 for its remote tracks and streams, and last the checks
 * that several screens run alike. As a test's rule it ends what it made after each test.
 */
final class ScreenHost extends ExternalResource {
    /** Length of every track for the player shadow: 3:05. */
    static final int DURATION = 185000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The service the screens bind to and play through. */
    final AudioService audio;
    /** Started services that keep running (not IntentServices), one instance per class as on a device. */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Everything created here, destroyed by close(): receivers left registered would hear later tests. */
    private final List<ComponentController<?, ?>> created = new ArrayList<>();
    /** The screen last opened, the one the helpers below act on. */
    private Activity screen;
    /** Started by the first serve(), stopped by close(). */
    private HttpServer server;
    /** The requests the server had, by path. */
    private final Map<String, AtomicInteger> requests = new HashMap<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // An asset opened twice is one source (Robolectric would tell the descriptors apart).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = keep(Robolectric.buildService(AudioService.class)).create().get();
        running.put(AudioService.class, audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(AudioService.ACTION_START)));
        AudioCacheService cache = keep(Robolectric.buildService(AudioCacheService.class)).create().get();
        running.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Taps the screen's row in the launcher and starts the activity the tap asks for. */
    <T extends Activity> T open(Class<T> screen, int titleRes) {
        Activity launcher = keep(Robolectric.buildActivity(MainActivity.class)).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getCount(); row++) {
            if (launcher.getString(titleRes).equals(list.getItemAtPosition(row))) {
                list.performItemClick(list.getChildAt(row), row, row);
            }
        }
        T activity = keep(Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity())).setup().get();
        idle();
        this.screen = activity;
        return activity;
    }

    /** Opens the screen as open() does and runs the services it starts: opened afresh, it plays its first track. */
    <T extends Activity> T openAndRun(Class<T> screen, int titleRes) {
        T activity = open(screen, titleRes);
        runStartedServices();
        return activity;
    }

    /** The controller of the screen last opened, to take it through its lifecycle as Android does. */
    ActivityController<?> controller() {
        for (ComponentController<?, ?> c : created) {
            if (c.get() == screen) {
                return (ActivityController<?>) c;
            }
        }
        return null;
    }

    /** Turns the screen last opened, as a rotation does: saved, ended and created again from what it saved. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() {
        screen = controller().recreate().get();
        return (T) screen;
    }

    private <C extends ComponentController<?, ?>> C keep(C controller) {
        created.add(controller);
        return controller;
    }

    /** Ends the screens and services, last created first, and stops the server. */
    @Override
    protected void after() {
        for (int i = created.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> c = created.get(i);
            if (c instanceof ActivityController) {
                ((ActivityController<?>) c).pause().stop().destroy();
            } else {
                ((ServiceController<?>) c).destroy();
            }
        }
        idle();
        if (server != null) {
            server.stop(0);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a started service (null when none was started). */
    <S extends Service> S service(Class<S> cls) {
        return cls.cast(running.get(cls));
    }

    /**
     * Runs the services started since the last call, in order (an IntentService's work is done before
     * the next). Returns their intents, AudioService commands left out.
     */
    List<Intent> runStartedServices() {
        List<Intent> run = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls != AudioService.class) {
                run.add(intent);
            }
            Service service = running.get(cls);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            } else {
                service = keep(Robolectric.buildService(cls, intent)).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                } else {
                    running.put(cls, service);
                }
            }
            idle();
        }
        return run;
    }

    /** Runs the started services as they come (downloads run on their own threads) until done holds. */
    void runServicesUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
            runStartedServices();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The text of a view of the screen. */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's list of tracks. */
    RecyclerView trackList() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Taps a row of the list and runs the services the tap starts (the play request) and what it posts. */
    void tapRow(int row) {
        trackList().getChildAt(row).performClick();
        runStartedServices();
        idle();
    }

    /** Adds a track to the list the screen and the service share; returns its row. */
    int addTrack(AudioItem item) {
        return addTrack(audio.getPlaylist(), item);
    }

    /** Adds a track to the list the screen shows (a screen that plays nothing shares it with its manager alone). */
    int addTrack(Playlist list, AudioItem item) {
        list.add(item);
        trackList().getAdapter().notifyDataSetChanged();
        frame();
        return list.size() - 1;
    }

    /** Lets a frame pass, in which the list lays out its rows. */
    private static void frame() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Long-presses a row and returns the entries of the context menu it opens. */
    ListView longPress(int row) {
        trackList().scrollToPosition(row);
        frame();
        assertTrue(trackList().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and chooses the entry of that title from the context menu it opens. */
    void choose(int row, int titleRes) {
        choose(longPress(row), titleRes);
    }

    /** Chooses the entry of that title from a context menu. */
    void choose(ListView menu, int titleRes) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(titleRes))) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Hands the screen a context-menu action (group) for a row, as its long-press menu would. */
    void selectContextItem(int group, int row) {
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, ""));
        idle();
    }

    /** The text of a view of the dialog showing. */
    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The visibility of a view of the dialog showing. */
    int dialogVisibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    /** Presses the positive button of the dialog showing (a support-library AlertDialog). */
    void pressPositiveButton() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Gives a track's asset a tag (an album's assets lie in the folder named as its screen). */
    void tagAsset(AudioItem track, int key, String value) throws IOException {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(screen.getClass().getSimpleName() + "/" + track.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
        }
    }

    /** Lets the app write sounds to the media store: storage mounted, the store there, the permission granted. */
    void allowMediaStoreWrites() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Sets whether the app may write the system settings, as the user does on the write-settings page. */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Serves body at path (a 404 when body is null; a Content-Type only when type is given) from the host's
     * server on 127.0.0.1, counting the requests. Returns the server's address, ending in "/".
     */
    String serve(String path, String type, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        AtomicInteger count = new AtomicInteger();
        requests.put(path, count);
        server.createContext("/" + path, exchange -> {
            count.incrementAndGet();
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How often the server was asked for path. */
    int requests(String path) {
        return requests.get(path).get();
    }

    /** Taps row 1: the service plays its track and the player shows it; its track info shows its artist and text. */
    void checkTapPlaysATrackAndTrackInfoShowsItsArtistAndDescription() throws IOException {
        tapRow(1);
        AudioItem second = audio.getPlaylist().getItem(1);
        assertTrue(audio.isPlaying());
        assertEquals(second.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(second.description, dialogText(R.id.description_text));
    }

    /** Taps row 1: its track (the album's second title) plays and shows; its track info shows its artist and year. */
    void checkTapPlaysATrackAndTrackInfoShowsItsArtistAndYear(int titlesRes) throws IOException {
        tapRow(1);
        AudioItem second = audio.getCurrentItem();
        assertTrue(audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(titlesRes)[1], second.title);
        assertEquals(second.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        tagAsset(second, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
    }

    /** Taps row 1: its track (the album's second title) plays and shows; its track info shows its artist and album. */
    void checkTapPlaysATrackAndTrackInfoShowsItsArtistAndAlbum(int titlesRes) throws IOException {
        String title = screen.getResources().getStringArray(titlesRes)[1];
        tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));

        tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Morning", dialogText(R.id.album_text));
        assertEquals(View.GONE, dialogVisibility(R.id.year_text));
    }

    /**
     * Long-presses row 1 and chooses Track info: the dialog shows its track (the album's second title), its
     * description and the artist set on its asset.
     */
    void checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(int titlesRes) throws IOException {
        AudioItem second = ((PlaylistAdapter) trackList().getAdapter()).getItem(1);
        assertEquals(screen.getResources().getStringArray(titlesRes)[1], second.title);
        tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(second.description, dialogText(R.id.description_text));
    }

    /**
     * A live stream whose server has no status page: its track info, asked for twice, shows the track, and the page
     * is asked for once.
     */
    void checkLiveStreamWithoutStatusPageAskedOnce() throws IOException {
        String stream = serve("7.html", null, null) + "stream";
        int row = addTrack(new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(1, requests("7.html"));
    }

    /** The track info of an asset track that can't be opened ("Lost", described "about Lost") shows the track. */
    void checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = addTrack(new AudioItem("missing.mp3", "Lost", "about Lost", AudioItem.TrackType.ASSET));
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Lost", dialogText(R.id.title_text));
    }

    /** The track-info progress dialog with no track to look up (as after a restore) ends in a toast saying so. */
    void checkTrackInfoWithNothingToLookUpSaysSo() {
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * After a sound was asked for without the write-settings permission: the app asks for the permission, and the
     * page its button opens is this app's. Returns the page's request.
     */
    Intent checkWriteSettingsPageNamesThisApp() {
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        pressPositiveButton();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        return settings;
    }

    /**
     * Sets row 0's track as the sound of that menu entry without the write-settings permission: once the user allows
     * it on this app's page, SetRingtoneService sets the sound (a Settings.System name) to the track's media entry.
     */
    void checkSoundIsSetOnceWriteSettingsAreAllowed(int entryRes, String sound) {
        allowMediaStoreWrites();
        allowWriteSettings(false);
        choose(0, entryRes);
        Intent settings = checkWriteSettingsPageNamesThisApp();

        allowWriteSettings(true); // the user allows it on that page
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        List<Intent> run = runStartedServices();
        assertEquals(SetRingtoneService.class.getName(), run.get(0).getComponent().getClassName());
        assertTrue(Settings.System.getString(screen.getContentResolver(), sound).startsWith("content://media/"));
    }
}
