/*
 * Checks the launcher: its list shows the album screens of the build in manifest order, and
 * tapping a row starts that album's screen. Both tests read the list as the first child of the
 * content view.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Titles of the album screens in the build, in manifest order. */
    static final String[] SCREEN_TITLES = {
            "Dangdut Koplo Hits", "Reggae Pagi", "Reggae Santai", "Ska Jalanan", "Dangdut Klasik", "Reggae Cinta",
            "Ska Santai", "Ska Kopi Pagi", "Dangdut Rindu", "Dangdut Pantura", "Reggae Pantai", "Ska Akustik",
            "Reggae Hujan", "Dangdut Remix", "Reggae Nusantara", "Ska Kota", "Dangdut Malam", "Ska Pop",
            "Dangdut Lawas", "Reggae Kampus", "Reggae Jalanan", "Ska Galau", "Dangdut Orkes", "Reggae Malam",
            "Ska Riang", "Dangdut Ceria", "Reggae Senja"};

    @Test
    public void launcherListsTheScreensOfTheBuild() {
        // setup() runs the activity through create, start and resume, so the list is built.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // An extra or missing screen changes the count and fails here before any title is
        // compared.
        assertEquals(SCREEN_TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < SCREEN_TITLES.length; i++) {
            assertEquals(SCREEN_TITLES[i], list.getAdapter().getItem(i));
        }
    }

    @Test
    public void tappingAnAlbumRowOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The row is found by the screen's title string; if the title is not in SCREEN_TITLES the
        // index is -1.
        int row = Arrays.asList(SCREEN_TITLES).indexOf(activity.getString(R.string.Audio531481_activity_title));
        // The view, position and id passed stand for a tap on that row.
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(Audio531481.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
