package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoErrorRunnable
implements Runnable {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce this$0;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoErrorRunnable(Podcast_1577758455_681eed3cd9_e08b4fe7ce podcast_1577758455_681eed3cd9_e08b4fe7ce) {
        this$0 = podcast_1577758455_681eed3cd9_e08b4fe7ce;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
