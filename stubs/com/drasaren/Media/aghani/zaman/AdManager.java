package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/*
 * Stand-in for the ad service the screens call (not rebuilt here): it shows no ad. The content ad
 * space is hidden so the list and player bar take the whole screen.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    // Called when a screen comes back; there is no ad to refresh.
    public static void refreshAds() {
    }
}
