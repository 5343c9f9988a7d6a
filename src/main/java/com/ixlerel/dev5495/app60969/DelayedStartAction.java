package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity later, e.g. once AdManager.showThen has shown (or skipped) an interstitial.
 */
public class DelayedStartAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public DelayedStartAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
