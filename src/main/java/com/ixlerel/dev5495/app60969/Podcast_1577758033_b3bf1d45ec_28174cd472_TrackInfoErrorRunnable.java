package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0;

    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoErrorRunnable(final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed and no track info dialog
        // follows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
