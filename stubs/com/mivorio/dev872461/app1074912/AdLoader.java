/*
 * Stand-in for the ad network's loader, which can't be had here. Every call leaves the ad
 * container empty; the screens keep their calls as written.
 */
package com.mivorio.dev872461.app1074912;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        container.removeAllViews();
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    public static void show(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    public static void reset() {
    }
}
