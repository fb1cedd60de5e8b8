package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Titles of the album screens in the build, in manifest order. */
    static final String[] SCREEN_TITLES = {};

    @Test
    public void launcherListsTheScreensOfTheBuild() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SCREEN_TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < SCREEN_TITLES.length; i++) {
            assertEquals(SCREEN_TITLES[i], list.getAdapter().getItem(i));
        }
    }
}
