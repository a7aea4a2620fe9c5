package com.mivorio.dev872461.app1074912;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resources and colours from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, 0 when the theme does not set it. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context obtainToolbarTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or color when the theme has none. */
    static int getContrastColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, color);
        } finally {
            a.recycle();
        }
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
