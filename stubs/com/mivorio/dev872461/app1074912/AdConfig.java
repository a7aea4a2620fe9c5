/*
 * Stand-in for the ad network's configuration, which can't be had here. It only names the
 * placements the screens ask for.
 */
package com.mivorio.dev872461.app1074912;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        PLACEMENT_ACENTER
    }
}
