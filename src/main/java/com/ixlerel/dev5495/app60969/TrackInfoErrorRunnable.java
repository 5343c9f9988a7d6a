package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

/**
 * Class: TrackInfoErrorRunnable
 * A Runnable to post an error message after track info loading fails.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Podcast_1577758796_771dd8168b_25d812e598 owner;

    TrackInfoErrorRunnable(Podcast_1577758796_771dd8168b_25d812e598 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast; Toast.makeText needs a thread with a Looper.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
