package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups for colouring the episode screen's controls like the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that attr (e.g. R.attr.toolbar_theme) points to in the context's theme, 0 when unset.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour (ARGB) of the theme themeResId.
     */
    public static int resolveThemeResource(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xFFFFFFFF);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour to paint controls with, from a colour resolveThemeResource gave: made opaque.
     */
    public static int getThemeColor(int color) {
        return color | 0xFF000000;
    }
}
