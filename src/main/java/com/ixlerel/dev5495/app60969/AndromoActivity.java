package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, handles the app-wide menu items (home, about)
 * through ActivityLookup, and gives the screens their hooks (layout, analytics names, toolbar colours, ads).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers feature questions for a screen, e.g. whether its parent screen is reachable in the "material" style.
     */
    public static class ActivityHelper {
        public boolean isReachable(Context context, String feature) {
            return true; // SKELETON
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // SKELETON: toolbar (isToolbarEnabled), swatch colours (onToolbarSwatchReady), delayed ads (onDelayedAdLoad)
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** Whether Up leads to a parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names (relative to the package) of the screens Up can lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen (an episode) rather than a list screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the toolbar's colour (-1 for none) and its text colour (-1 to take it from the theme).
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    /** Called when the screen's ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's onCreateOptionsMenu after it inflated its own menu; addCommonItems adds the app-wide items
     * (about).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu); // SKELETON: the common items
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityLookup.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
