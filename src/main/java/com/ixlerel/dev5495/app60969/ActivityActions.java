package com.ixlerel.dev5495.app60969;

import android.support.v7.app.AppCompatActivity;

/**
 * The app-wide menu actions that ActivityLookup.handleMenuItem performs: go home (the first list screen), show About.
 */
final class ActivityActions {

    private ActivityActions() {
    }

    /** Goes back to the home screen; true when handled. */
    static boolean navigateHome(AppCompatActivity activity) {
        return false; // SKELETON
    }

    /** Shows the About dialog; true when handled. */
    static boolean showAbout(AppCompatActivity activity) {
        return false; // SKELETON
    }
}
