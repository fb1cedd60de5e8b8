/*
 * Drives the launcher like a user would. It builds MainActivity, prints and saves it, clicks the
 * chosen list row, then builds whichever activity the click started from the recorded intent.
 * Before saving that screen, it idles the main looper and runs the services the screen started.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: {@code mvn -B test -Dtest=StartApp [-Dscreen=N]}.
 * Shows the launcher, opens row N (default 0), prints what each screen shows and saves target/screen-*.png.
 * It only plays the host's part; the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("launcher", launcher);
        // Takes the first child of the content root to be the launcher's list.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Read from the "screen" system property, defaulting to row 0.
        int row = Integer.getInteger("screen", 0);
        // An out-of-range row only prints a note and ends the test without failing.
        if (row >= list.getCount()) {
            System.out.println("(no screen at row " + row + ")");
            return;
        }
        // The row number serves as both position and id. The started intent is not launched; the
        // shadow records it.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the recorded intent so the screen receives the same extras the launcher put
        // in it.
        Activity activity = Robolectric.buildActivity(screen, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
        show(screen.getSimpleName(), activity);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        // Bitmap.createBitmap throws IllegalArgumentException if the decor view has zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes into "target", which must already exist, or FileOutputStream throws.
        File png = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /**
     * Walks the tree depth first and prints the text of each visible, non-empty TextView, buttons
     * included. A view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
