/*
 * Ad placement that is permanently off: it reports not enabled, shows nothing in the container,
 * never claims to be placed and returns 0 as its placement type.
 */
package com.ixlerel.dev5495.app60969;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpPlacementTwo extends AdPlacementBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean show(Activity activity, final ViewGroup adContainer, final int adContent) {
        return false;
    }

    @Override
    protected final boolean isPlacedIn(Activity activity, final View adContainer) {
        return false;
    }

    @Override
    protected final int getPlacementType() {
        return 0;
    }
}
