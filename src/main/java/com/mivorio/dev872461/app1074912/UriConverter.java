package com.mivorio.dev872461.app1074912;

import android.net.Uri;

/**
 * Gives the Uri an intent opens for a link. The int codes its callers pass are opaque and kept
 * as they are; the link itself is what the intent opens.
 */
final class UriConverter {
    private UriConverter() {
    }

    static Uri convert(Uri uri, int code) {
        return uri;
    }

    static Uri toExternal(Uri uri) {
        return uri;
    }
}
