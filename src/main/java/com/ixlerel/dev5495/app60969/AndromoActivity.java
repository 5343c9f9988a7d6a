package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, handles the app-wide menu items (home, about, the
 * list screens) through ActivityLookup and ActivityActions, and gives the screens their hooks (layout, analytics
 * names, toolbar colours, ads).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers feature questions for a screen: whether its parent screen is reachable with the app's style feature on.
     */
    public static class ActivityHelper {
        /**
         * True when feature (e.g. "material") is one of the app's features (R.array.app_features) and context is a
         * screen whose parent, the first of its getParentClassNamesArray(), is another screen.
         */
        public boolean isReachable(Context context, String feature) {
            String[] features = context.getResources().getStringArray(R.array.app_features);
            if (!Arrays.asList(features).contains(feature) || !(context instanceof AndromoActivity)) return false;
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            return parents.length > 0
                    && !context.getClass().getName().equals(context.getPackageName() + "." + parents[0]);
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
    }

    /**
     * With the toolbar enabled, the layout goes under the toolbar (layout toolbar_activity), which becomes the
     * action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.toolbar_activity);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.toolbar_content), true);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * Once the screen's onCreate is done: its toolbar colours (the theme's colorPrimary, the text colour from
     * toolbar_theme), then its ads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            onToolbarSwatchReady(found ? value.data : -1, -1);
        }
        onDelayedAdLoad();
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** Whether Up leads to a parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names (relative to the package) of the screens Up can lead to; the first is home. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Finishes a screen's onCreateOptionsMenu after it inflated its own menu; addCommonItems adds the app-wide items:
     * the list screens (activity_000_titles, the current one checked) and About.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            inflater.inflate(R.menu.common_options_menu, menu);
            SubMenu screens = menu.findItem(R.id.screens).getSubMenu();
            String[] titles = getResources().getStringArray(R.array.activity_000_titles);
            int current = ActivityLookup.indexOfActivityClass(this);
            for (int i = 0; i < titles.length; i++) {
                screens.add(R.id.screens, Menu.FIRST + i, i, titles[i]).setCheckable(true).setChecked(i == current);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.screens) {
            return ActivityActions.openScreen(this, item.getItemId() - Menu.FIRST);
        }
        return ActivityLookup.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
