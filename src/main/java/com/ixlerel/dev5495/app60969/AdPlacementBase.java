package com.ixlerel.dev5495.app60969;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One kind of ad placement that AdManager can show in an activity's ad container; this app shows none.
 */
public abstract class AdPlacementBase {

    protected abstract boolean isEnabled();

    /** Shows the placement's content in adContainer; false when nothing was shown. */
    public abstract boolean show(Activity activity, ViewGroup adContainer, int adContent);

    protected abstract boolean isPlacedIn(Activity activity, View adContainer);

    protected abstract int getPlacementType();
}
