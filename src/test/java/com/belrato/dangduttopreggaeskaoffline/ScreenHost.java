package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the album screens' tests and the start runner, what Android itself would do:
 * the player shadows get their media, AsyncTasks run at once (results still come through the main
 * looper), screens bind to one real AudioService, and the services a screen starts are run on request.
 */
final class ScreenHost {
    /** Length of every track for the player shadow: 3:05. */
    static final int DURATION = 185000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The service the screens bind to and play through. */
    final AudioService audio;
    /** Started services that keep running (not IntentServices), one instance per class as on a device. */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Everything created here, destroyed by close(): receivers left registered would hear later tests. */
    private final List<ComponentController<?, ?>> created = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // An asset opened twice is one source (Robolectric would tell the descriptors apart).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = keep(Robolectric.buildService(AudioService.class)).create().get();
        running.put(AudioService.class, audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(AudioService.ACTION_START)));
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
        return activity;
    }

    private <C extends ComponentController<?, ?>> C keep(C controller) {
        created.add(controller);
        return controller;
    }

    /** Ends the screens and services, last created first. */
    void close() {
        for (int i = created.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> c = created.get(i);
            if (c instanceof ActivityController) {
                ((ActivityController<?>) c).pause().stop().destroy();
            } else {
                ((ServiceController<?>) c).destroy();
            }
        }
        idle();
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
    List<Intent> runStartedServices() throws Exception {
        List<Intent> run = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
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
}
