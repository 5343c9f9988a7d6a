package com.ixlerel.dev5495.app60969;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads: banners in the contentAdLayout and interstitials between screens. Ads are not rebuilt, so its
 * placements never show anything and an interstitial step runs its action at once.
 */
public final class AdManager {

    private static final AdPlacementBase[] PLACEMENTS = {new NoOpPlacementOne(), new NoOpPlacementTwo()};

    private AdManager() {
    }

    /** Shows the banner placements in adLayout (none shows anything). */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) return;
        for (AdPlacementBase placement : PLACEMENTS) {
            if (placement.show(activity, adLayout, 0)) return;
        }
    }

    /** Runs action after an interstitial; with no ads, at once. */
    public static void showThen(Activity activity, DelayedStartAction action) {
        action.run();
    }

    /** Resumes ads when a screen comes back; nothing to resume. */
    public static void resumeAds() {
    }
}
