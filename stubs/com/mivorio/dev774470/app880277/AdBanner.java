// Stand-in for the ad network, which is not rebuilt: it shows no ad.
package com.mivorio.dev774470.app880277;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBanner {
    private AdBanner() {
    }

    /**
     * Leaves the ad layout empty and hides it.
     */
    public static void load(Activity activity, LinearLayout layout, AdConfig.AdLocation location) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }
}
