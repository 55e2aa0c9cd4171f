// Stand-in for the ad network's settings, which are not rebuilt: only the ad locations the app names.
package com.mivorio.dev774470.app880277;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdLocation {
        CONTENT
    }
}
