package com.belrato.dangduttopreggaeskaoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every album screen: content view, toolbar and title, Up navigation to the parent screen
 * named in R.array.activity_000_classes, the toolbar colour callback and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final ParentChecker PARENT_CHECKER = new ParentChecker();

    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable adLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes back with Up instead of opening its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return PARENT_CHECKER.isReachable(this, "material");
    }

    /** Fully qualified class names of the screens Up may go to, first reachable one wins. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** True when the screen colours the window itself; the base leaves the theme's colours either way. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once, a second after the screen was created, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar colours for the screen's own views; -1 means no colour (there is no header image to
     * take a palette swatch from), the screen then takes its colours from R.attr.toolbar_theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        adHandler.postDelayed(adLoad, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, getActivityTypeForAnalytics() + "/" + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(adLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** The app has no menu items of its own to add; addBaseItems is accepted for the screens' calls. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            for (String name : getParentClassNamesArray()) {
                if (ParentChecker.isParent(this, name)) {
                    startActivity(new Intent().setClassName(this, name)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                }
            }
        }
        finish();
        return true;
    }

    /** Tells whether a screen has a parent it can go Up to; the answer is kept per screen class. */
    public static class ParentChecker {
        private final Map<Class<?>, Boolean> reachable = new HashMap<>();

        public ParentChecker() {
        }

        /** True when some parent class name is another activity declared in the manifest; themeFamily is not used. */
        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            synchronized (reachable) {
                Boolean known = reachable.get(activity.getClass());
                if (known == null) {
                    known = false;
                    for (String name : activity.getParentClassNamesArray()) {
                        if (isParent(activity, name)) {
                            known = true;
                            break;
                        }
                    }
                    reachable.put(activity.getClass(), known);
                }
                return known;
            }
        }

        static boolean isParent(Activity activity, String name) {
            if (name == null || name.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                if (!Activity.class.isAssignableFrom(Class.forName(name))) {
                    return false;
                }
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return true;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
