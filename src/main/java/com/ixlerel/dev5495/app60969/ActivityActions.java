package com.ixlerel.dev5495.app60969;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The app-wide menu actions: go home (the first parent screen, the launcher), show About (ActivityLookup.handleMenuItem),
 * open one of the list screens (AndromoActivity's common menu items).
 */
final class ActivityActions {

    private ActivityActions() {
    }

    /** Goes back to the home screen, closing the screens above it; true when handled. */
    static boolean navigateHome(AppCompatActivity activity) {
        String[] parents = activity instanceof AndromoActivity
                ? ((AndromoActivity) activity).getParentClassNamesArray()
                : activity.getResources().getStringArray(R.array.activity_000_classes);
        if (parents.length == 0) return false;
        String home = activity.getPackageName() + "." + parents[0];
        if (!activity.getClass().getName().equals(home)) {
            Intent intent = new Intent().setClassName(activity, home);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
        return true;
    }

    /** Shows the About dialog; true when handled. */
    static boolean showAbout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /** Opens the list screen at index in activity_000_classes (after the ad step); the current one stays. */
    static boolean openScreen(AppCompatActivity activity, int index) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return false;
        if (index != ActivityLookup.indexOfActivityClass(activity)) {
            Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + classes[index]);
            AdManager.showThen(activity, new DelayedStartAction(activity, intent));
        }
        return true;
    }
}
