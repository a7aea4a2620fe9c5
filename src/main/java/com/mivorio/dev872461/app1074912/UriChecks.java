package com.mivorio.dev872461.app1074912;

import android.net.Uri;

/** Tests and display texts for the links a web screen follows. */
final class UriChecks {
    static final String INTERNAL_SCHEME = "mivorio";
    private static final int SHORT_LENGTH = 40;

    private UriChecks() {
    }

    /** A link to a screen of this app: mivorio:ScreenName or mivorio://ScreenName/page. */
    static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** The link as a person reads it: without the scheme for opaque links such as mailto:. */
    static String getDisplayText(Uri uri) {
        return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
    }

    /** A tel: link with only the characters a dialer takes. */
    static Uri normalize(Uri uri) {
        return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), null);
    }

    static boolean shouldStayInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    static String shorten(String text) {
        return text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH - 1) + "\u2026";
    }
}
