package com.belrato.dangduttopreggaeskaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad. The screens' ad
 * container is hidden so the layout stays as it would be without a filled ad.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would fill the container with a content ad; hides it instead. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would let the ad network refresh its ads when a screen restarts; nothing to do here. */
    public static void reset() {
    }
}
