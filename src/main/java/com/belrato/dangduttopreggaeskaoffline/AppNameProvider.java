package com.belrato.dangduttopreggaeskaoffline;

import android.content.Context;

/** The app's name, as the screens put it into share texts. */
public final class AppNameProvider {
    private AppNameProvider() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId when it is one, else the app's label as the package manager gives it. */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
