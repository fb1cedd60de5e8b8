/*
 * Checks the base screen AndromoActivity through a minimal subclass. The action bar must show the
 * up arrow, a delayed ad load must fire exactly once as the main looper idles, and home must start
 * the launcher screen and finish this one.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** The least a screen overrides. */
    public static class Screen extends AndromoActivity {
        /**
         * Counts the onDelayedAdLoad calls made by the base class.
         */
        int adLoads;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }
    }

    @Test
    public void upGoesToTheLauncherAndTheAdLoadsOnceASecondLater() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertEquals(0, screen.adLoads);
        // The count is still 0 after setup and 1 only after idling, so the load is posted for
        // later rather than run during setup.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, screen.adLoads);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP drops whatever lies above the launcher screen in the back stack.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
