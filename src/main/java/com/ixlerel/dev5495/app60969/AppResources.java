package com.ixlerel.dev5495.app60969;

/**
 * The app's own resource groups that its views read, under the names they use.
 */
final class AppResources {
    static final class Styleable {
        /** Index 0 is the scrim drawn over the inset bands. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
