package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Maps activity classes to their positions in the activity_000 resource arrays.
 */
final class ActivityLookup {
    /**
     * Gets the currently shown activity index.
     *
     * @param context the current context.
     * @return the index or <code>-1</code> if unknown.
     */
    static int indexOfActivityClass(final Context context) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        final String activityClassName = context.getClass().getName();
        // Array entries are relative to the package name, e.g. "Main" matches "<package>.Main".
        final String contextPackagePrefix = context.getPackageName() + ".";

        int index = -1;
        for (String cls : classes) {
            index++;

            // A context that is not one of the listed activities never matches and gives -1.
            if (activityClassName.equals(contextPackagePrefix + cls))
                return index;
        }

        return -1;
    }

    /**
     * Gets the activity index for the given class name.
     *
     * @param context the current context.
     * @param className the full class name to find.
     * @return the index or <code>-1</code> if unknown.
     */
    static int indexOfActivityClassName(final Context context, String className) {
        // Each array is searched separately; the index is the position within the matching array.
        final int[] activityArrayIds = {
                R.array.activity_000_classes
        };

        int index;
        for (int arrayId : activityArrayIds) {
            // Reset per array so positions are not summed across arrays.
            index = -1;

            final String[] classes = context.getResources().getStringArray(arrayId);
            final String contextPackagePrefix = context.getPackageName() + ".";
            for (String cls : classes) {
                index++;

                // className must be fully qualified to match.
                if (className.equals(contextPackagePrefix + cls))
                    return index;
            }
        }

        return -1;
    }

    /**
     * Gets the titles corresponding to the shown activity.
     *
     * @param context the current context.
     * @param index the activity index.
     * @return the current title or an empty string "" if unknown.
     */
    static String getActivityTitle(final Context context, int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Out-of-range indexes, including -1, give "".
        return titles != null && index >= 0 && index < titles.length ? titles[index] : "";
    }

    /**
     * Handles the selected {@link MenuItem}.
     *
     * @param activity the current activity to use.
     * @param item the selected item.
     * @return <code>true</code> if the menu selection was handled.
     * <code>false</code> otherwise.
     */
    static boolean handleMenuItem(final AppCompatActivity activity, final MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // Ids other than home and about return false so the caller can use default handling.
            case android.R.id.home :
                return ActivityActions.navigateHome(activity);
            case R.id.about :
                return ActivityActions.showAbout(activity);
        }

        return false;
    }
}
