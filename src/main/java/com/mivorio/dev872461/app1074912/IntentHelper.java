package com.mivorio.dev872461.app1074912;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links a web screen hands on. */
final class IntentHelper {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev872461.app1074912.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the screen of this app that a mivorio: link names (mivorio:Website803762, or
     * mivorio://Website803762/page.html for a bundled page of that screen).
     */
    static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (!uri.isOpaque() && uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Hands the URL to another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A message intent for an sms: or smsto: link. */
    static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
