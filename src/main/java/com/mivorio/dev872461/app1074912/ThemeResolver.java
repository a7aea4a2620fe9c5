package com.mivorio.dev872461.app1074912;

import android.content.Context;

/**
 * The app's display name for texts such as "listening to %s": the index is the string resource
 * of the application label.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getDisplayName(Context context, int index) {
        return index != 0 ? context.getString(index) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
