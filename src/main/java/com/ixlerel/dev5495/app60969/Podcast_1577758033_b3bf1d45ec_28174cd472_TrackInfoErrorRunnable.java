/*
 * When run, ends a failed track info fetch on the owner's screen by removing dialog 3 and
 * reporting, in a long toast, that the track info could not be got.
 */
package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 owner;

    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoErrorRunnable(final Podcast_1577758033_b3bf1d45ec_28174cd472 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed and no track info dialog follows.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
