package com.mivorio.dev872461.app1074912;

/** The type of Audio628974's serviceHelper field, which the screen only ever clears. */
final class CacheServiceHelper {
    private CacheServiceHelper() {
    }
}
