package com.mivorio.dev872461.app1074912;

import android.content.Context;

/**
 * The app's display name for texts such as "listening to %s", from the string resource of the
 * application label.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getDisplayName(Context context, int appNameResId) {
        return appNameResId != 0 ? context.getString(appNameResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
